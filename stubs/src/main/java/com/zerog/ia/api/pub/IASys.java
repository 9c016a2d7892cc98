// Stand-in for InstallAnywhere's custom code API: the install log stream.
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public class IASys {
    public static PrintStream out = System.out;
}
