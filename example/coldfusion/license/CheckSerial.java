// Asks the validator about each serial, as the server's licence code does.
// java -cp target/classes coldfusion.license.CheckSerial <serial>...
// It sits in the validator's package, because the validator is package-private.
package coldfusion.license;

public class CheckSerial {
    public static void main(String[] args) {
        LicenseValidator validator = LicenseValidator.getInstance();
        for (String serial : args) {
            boolean valid = validator.isValid(serial);
            System.out.println("\"" + serial + "\": " + (valid ? "valid" : "invalid") + ", product code " + validator.getProductCode());
        }
    }
}
