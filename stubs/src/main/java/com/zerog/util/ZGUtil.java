// Stand-in for InstallAnywhere's ZGUtil (IA runtime): the platform flags and helpers that this code calls.
// WIN32 and MACOSX come from os.name, unless the system property ia.platform names the platform
// (e.g. -Dia.platform=Windows): that is how the Windows and macOS paths run on other machines.
package com.zerog.util;

import com.zerog.ia.installer.util.ZGPathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ZGUtil {
    private static final String PLATFORM = System.getProperty("ia.platform", System.getProperty("os.name"));

    public static boolean WIN32 = PLATFORM.startsWith("Windows");
    public static boolean MACOSX = PLATFORM.startsWith("Mac");

    /** Pure mode (no native code) is not used here. */
    public static boolean getRunningPure() {
        return false;
    }

    /** A zip entry name: '/' separators, no leading or doubled '/', and a trailing '/' for a folder. */
    public static String makeZipArchivePath(String path, String prefix, boolean isDirectory) {
        String entry = ((prefix == null ? "" : prefix + "/") + path).replace(File.separatorChar, '/').replace('\\', '/');
        entry = entry.replaceAll("/+", "/").replaceAll("^/", "");
        return isDirectory && !entry.endsWith("/") ? entry + "/" : entry;
    }

    /** A project file's source path; a relative one lies in IA's installation ($IA_HOME$). */
    public static String makeFileSourcePath(String path, String name) {
        String joined = path == null || path.isEmpty() ? name : new File(path, name).getPath();
        if (!new File(joined).isAbsolute() && !joined.startsWith("$")) {
            joined = "$IA_HOME$" + File.separator + joined;
        }
        return ZGPathManager.getInstance().getSubstitutedFilePath(joined);
    }

    public static InputStream getInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }

    /** The designer stores secrets and certificate paths Base64-encoded. */
    public static String decodeDataViaDecoder(String data) {
        return data == null ? null : new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
