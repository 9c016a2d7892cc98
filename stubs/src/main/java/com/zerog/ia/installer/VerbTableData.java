// Stand-in for InstallAnywhere's VerbTableData (IA runtime): a shell verb of a file association,
// sorted by its command sequence.
package com.zerog.ia.installer;

public class VerbTableData implements Comparable<VerbTableData> {
    private String propertyVerb = "";
    private String propertyDisplayName = "";
    private String propertyArgument = "";
    private String propertyCommandSequence = "";

    public String getPropertyVerb() {
        return propertyVerb;
    }

    public void setPropertyVerb(String propertyVerb) {
        this.propertyVerb = propertyVerb;
    }

    public String getPropertyDisplayName() {
        return propertyDisplayName;
    }

    public void setPropertyDisplayName(String propertyDisplayName) {
        this.propertyDisplayName = propertyDisplayName;
    }

    public String getPropertyArgument() {
        return propertyArgument;
    }

    public void setPropertyArgument(String propertyArgument) {
        this.propertyArgument = propertyArgument;
    }

    public void setPropertyCommandSequence(String propertyCommandSequence) {
        this.propertyCommandSequence = propertyCommandSequence;
    }

    public int compareTo(VerbTableData other) {
        try {
            return Integer.compare(Integer.parseInt(propertyCommandSequence.trim()), Integer.parseInt(other.propertyCommandSequence.trim()));
        } catch (NumberFormatException e) {
            return propertyCommandSequence.compareTo(other.propertyCommandSequence);
        }
    }
}
