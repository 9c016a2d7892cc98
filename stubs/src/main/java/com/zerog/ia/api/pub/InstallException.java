// Stand-in for InstallAnywhere's custom code API: thrown by a custom code action that fails.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
