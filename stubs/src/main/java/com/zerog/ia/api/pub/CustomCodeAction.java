// Stand-in for InstallAnywhere's custom code API: the base of a custom code action.
// installerProxy is static: the actions' field initialisers read it when the action is created.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {
    public static InstallerProxy installerProxy;

    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
