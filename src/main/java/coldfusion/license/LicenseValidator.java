/*
 * Turns a serial number into a License. Dashes are stripped from the key, which is then verified
 * against an enterprise serial file and, failing that, a standard one. The decoded product id then
 * chooses edition, locale, expiry or timed grace, extension and fallback settings. One shared
 * instance keeps the state between calls: the last key, the last built License, whether a serial
 * has loaded, and the type, version and product id decoded from it. buildLicense calls
 * loadConfiguration, which fills those three decoded fields before the switch reads them. isValid
 * always rebuilds, while checkLicense rebuilds only when it cannot reuse the stored License.
 */
package coldfusion.license;

import java.io.IOException;
import java.util.Calendar;
import licensing.serial.core.SerialException;
import licensing.serial.core.SerialInfo;
import licensing.serial.core.SerialValidator;

final class LicenseValidator extends BaseLicense {

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static LicenseValidator instance = null;
    /**
     * Last License produced on the main build path; it is not replaced when loading throws,
     * because that path returns a separate invalid License.
     */
    License currentLicense = null;
    /**
     * Becomes true once loadConfiguration returns without throwing; checkLicense reuses
     * currentLicense only while it is true.
     */
    Boolean validated = false;
    /**
     * Key given to the latest buildLicense call, stored before validation, so it also holds keys
     * that fail.
     */
    private String licenseKey;

    /**
     * Identifier passed to SerialValidator when the key is checked against the enterprise serial
     * file.
     */
    private static final int ENTERPRISE_FILE_ID = 185;
    /**
     * Identifier passed to SerialValidator for the second check, against the standard serial file.
     */
    private static final int STANDARD_FILE_ID = 187;

    /**
     * Set from the verified SerialInfo by loadConfiguration and passed, with licenseType, to the
     * License constructor.
     */
    int versionCode = 0;
    int licenseType = 0;
    /**
     * Product id decoded from the serial; it alone picks the branch of the switch in buildLicense,
     * and its starting value 0 matches no case.
     */
    int productCode = 0;

    /**
     * One Calendar reused by every expiring product; set(year, month, day) changes only those
     * fields, and the month is zero-based, so 5 is the sixth month and 11 the twelfth.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Constructor.  Private (singleton)
     */
    private LicenseValidator() {

    }

    /**
     * Returns the singleton LicenseValidator instance, creating it on first use.
     */
    public static LicenseValidator getInstance() {
        // Created on the first call only; every later call returns the same object, so all callers
        // share its state.
        if(instance == null) {
            instance = new LicenseValidator();
        }
        return instance;
    }


    /**
     * Returns the product id from the last serial that decoded, or 0 if none has.
     */
    public int getProductCode() {
        return this.productCode;
    }

    /**
     * Always rebuilds instead of reusing the cached License, so it also overwrites licenseKey and,
     * on the main path, currentLicense.
     */
    boolean isValid(String key) {
        return buildLicense(key).isValidLicense();
    }

    /**
     * Returns the License for a serial number, rebuilding it unless a serial
     * was already validated and the same key object is passed again.
     */
    License checkLicense(String key) {
        if (!validated || licenseKey != key) {
		    // Rebuilding also records the key in licenseKey, so the next call with this same key
		    // object can reuse the result.
		    currentLicense = buildLicense(key);
		}
        return currentLicense;
    }

    /**
     * Null before any build; keeps its previous value when a build fails by exception.
     */
    License getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Tries to parse a certificate in serial number form and returns a license object
     * representing the information at hand.  If the serial number is invalid, returns
     * an invalid License with no version, edition, or expiry information.
     */
    private License buildLicense(String key) {
        this.licenseKey = key;
        try {
            // A null key, or "Developer" in any letter case, skips serial loading, so the License
            // is built from whatever version, type and product fields are already set; with the
            // starting zeros the switch goes to default.
            if(key != null && !key.equalsIgnoreCase("Developer")) {
                loadConfiguration(key);
                validated = true;
            }
        }
        catch (Throwable t) {
            // Any failure while reading or verifying, IOException and SerialException included,
            // ends here with an invalid License.
            return new License(false);
        }

        currentLicense = new License(key, versionCode, licenseType);

        // Codes 1855189 to 1855225 set edition 2 and codes 1875103 to 1875129 set edition 1. In
        // each range the first sixteen codes expire, each code one higher moving the expiry three
        // months earlier, and the rest do not expire. Codes missing from either range, such as
        // 1855212 or 1875120, go to default and yield an invalid License.
        switch (productCode) {

            // Each expiring case sets the shared calendar just before handing it to setExpiryDate,
            // so the date passed is the one set by this case.
            case 1855189:
                currentLicense.setExpires(true);
                calendar.set(2024, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855190:
                currentLicense.setExpires(true);
                calendar.set(2024, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855191:
                currentLicense.setExpires(true);
                calendar.set(2023, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855192:
                currentLicense.setExpires(true);
                calendar.set(2023, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855193:
                currentLicense.setExpires(true);
                calendar.set(2023, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855194:
                currentLicense.setExpires(true);
                calendar.set(2023, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855195:
                currentLicense.setExpires(true);
                calendar.set(2022, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855196:
                currentLicense.setExpires(true);
                calendar.set(2022, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855197:
                currentLicense.setExpires(true);
                calendar.set(2022, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855198:
                currentLicense.setExpires(true);
                calendar.set(2022, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855199:
                currentLicense.setExpires(true);
                calendar.set(2021, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855200:
                currentLicense.setExpires(true);
                calendar.set(2021, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855201:
                currentLicense.setExpires(true);
                calendar.set(2021, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855202:
                currentLicense.setExpires(true);
                calendar.set(2021, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855203:
                currentLicense.setExpires(true);
                calendar.set(2020, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855204:
                currentLicense.setExpires(true);
                calendar.set(2020, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(2);
                break;
            case 1855205:
                // From this case on, edition-2 products do not expire; they differ only in locale,
                // extension, fallback and timed settings.
                currentLicense.setEdition(2);
                currentLicense.setLocale("ja");
                break;
            case 1855206:
                currentLicense.setEdition(2);
                break;
            case 1855207:
                currentLicense.setEdition(2);
                break;
            case 1855208:
                currentLicense.setEdition(2);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                break;
            case 1855209:
                currentLicense.setEdition(2);
                break;
            case 1855210:
                currentLicense.setEdition(2);
                currentLicense.setLocale("ja");
                currentLicense.setAllowsExtension(true);
                // Each extendable product carries a fallback License built from two integers: 39
                // and 1 for this pair, 13 and 2 for the next pair.
                currentLicense.setFallback(new License(39, 1));
                break;
            case 1855211:
                currentLicense.setEdition(2);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                currentLicense.setAllowsExtension(true);
                currentLicense.setFallback(new License(39, 1));
                break;
            case 1855214:
                currentLicense.setEdition(2);
                currentLicense.setLocale("ja");
                currentLicense.setAllowsExtension(true);
                currentLicense.setFallback(new License(13, 2));
                break;
            case 1855215:
                currentLicense.setEdition(2);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                currentLicense.setAllowsExtension(true);
                currentLicense.setFallback(new License(13, 2));
                break;
            case 1855216:
                currentLicense.setEdition(2);
                currentLicense.setLocale("ja");
                break;
            case 1855217:
                currentLicense.setEdition(2);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                break;
            case 1855218:
                // Timed products get a grace period in days instead of an expiry date: 90 for this
                // pair, then 60, 30 and 120, each pair given in "ja" and in the default locale.
                currentLicense.setTimed(true);
                currentLicense.setGraceDays(90);
                currentLicense.setEdition(2);
                currentLicense.setLocale("ja");
                break;
            case 1855219:
                currentLicense.setTimed(true);
                currentLicense.setGraceDays(90);
                currentLicense.setEdition(2);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                break;
            case 1855220:
                currentLicense.setTimed(true);
                currentLicense.setGraceDays(60);
                currentLicense.setEdition(2);
                currentLicense.setLocale("ja");
                break;
            case 1855221:
                currentLicense.setTimed(true);
                currentLicense.setGraceDays(60);
                currentLicense.setEdition(2);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                break;
            case 1855222:
                currentLicense.setTimed(true);
                currentLicense.setGraceDays(30);
                currentLicense.setEdition(2);
                currentLicense.setLocale("ja");
                break;
            case 1855223:
                currentLicense.setTimed(true);
                currentLicense.setGraceDays(30);
                currentLicense.setEdition(2);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                break;
            case 1855224:
                currentLicense.setTimed(true);
                currentLicense.setLocale("ja");
                currentLicense.setGraceDays(120);
                currentLicense.setEdition(2);
                break;
            case 1855225:
                currentLicense.setTimed(true);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                currentLicense.setGraceDays(120);
                currentLicense.setEdition(2);
                break;

            // The edition-1 range follows the same expiry pattern as the edition-2 codes above,
            // with 1875103 expiring latest and 1875118 earliest.
            case 1875103:
                currentLicense.setExpires(true);
                calendar.set(2024, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875104:
                currentLicense.setExpires(true);
                calendar.set(2024, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875105:
                currentLicense.setExpires(true);
                calendar.set(2023, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875106:
                currentLicense.setExpires(true);
                calendar.set(2023, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875107:
                currentLicense.setExpires(true);
                calendar.set(2023, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875108:
                currentLicense.setExpires(true);
                calendar.set(2023, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875109:
                currentLicense.setExpires(true);
                calendar.set(2022, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875110:
                currentLicense.setExpires(true);
                calendar.set(2022, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875111:
                currentLicense.setExpires(true);
                calendar.set(2022, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875112:
                currentLicense.setExpires(true);
                calendar.set(2022, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875113:
                currentLicense.setExpires(true);
                calendar.set(2021, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875114:
                currentLicense.setExpires(true);
                calendar.set(2021, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875115:
                currentLicense.setExpires(true);
                calendar.set(2021, 5, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875116:
                currentLicense.setExpires(true);
                calendar.set(2021, 2, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875117:
                currentLicense.setExpires(true);
                calendar.set(2020, 11, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875118:
                currentLicense.setExpires(true);
                calendar.set(2020, 8, 1);
                currentLicense.setExpiryDate(calendar);
                currentLicense.setEdition(1);
                break;
            case 1875119:
                // Non-expiring edition-1 products; 1875122 and 1875123 are the only ones here that
                // allow extension, both with fallback License(13, 1).
                currentLicense.setEdition(1);
                break;
            case 1875122:
                currentLicense.setEdition(1);
                currentLicense.setLocale("ja");
                currentLicense.setAllowsExtension(true);
                currentLicense.setFallback(new License(13, 1));
                break;
            case 1875123:
                currentLicense.setEdition(1);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                currentLicense.setAllowsExtension(true);
                currentLicense.setFallback(new License(13, 1));
                break;
            case 1875124:
                currentLicense.setEdition(1);
                currentLicense.setLocale("ja");
                break;
            case 1875125:
                currentLicense.setEdition(1);
                break;
            case 1875126:
                currentLicense.setEdition(1);
                break;
            case 1875127:
                currentLicense.setEdition(1);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                break;
            case 1875128:
                currentLicense.setEdition(1);
                currentLicense.setLocale("ja");
                break;
            case 1875129:
                currentLicense.setEdition(1);
                currentLicense.setLocale(License.DEFAULT_LOCALE);
                break;

            default:
                //Unknown product codes are invalid.
                return new License(false);
        }

        //Limit and flags shared by all recognized products
        currentLicense.setLimit(2);
        currentLicense.setFlags(6);

        // Returns the same object held in currentLicense, so a later change made through either
        // reference is seen through both.
        return currentLicense;
    }

    /**
     * Validates the serial number against the enterprise serial file first,
     * then against the standard serial file.
     */
    private void loadConfiguration(String serial) throws IOException, SerialException {
        // Dashes are removed first, so "AB-CD-EF" is verified as "ABCDEF"; a key made only of
        // dashes becomes empty and is rejected below.
        String key = stripDashes(serial);
        if (key != null && key.length() != 0) {
            // An IOException from this read is not caught by the SerialException handler and goes
            // straight to the caller.
            byte[] configuration = readSerialFile(key, "coldfusion14_ent.sif");
            SerialValidator reader = new SerialValidator(ENTERPRISE_FILE_ID);

            try {
                // The fields are set before the version check, so a serial that verifies with the
                // wrong version leaves its values in place until the standard attempt overwrites
                // them or fails.
                SerialInfo key2 = reader.verify(key, configuration);
                this.licenseType = key2.type;
                this.versionCode = key2.version;
                this.productCode = (int) reader.decodeSerial(key).productId;
                // Throwing here lands in the catch below, so a version other than 14000000 from
                // the enterprise file sends the key on to the standard file.
                if (key2.version != 14000000) {
                    throw new SerialException(0);
                }

            } catch (SerialException e) {
                // Second attempt, with the same steps against the standard file; a failure now, or
                // another IOException, leaves the method, and buildLicense turns it into an
                // invalid License.
                configuration = readSerialFile(key, "coldfusion14_std.sif");
                reader = new SerialValidator(STANDARD_FILE_ID);
                try {
                    SerialInfo key2 = reader.verify(key, configuration);
                    this.licenseType = key2.type;
                    this.versionCode = key2.version;
                    this.productCode = (int) reader.decodeSerial(key).productId;

                    if(key2.version != 14000000) {
                        throw new SerialException(0);
                    }
                }
                catch (SerialException be) {
                    throw be;
                }
            }
        }
        else {
            // A key that is null or empty after stripping gets the same exception type as a failed
            // verification.
            throw new SerialException(0);
        }
    }

    /**
     * Strips out dashes from the product key
     */
    private String stripDashes(String key) {
        // Null passes through unchanged, and loadConfiguration then rejects it the same way as an
        // empty key.
        if (key == null) return key;
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<key.length(); i++) {
            char c = key.charAt(i);
            // Only '-' is removed; spaces and any other separators stay in the key.
            if (c != '-') buffer.append(c);
        }
        return buffer.toString();
    }
}
