/*
 * Byte codes for switch and result states; ON and FAIL share 0x01, OFF and SUCCESS share 0x00.
 */
package device.protocol;

public enum ActionState {
    ON((byte) 0x01),
    OFF((byte) 0x00),
    SUCCESS((byte) 0x00),
    FAIL((byte) 0x01);
    private final byte code;

    ActionState(byte code) {
        this.code = code;
    }
    public byte getCode() { return code; }
}
