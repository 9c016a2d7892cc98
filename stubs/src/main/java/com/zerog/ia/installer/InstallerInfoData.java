// Stand-in for InstallAnywhere's installer info data (IA designer): the product's id, copyright and version.
package com.zerog.ia.installer;

public class InstallerInfoData {
    public String productID = "";
    public String copyright = "";
    public String versionAsString = "";

    public String getProductID() {
        return productID;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getVersionAsString() {
        return versionAsString;
    }
}
