// Stand-in for InstallAnywhere's build settings (IA designer): whether the Mac installers authenticate.
package com.zerog.ia.installer;

public class BuildSettings {
    public boolean wantAuthenticationMacOSX;
    public boolean wantAuthenticationMacOSXShowGUI;

    public boolean getWantAuthenticationMacOSX() {
        return wantAuthenticationMacOSX;
    }

    public boolean getWantAuthenticationMacOSXShowGUI() {
        return wantAuthenticationMacOSXShowGUI;
    }
}
