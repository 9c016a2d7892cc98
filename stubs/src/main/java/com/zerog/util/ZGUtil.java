// Stand-in for InstallAnywhere's ZGUtil (IA runtime): the platform flags and helpers that this code calls.
// WIN32 and MACOSX come from os.name, unless the system property ia.platform names the platform
// (e.g. -Dia.platform=Windows): that is how the Windows and macOS paths run on other machines.
package com.zerog.util;

public class ZGUtil {
    private static final String PLATFORM = System.getProperty("ia.platform", System.getProperty("os.name"));

    public static boolean WIN32 = PLATFORM.startsWith("Windows");
    public static boolean MACOSX = PLATFORM.startsWith("Mac");

    /** Pure mode (no native code) is not used here. */
    public static boolean getRunningPure() {
        return false;
    }
}
