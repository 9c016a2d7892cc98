// Stand-in for InstallAnywhere's InstallerUtil (IA runtime): the registry helpers that
// FileAssociationAction calls, through Windows' reg command as RegistryAccess does.
package com.zerog.ia.installer.util;

import unnamed.RegistryAccess;

public class InstallerUtil {
    /** Gives ".ext" for "ext" or ".ext". */
    public static String normalizeExtension(String extension) {
        String trimmed = extension.trim();
        return trimmed.startsWith(".") ? trimmed : "." + trimmed;
    }

    public static boolean hasRegistryAccess() {
        return RegistryAccess.reg("query", "HKEY_CLASSES_ROOT") != null;
    }

    public static boolean registryKeyExists(String key) {
        return RegistryAccess.reg("query", key) != null;
    }

    /** Removes the ProgID's key, so that it is written afresh. */
    public static void clearProgId(String progId) {
        RegistryAccess.reg("delete", "HKEY_CLASSES_ROOT\\" + progId, "/f");
    }

    /** reg holds nothing open between calls. */
    public static void closeRegistryAccess() {
    }
}
