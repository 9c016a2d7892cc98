// Stand-in for InstallAnywhere's ExternalPropertySaver (IA designer): the project's external
// properties; destinationNameMap maps each Mac destination key to its app name (empty: not built).
package com.zerog.ia.designer.util;

import java.util.HashMap;
import java.util.Map;

public class ExternalPropertySaver {
    public static Map<String, String> destinationNameMap = new HashMap<>();
}
