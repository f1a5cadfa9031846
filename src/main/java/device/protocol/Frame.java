/*
 * Models the framed serial protocol used with an external device. serialize turns a Frame into
 * bytes: a two-byte header, flags, sequence, a little-endian length, mode, command, payload and a
 * one-byte XOR checksum. parse checks and decodes an incoming packet that begins at the flags
 * byte. Length counts mode, command and payload, so the payload is length minus 2 bytes and the
 * frame on the wire is length plus 7. Subclass constructors set mode, command and length. parse
 * decodes only mode 2 with command -126, which it turns into a ButtonFrame.
 */
package device.protocol;

import android.util.Log;

import app.channel.AppLogger;

public class Frame  {
    /**
     * Counts the mode, command and payload bytes. Set it only through setLength, which also
     * reallocates payload as length - 2 zeroed bytes.
     */
    private short length;
    public byte flags = 0;
    public byte sequence = 0;
    public byte mode = 0;
    public byte command = 0;
    public byte[] payload;
    public byte crc = 0;
    public ResultCode result;
    /**
     * Shared by every frame in the process; initHeader, which subclass constructors run, advances
     * it through nextSequence.
     */
    public static byte sequenceCounter = 0;

    /**
     * parse sets one of these on each frame it returns; UNKOWN is never assigned there.
     */
    public enum ResultCode {
        SUCCESS(1), //패킷 정상성공
        INVALID_PROTOCOL_LENGTH(2), //패킷 사이즈 에러
        INVALID_CRC(3), //패킷 CRC 실패
        NO_SEARCH_CMD(4), //기능 없음
        NO_SEARCH_MOD(5), //기능 그룹 없음
        UNKOWN(-1);

        private int code;

        ResultCode(int code) {
            this.code = code;
        }
    }

    /**
     * Button codes 1 to 8 as they appear in the first payload byte of a button packet.
     */
    public enum ButtonEvent {
        SOS((byte) 1),
        Recording((byte) 2),
        VideoCall((byte) 3),
        LED_ON((byte) 4),
        LED_OFF((byte) 5),
        VOLUME_DOWN((byte) 6),
        VOLUME_UP((byte) 7),
        AudioCall((byte) 8);

        private final byte code;

        ButtonEvent(byte code) {
            this.code = code;
        }
    }

    /**
     * CRC 1바이트 계산
     *
     * flags, sequence. payload length, mode, command + payload byte
     */
    private static byte computeXor(byte[] protocol, int offset, int length) {

        // A plain XOR over the range, so byte order does not matter; for example 0x40, 0x01 and
        // 0x03 give 0x42.
        byte crc = 0;
        for (int i = 0; i < length; i++) {
            crc = (byte) (crc ^ protocol[offset + i]);
        }
        return crc;
    }

    /**
     * 장비에서 받은 패킷 정보를 Frame 객체로 만듬.
     *
     * header 2byte, length(2byte) ~ payload byte 수만큼 data 가 들어와야 하고 crc 1byte가 와야 함.
     * @param request 장비로 부터 받은 정보
     * @param length 패킷 정보의 길이.
     * @return Frame 반환.
     */
    public static Frame parse(byte[] request, short length) {
        // The packet has no header: flags, sequence, two length bytes, mode, command, length - 2
        // payload bytes and the CRC, which is length + 5 bytes in all. For example, length 3
        // requires exactly 8 bytes.
        Frame ret = new Frame();

        //패킷이 잘 들어 왔는지 확인.
        if ((request.length - 1) != length - 2 + 8 - 2) {
            ret.result = Frame.ResultCode.INVALID_PROTOCOL_LENGTH;
            return ret;
        }

        /**
         * request.length - 1 : crc, 마지막 byte 만큼 빼줌.
         */
        byte crc = computeXor(request, 0, request.length - 1);
        // The checksum covers every byte before it, flags included. On a mismatch this returns a
        // plain Frame with mode and command still 0.
        if (request[request.length - 1] != crc) {
            ret.result = Frame.ResultCode.INVALID_CRC;
            return ret;
        }
        // Mode at offset 4 and command at 5 follow flags, sequence and the two length bytes. Those
        // length bytes are not read; the length argument is used instead.
        byte mod = request[4];
        byte cmd = request[5];
        ret.mode = mod;
        ret.command = cmd;
        AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial,getProtocol,mod," + mod);

        switch (mod) {
            case 2:
                AppLogger.getInstance().writeLog("PRT", "USBDeviceSerial,getProtocol,cmd," + cmd);
                switch (cmd) {
                    case -126:  //버튼 입력 이벤트
                        // Building the ButtonFrame runs initHeader, which advances the shared
                        // sequence counter; flags and sequence are then overwritten from the
                        // request. setLength reallocates a zeroed payload of length - 2 bytes, and
                        // a length below 2 throws NegativeArraySizeException.
                        ButtonFrame bf = new ButtonFrame();
                        ret = bf;
                        ret.result = Frame.ResultCode.SUCCESS;
                        ret.setLength(length);
                        ret.flags = request[0];
                        ret.sequence = request[1];
                        ret.crc = crc;
                        // A length of exactly 2 gives an empty payload and leaves button null;
                        // otherwise only request[6] is read from the packet.
                        if(ret.payload.length >0){
                            byte code = request[6];
                            // Codes outside 1 to 8 leave button null.
                            switch (code) {
                                case 1: //SOS 버튼입력
                                    bf.button = ButtonEvent.SOS;
                                    break;
                                case 2:
                                    bf.button = ButtonEvent.Recording;
                                    break;
                                case 3: //영상통화 버튼입력
                                    bf.button = ButtonEvent.VideoCall;
                                    break;
                                case 4: //등 라이트 ON
                                    bf.button = ButtonEvent.LED_ON;
                                    break;
                                case 5:
                                    bf.button = ButtonEvent.LED_OFF;
                                    break;
                                case 6: //볼륨 DOWN 버튼입력
                                    bf.button = ButtonEvent.VOLUME_DOWN;
                                    break;
                                case 7: //볼륨 UP 버튼입력
                                    bf.button = ButtonEvent.VOLUME_UP;
                                    break;
                                case 8:
                                    bf.button = ButtonEvent.AudioCall;
                                    break;
                            }
                            Log.d("lsc","ret.button "+ code+", "+bf.button);
                        }
                        break;

                    default:
                        ret.result = ResultCode.NO_SEARCH_CMD;
                        return ret;
                }
                break;
            default:
                ret.result = ResultCode.NO_SEARCH_MOD;
                return ret;
        }

        return ret;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Example for a LedFrame of length 3: the frame is 10 bytes. Bytes 0-1 are the header, 2 is
     * flags 0x40, 3 the sequence, 4-5 the length as 0x03 0x00, 6 mode 0x02, 7 command 0x0D, 8 the
     * state code, and 9 the XOR of bytes 2 to 8.
     */
    public static byte[] serialize(Frame frame) {
        byte[] ret = new byte[frame.getFrameSize()];
        ret[0] = -2; //header
        ret[1] = -6; //header
        ret[2] = frame.flags;
        ret[3] = frame.sequence;
        byte[] lenarr = toBytes(frame.getLength());
        ret[4] = lenarr[0];
        ret[5] = lenarr[1];
        ret[6] = frame.mode;
        ret[7] = frame.command;

        for (int i = 0; i < frame.payload.length; i++) {
            ret[i + 8] = frame.payload[i];
        }
        // The count of payload.length + 7 also takes in the CRC slot itself, still 0 here, which
        // leaves the XOR unchanged; the two header bytes are excluded.
        ret[frame.payload.length + 8] = computeXor(ret, 2, frame.payload.length + 7);
        Log.d("lsc", "test hex " + toHex(ret));
        return ret;
    }

    /**
     * Low byte first: 3 becomes {0x03, 0x00} and 0x0102 becomes {0x02, 0x01}.
     */
    public static byte[] toBytes(short s) {
        return new byte[] { (byte)s, (byte)(s >> 8) };
    }

    /**
     * The counter starts at 0, so the first call returns 1. Java bytes are signed, so the unsigned
     * 255 checked here is stored as -1.
     */
    public static byte nextSequence() {
        // 부호 없는 값 255 다음에는 0을 건너뛰고 1부터 다시 시작
        if ((sequenceCounter & 0xFF) == 255) sequenceCounter = 0;
        sequenceCounter++;
        return sequenceCounter;
    }

    public short getLength() {
        return length;
    }

    /**
     * Reallocates payload and discards any bytes already written, so call it before filling the
     * payload.
     */
    public void setLength(int length) {
        this.length = (short) length;
        this.payload = new byte[this.length - 2];
    }

    /**
     * Sets the outgoing flags byte to 0x40 and takes the next sequence number; each call consumes
     * one number.
     */
    protected void initHeader() {
        this.flags = 0x40;
        this.sequence = nextSequence();
    }

    /**
     * The header, flags, sequence, two length bytes, mode, command and CRC add 9 bytes to the
     * length - 2 payload, giving length + 7.
     */
    public int getFrameSize(){
        return this.getLength()+7;
    }
}
