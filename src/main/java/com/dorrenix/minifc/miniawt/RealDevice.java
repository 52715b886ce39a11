/*
 * RealDevice holds static descriptions of the host device: platform codes, capability flags and
 * screen size. Desktop.setRealResolution writes screenWidth and screenHeight, and the painting
 * code compares osSubtype against these codes. The second group of platform codes reuses numbers
 * from the first, so a code only has meaning together with the field it was read from.
 */
package com.dorrenix.minifc.miniawt;

public class RealDevice {
    public static final int JAVA_ME_CDC = 1;
    public static final int JAVA_ME_CLDC = 0;
    public static final int ANDROID = 2;
    public static final int BLACKBERRY_JAVAME = 3;
    public static final int TAO_JAVAME = 4;
    public static final int ESMERTEC_JAVAME = 5;
    public static final int SUN_JAVAME = 6;
    public static final int GENERIC_JAVAME = 7;
    public static final int ANDROID_JVM = 8;
    public static final int LG_JAVAME = 9;
    public static final int SAMSUNG_JAVAME = 10;
    /**
     * These values overlap the ones above; for example, NOKIA_JAVAME equals JAVA_ME_CLDC.
     */
    public static final int NOKIA_JAVAME = 0;
    public static final int SEMC_JAVAME = 1;
    public static final int MOTO_JAVAME = 2;
    public static int osType;
    public static int osSubtype;
    public static String javaPlatformName;
    public static int osVersionMajor;
    public static int osVersionMinor;
    public static String strDeviceInfo;
    public static int screenOrientation;
    public static boolean nokiaUiApiAvailable;
    public static boolean hasKeyboard;
    public static boolean hasTouchScreen;
    /**
     * These hold the size after the QVGA height snap in setRealResolution, not the raw reported
     * size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static final int QVGA_P = 0;
    public static final int QVGA_L = 1;
    public static final int QVGA_S = 2;
    public static final int QVGA_S_BIG = 3;
    public static final int WQVGA_P = 4;
    public static final int WQVGA_L = 5;
    public static final int VGA_P = 6;
    public static final int VGA_L = 7;
    public static final int VGA_S = 8;
    public static final int WVGA_P = 9;
    public static final int WVGA_L = 10;
    public static final int HVGA_P = 11;
    public static final int HVGA_L = 12;
    public static final int TRADITIONAL_176X220 = 13;
    public static final int NOKIA_LOWRES = 14;
    public static final int NOKIA_HIGHRES = 15;
    public static final int BLACKBERRY_HVGA_P = 16;
    public static final int BLACKBERRY_HVGA_L = 17;
}
