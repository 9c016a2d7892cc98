// Stand-in for InstallAnywhere's IAResourceBundle (IA runtime): the strings that the actions read,
// from IAResourceBundle.properties beside it.
package com.zerog.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class IAResourceBundle {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zerog.util.IAResourceBundle");

    public static String getValue(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
