// Stand-in for InstallAnywhere's BuildTimeVariableManager (IA designer): the variables known when
// the installer is built. Its substitution is VariableManager's, except that a variable that is
// not set stays as it is, to be resolved at install time.
package com.zerog.ia.installer.util;

public class BuildTimeVariableManager extends VariableManager {
    private static final BuildTimeVariableManager INSTANCE = new BuildTimeVariableManager();

    public static BuildTimeVariableManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String substitute(String text) {
        return substitute(text, false);
    }
}
