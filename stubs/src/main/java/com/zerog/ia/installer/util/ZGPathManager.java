// Stand-in for InstallAnywhere's ZGPathManager (IA designer): resolves the path variables of a
// project's file paths, such as $IA_HOME$, from the build-time variables.
package com.zerog.ia.installer.util;

public class ZGPathManager {
    private static final ZGPathManager INSTANCE = new ZGPathManager();

    public static ZGPathManager getInstance() {
        return INSTANCE;
    }

    public String getSubstitutedFilePath(String path) {
        return BuildTimeVariableManager.getInstance().substitute(path);
    }
}
