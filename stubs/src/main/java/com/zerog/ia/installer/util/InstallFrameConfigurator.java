// Stand-in for InstallAnywhere's InstallFrameConfigurator (IA designer): the look of the install frame.
// Plain fields that the designer (here the example or a test) fills.
package com.zerog.ia.installer.util;

public class InstallFrameConfigurator {
    public boolean useBackgroundImage;
    public boolean fitBackgroundImageHorizontally;
    public boolean fitBackgroundImageVertically;
    public String backgroundImagePath;
    public String backgroundImageName;
    public String fontName;
    public String titleTextFontName;
    public String chooseCurrentFontName;
    public String choosePreviousFontName;
    public String chooseFutureFontName;
    public boolean displayFramelessWindow;
    public String minimizeBttnImagePath;
    public String minimizeBttnImageName;
    public String closeBttnImagePath;
    public String closeBttnImageName;
    /** 1: the installer's panel image; 2: the label background image. */
    public int decorationType;
    public boolean useLabelBackgroundImage;
    public String labelBackgroundImagePath;
    public String labelBackgroundImageName;

    public boolean getUseBackgroundImage() {
        return useBackgroundImage;
    }

    public boolean getFitBackgroundImageHorizontally() {
        return fitBackgroundImageHorizontally;
    }

    public boolean getFitBackgroundImageVertically() {
        return fitBackgroundImageVertically;
    }

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public String getBackgroundImageName() {
        return backgroundImageName;
    }

    public String getFontName() {
        return fontName;
    }

    public String getTitleTextFontName() {
        return titleTextFontName;
    }

    public String getChooseCurrentFontName() {
        return chooseCurrentFontName;
    }

    public String getChoosePreviousFontName() {
        return choosePreviousFontName;
    }

    public String getChooseFutureFontName() {
        return chooseFutureFontName;
    }

    public boolean isDisplayFramelessWindow() {
        return displayFramelessWindow;
    }

    public String getMinimizeBttnImagePath() {
        return minimizeBttnImagePath;
    }

    public String getMinimzeBttnImageName() {
        return minimizeBttnImageName;
    }

    public String getCloseBttnImagePath() {
        return closeBttnImagePath;
    }

    public String getCloseBttnImageName() {
        return closeBttnImageName;
    }

    public int getDecorationType() {
        return decorationType;
    }

    public boolean getUseLabelBackgroundImage() {
        return useLabelBackgroundImage;
    }

    public String getLabelBackgroundImagePath() {
        return labelBackgroundImagePath;
    }

    public String getLabelBackgroundImageName() {
        return labelBackgroundImageName;
    }
}
