/*
 * MIDlet entry point: startApp makes the Game only once, so a resume reuses it, then shows and
 * starts it; destroyApp stops the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Skeletor extends MIDlet {
    private Game game;

    protected void startApp() {
        if (this.game == null) {
            this.game = new Game(this);
        }
        Display.getDisplay(this).setCurrent(this.game);
        this.game.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        MusicPlayer.stop();
    }
}
