// Stand-in for InstallAnywhere's InstallPiece (IA runtime): the base of every piece of an installer.
package com.zerog.ia.installer;

import com.zerog.ia.installer.util.VariableManager;

public class InstallPiece {
    public static VariableManager variableManager = VariableManager.getInstance();

    public void declone(InstallPiece piece) {
    }
}
