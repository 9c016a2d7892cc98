// Stand-in for the serial library licensing.serial.core (the maker's, not served).
// The licence check stays in force: this stand-in refuses every serial.
package licensing.serial.core;

public class SerialValidator {
    private final int fileId;

    public SerialValidator(int fileId) {
        this.fileId = fileId;
    }

    public SerialInfo verify(String serial, byte[] serialFile) throws SerialException {
        throw new SerialException(fileId);
    }

    public SerialInfo decodeSerial(String serial) throws SerialException {
        throw new SerialException(fileId);
    }
}
