// Stand-in for the serial library licensing.serial.core (the maker's, not served):
// the error for a serial that is refused.
package licensing.serial.core;

public class SerialException extends Exception {
    public SerialException(int code) {
        super("Serial refused (" + code + ")");
    }
}
