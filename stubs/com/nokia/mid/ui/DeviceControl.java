// Stand-in for the phone vendor's device API, which no registry serves: there is no device
// backlight here, so setLights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Nokia's class sets light number light (0 is the display backlight) to level, 0 to 100.
     */
    public static void setLights(int light, int level) {
    }
}
