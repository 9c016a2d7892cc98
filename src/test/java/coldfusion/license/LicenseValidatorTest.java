package coldfusion.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

    LicenseValidator validator = LicenseValidator.getInstance();

    @Test
    void serialWithDashesIsRefused() {
        assertFalse(validator.isValid("1234-5678-9012-3456-7890-1234"));
        assertFalse(validator.checkLicense("1234-5678-9012-3456-7890-1234").isValidLicense());
        // A refused serial must not become the current license.
        assertFalse(validator.getCurrentLicense().isValidLicense());
    }

    @Test
    void developerAndEmptySerialGiveInvalidLicense() {
        assertFalse(validator.checkLicense("Developer").isValidLicense());
        assertFalse(validator.checkLicense("").isValidLicense());
        assertFalse(validator.checkLicense(null).isValidLicense());
    }

    @Test
    void serialFilesShipBesideTheClasses() throws IOException {
        // The enterprise serial file ships empty beside the classes; an unknown file name throws
        // IOException rather than giving null.
        assertArrayEquals(new byte[0], validator.readSerialFile("key", "coldfusion14_ent.sif"));
        assertThrows(IOException.class, () -> validator.readSerialFile("key", "coldfusion99.sif"));
    }

    @Test
    void expiryRule() {
        // A license that does not expire is valid with no expiry date set.
        License license = new License("serial", 14000000, 1);
        assertTrue(license.isValidLicense());
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 1);
        license.setExpires(true);
        license.setExpiryDate(date);
        assertTrue(license.isValidLicense());
        // Moving the Calendar after setExpiryDate leaves the license valid, so the license must
        // hold its own copy of the date.
        date.add(Calendar.DAY_OF_MONTH, -2);
        assertTrue(license.isValidLicense());
        // Set again, the date is now yesterday, and an expiring license with a past date is
        // invalid.
        license.setExpiryDate(date);
        assertFalse(license.isValidLicense());
        // License(false) is invalid whatever its dates.
        assertFalse(new License(false).isValidLicense());
    }
}
