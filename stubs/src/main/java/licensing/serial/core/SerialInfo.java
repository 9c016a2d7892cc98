// Stand-in for the serial library licensing.serial.core: what a serial number holds.
package licensing.serial.core;

public class SerialInfo {
    public int type;
    public int version;
    public long productId;
}
