/*
 * LED control frame with mode 2, command 0x0D and a one-byte payload; setState writes the
 * ActionState code into that byte.
 */
package device.protocol;

public class LedFrame extends Frame {

    private ActionState state;

    public LedFrame() {
        initHeader();
        setLength(3);
        this.mode = (byte) 0x02;
        this.command = (byte) 0x0D;
    }
    public void setState(ActionState state) {
        this.state = state;
        this.payload[0] = state.getCode();
    }
}
