// Stand-in for InstallAnywhere's FontChooserImporter (IA designer): whether a font is the default
// one, which the installer has already and a build need not ship.
package com.zerog.ia.designer.gui;

public class FontChooserImporter {
    public static final String DEFAULT_FONT = "Default";

    public static boolean isDefaultFontSelected(String fontName) {
        return fontName.trim().isEmpty() || fontName.trim().equalsIgnoreCase(DEFAULT_FONT);
    }
}
