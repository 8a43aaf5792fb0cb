// Stand-in for the vendor full-screen canvas of the phone's SDK, which no registry serves: a
// Canvas that hands every key press and release on to KEYPRESSED and KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);
}
