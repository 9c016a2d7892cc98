package coldfusion.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the licence classes: reads the serial files that ship beside them.
 */
abstract class BaseLicense {

    /**
     * Returns the bytes of the named serial file, read from beside the classes.
     *
     * @throws IOException when the file is absent or cannot be read
     */
    protected byte[] readSerialFile(String key, String fileName) throws IOException {
        // The name resolves against this class's package unless it begins with '/'; a missing
        // resource yields null, not an exception.
        try (InputStream in = BaseLicense.class.getResourceAsStream(fileName)) {
            if (in == null) {
                throw new IOException("Serial file not found: " + fileName);
            }
            return in.readAllBytes();
        }
    }
}
