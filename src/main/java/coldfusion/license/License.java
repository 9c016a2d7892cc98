package coldfusion.license;

import java.util.Calendar;

/**
 * A ColdFusion licence: what a serial number grants.
 */
class License {

    static final String DEFAULT_LOCALE = "en";

    private final boolean accepted;
    private String serialNumber;
    private int version;
    private int licenseType;
    private int edition;
    /**
     * Every constructor leaves the locale at "en" until setLocale changes it.
     */
    private String locale = DEFAULT_LOCALE;
    private boolean expires;
    private Calendar expiryDate;
    private boolean timed;
    private int graceDays;
    private boolean allowsExtension;
    private License fallback;
    private int limit;
    private int flags;

    /**
     * A licence with no version, edition or expiry; valid only when accepted.
     */
    License(boolean accepted) {
        // A licence built with false is never valid, whatever else is set.
        this.accepted = accepted;
    }

    /**
     * The licence of an accepted serial number.
     */
    License(String serialNumber, int version, int licenseType) {
        this.accepted = true;
        this.serialNumber = serialNumber;
        this.version = version;
        this.licenseType = licenseType;
    }

    /**
     * A fallback licence of an older version and edition.
     */
    License(int version, int edition) {
        // Always accepted; the serial number stays null and the licence type 0.
        this.accepted = true;
        this.version = version;
        this.edition = edition;
    }

    /**
     * Accepted and, for a licence that expires, not past its expiry date.
     */
    boolean isValidLicense() {
        if (!accepted) {
            return false;
        }
        // Valid when it does not expire or has no date. A date equal to the current instant still
        // passes, since after() is strict.
        return !expires || expiryDate == null || !Calendar.getInstance().after(expiryDate);
    }

    void setExpires(boolean expires) {
        this.expires = expires;
    }

    /**
     * A null date throws NullPointerException at clone().
     */
    void setExpiryDate(Calendar expiryDate) {
        // the validator reuses its Calendar, so keep a copy
        this.expiryDate = (Calendar) expiryDate.clone();
    }

    void setEdition(int edition) {
        this.edition = edition;
    }

    void setLocale(String locale) {
        this.locale = locale;
    }

    void setTimed(boolean timed) {
        this.timed = timed;
    }

    void setGraceDays(int graceDays) {
        this.graceDays = graceDays;
    }

    void setAllowsExtension(boolean allowsExtension) {
        this.allowsExtension = allowsExtension;
    }

    void setFallback(License fallback) {
        this.fallback = fallback;
    }

    void setLimit(int limit) {
        this.limit = limit;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }
}
