// Stand-in for InstallAnywhere's custom code API: an error that an action reports to the install log.
package com.zerog.ia.api.pub;

public class CustomError {
    private String logDescription = "";

    public void setLogDescription(String logDescription) {
        this.logDescription = logDescription;
    }

    public void log() {
        IASys.out.println(logDescription);
    }
}
