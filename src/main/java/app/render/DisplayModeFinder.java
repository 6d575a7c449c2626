/*
 * Picks the first mode in array order with the exact width and height. A refresh rate or bit depth
 * of zero or less matches any value, and null means no mode fits.
 */
package app.render;

import java.awt.DisplayMode;

public final class DisplayModeFinder {

    public static DisplayMode findMode(DisplayMode[] displayModes, int w, int h, int bitDepth, int refreshRate) {
        for (DisplayMode mode : displayModes) {
            if (mode.getWidth() == w && mode.getHeight() == h) {
                if (refreshRate <= 0 || mode.getRefreshRate() == refreshRate) {
                    if (bitDepth <= 0 || mode.getBitDepth() == bitDepth) {
                        return mode;
                    }
                }
            }
        }

        return null;
    }
}
