// Stand-in for InstallAnywhere's ClassInfoManager (IA designer): registers an action's name and
// icon for the designer's palette. There is no designer here, so it does nothing.
package com.zerog.ia.installer.util;

public class ClassInfoManager {
    public static void registerClassInfo(Class<?> type, String name, String iconPath) {
    }
}
