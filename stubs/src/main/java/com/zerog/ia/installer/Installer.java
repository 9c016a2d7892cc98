// Stand-in for InstallAnywhere's Installer (IA designer/runtime): the installer project that a
// build reads. Its settings are plain fields that the designer (here the example or a test) fills.
package com.zerog.ia.installer;

import com.zerog.ia.installer.util.InstallFrameConfigurator;

public class Installer {
    public String productName = "";
    public String panelImagePath;
    public String panelImageName;
    /** The PKCS#12 certificate's path and the keystore's password, encoded as the designer stores them. */
    public String pkcs12Certificate;
    public String keystorePassword;
    public boolean codeSignOnMacEnabled;
    public boolean oldStyleInstallersEnabled;
    public final InstallerInfoData installerInfoData = new InstallerInfoData();
    public final BuildSettings buildSettings = new BuildSettings();
    public final InstallFrameConfigurator installFrameConfigurator = new InstallFrameConfigurator();

    public static String getIACopyright() {
        return "Copyright InstallAnywhere";
    }

    public String getProductName() {
        return productName;
    }

    public String getPanelImagePath() {
        return panelImagePath;
    }

    public String getPanelImageName() {
        return panelImageName;
    }

    public String getPkcs12Certificate() {
        return pkcs12Certificate;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public boolean isCodeSignOnMacEnabled() {
        return codeSignOnMacEnabled;
    }

    public boolean isOldStyleInstallersEnabled() {
        return oldStyleInstallersEnabled;
    }

    public InstallerInfoData getInstallerInfoData() {
        return installerInfoData;
    }

    public BuildSettings getBuildSettings() {
        return buildSettings;
    }

    public InstallFrameConfigurator getInstallFrameConfigurator() {
        return installFrameConfigurator;
    }
}
