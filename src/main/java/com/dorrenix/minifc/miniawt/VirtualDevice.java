/*
 * VirtualDevice describes the logical screen the application lays out against;
 * Desktop.updateScaling maps screenWidth and screenHeight onto the real screen.
 */
package com.dorrenix.minifc.miniawt;

public class VirtualDevice {
    public static final int SCREEN_ORIENTATION_PORTRAIT = 0;
    public static final int SCREEN_ORIENTATION_SQUARE = 1;
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 2;
    public static final int SCREEN_ASPECTRATIO_STANDARD = 0;
    public static final int SCREEN_ASPECTRATIO_WIDE = 1;
    public static final int SCREEN_ASPECTRATIO_SQUARE = 2;
    public static int screenOrientation = 0;
    /**
     * Both must be non-zero before updateScaling, which divides by them.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int screenAspectratio = 0;
    public static boolean useLegacy176x220Display;
}
