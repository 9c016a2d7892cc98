// Stand-in for InstallAnywhere's Action (IA runtime): an installer action and its rules.
package com.zerog.ia.installer;

import java.util.Hashtable;

public abstract class Action extends InstallPiece {
    /** The permission that actions require: administrator rights. */
    public static final String REQUIRED_PERMISSION = "administrator";

    public boolean checkRulesSelf(Hashtable status) {
        return true;
    }

    public abstract String getVisualNameSelf();

    public abstract IAStatus installSelf();

    public boolean isInInvalidState() {
        return false;
    }

    public boolean hasInstallPermissions() {
        return true;
    }

    public void unregisterListeners() {
    }
}
