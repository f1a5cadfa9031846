/*
 * Button-event frame with mode 2, command -126 and a one-byte payload; parse fills button from
 * that byte.
 */
package device.protocol;

public class ButtonFrame extends Frame {

    //버튼 입력 알림 응답요청.
    public ButtonEvent button;
    public ButtonFrame() {
        initHeader();
        setLength(3);
        this.mode = (byte) 0x02;
        this.command = (byte) -126;
    }
}
