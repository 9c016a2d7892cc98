// Stand-in for InstallAnywhere's FileAction (IA runtime): an installed file and its target listeners.
package com.zerog.ia.installer;

import java.util.ArrayList;
import java.util.List;

import unnamed.TargetListener;

public class FileAction {
    private String destinationPath;
    private String destinationName;
    private final List<TargetListener> targetListeners = new ArrayList<>();

    public String getDestinationPath() {
        return destinationPath;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void addTargetListener(TargetListener listener) {
        targetListeners.add(listener);
    }

    public void removeTargetListener(TargetListener listener) {
        targetListeners.remove(listener);
    }

}
