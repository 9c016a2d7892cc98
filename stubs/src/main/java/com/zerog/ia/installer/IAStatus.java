// Stand-in for InstallAnywhere's IAStatus (IA runtime): the outcome of an action, a code and a message.
package com.zerog.ia.installer;

public class IAStatus {
    private final String message;
    private final int code;

    public IAStatus(Object source, String message, int code) {
        this.message = message;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
