// Stand-in for InstallAnywhere's FileUtil (IA common code): file helpers.
package com.zerog.common.java.io;

import java.io.File;
import java.nio.file.Files;

public class FileUtil {
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null && !Files.isSymbolicLink(file.toPath())) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
