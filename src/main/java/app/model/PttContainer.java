/*
 * Reads and writes a single-file container of timed frames with a JSON header describing its
 * tracks, using one RandomAccessFile and Listener callbacks. Bytes 0–3 hold 1, the format version
 * and two zeros, and bytes 4–7 hold a big-endian offset. Frames start at byte 8, each a 12-byte
 * header plus payload; at the stored offset sit a 4-byte JSON length and the JSON itself. Writing
 * runs open, frames from offset 8, then writeHeader; reading runs open, setListener, readHeader,
 * then readFrame until it signals the end. The inner PttHeader and TrackInfo classes hold the
 * header and convert it to and from JSON.
 */
package app.model;

import android.content.Context;
import android.util.Base64;

import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PttContainer {
    private Listener listener;
    /**
     * Written as byte 1 of the file by writeHeader; readHeader does not check it.
     */
    private final byte version = 1;
    private boolean opened = false;
    private String path = "";
    private int currentTrack = 0;
    /**
     * Offset where the frame area ends and the JSON block begins. readHeader sets it and readFrame
     * compares against it; writeHeader uses its own local value instead.
     */
    private int dataEnd;
    private PttHeader header = new PttHeader();
    private RandomAccessFile file = null;

    /**
     * Big-endian decode of the four bytes at start: 00 00 01 02 gives 258, and a first byte of
     * 0x80 or more gives a negative int. data must hold at least start + 4 bytes.
     */
    private static int readInt(byte[] data, int start) {
        int nb3 = (data[start + 0] & 0xff) << 24;
        int nb2 = (data[start + 1] & 0xff) << 16;
        int nb1 = (data[start + 2] & 0xff) << 8;
        int nb0 = (data[start + 3] & 0xff) << 0;

        return nb0 + nb1 + nb2 + nb3;
    }

    /**
     * Inverse of readInt: 258 becomes {0, 0, 1, 2}.
     */
    private static byte[] intToBytes(int val) {
        return new byte[]{
                (byte) ((val >>> 24) & 0xFF),
                (byte) ((val >>> 16) & 0xFF),
                (byte) ((val >>> 8) & 0xFF),
                (byte) ((val >>> 0) & 0xFF),
        };
    }

    /**
     * Replaces the header with one built from the JSON. TrackCount, Duration, CreateTime,
     * LockerName, ChannelName and the TrackInfo array are required, so a missing one stops parsing
     * in the catch and leaves a partly filled header with the tracks read so far. Per track, only
     * TrackType, Timescale and Codec are required; the rest are read when present.
     */
    private void parseHeader(String json) {
        header = new PttHeader();
        try {
            TrackInfo track;
            DLog.log("PTTContainer", "parseHeaderJson json : " + json);
            JSONObject obj_jsonRoot = new JSONObject(json);
            header.setTrackCount(obj_jsonRoot.getInt("TrackCount"));
            header.setDuration(obj_jsonRoot.getInt("Duration"));
            header.setCreateTime(obj_jsonRoot.getString("CreateTime"));
            header.setLockerName(obj_jsonRoot.getString("LockerName"));
            header.setChannelName(obj_jsonRoot.getString("ChannelName"));

            JSONArray arr_jsonTrackArr = obj_jsonRoot.getJSONArray("TrackInfo");
            int int_trackCount = arr_jsonTrackArr.length();
            for (int i = 0; i < int_trackCount; i++) {
                track = new TrackInfo();
                JSONObject obj_jsonTrack = (JSONObject) arr_jsonTrackArr.get(i);
                track.setTrackType(obj_jsonTrack.getInt("TrackType"));
                track.setTimescale(obj_jsonTrack.getInt("Timescale"));
                track.setCodec(obj_jsonTrack.getInt("Codec"));

                if (obj_jsonTrack.has("CodecInfo")) {
                    track.codecInfo = obj_jsonTrack.getString("CodecInfo");
                }
                if (obj_jsonTrack.has("Meta")) {
                    String meta = obj_jsonTrack.getString("Meta");
                    // Undoes the URL encoding that TrackInfo.toString applies to Meta.
                    track.meta = URLDecoder.decode(meta);
                }

                // 0 : audio track, 1 : video track
                if (track.trackType == 0) {
                    if (obj_jsonTrack.has("ChannelCount"))
                        track.setChannelCount(obj_jsonTrack.getInt("ChannelCount"));
                    if (obj_jsonTrack.has("BitPerSample"))
                        track.setBitsPerSample(obj_jsonTrack.getInt("BitPerSample"));
                } else if (track.trackType == 1) {
                    if (obj_jsonTrack.has("Width"))
                        track.setWidth(obj_jsonTrack.getInt("Width"));
                    if (obj_jsonTrack.has("Height"))
                        track.setHeight(obj_jsonTrack.getInt("Height"));
                    if (obj_jsonTrack.has("Degree"))
                        track.setDegree(obj_jsonTrack.getInt("Degree"));
                }

                // Tracks are added in array order, whatever TrackCount said.
                header.getTracks().add(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Ends a session by closing the file, discarding the header and clearing opened. The file
     * reference stays set, so a later readFrame reaches a closed file and reports onError(-4) and
     * onEnd from its catch.
     */
    public boolean close() {
        DLog.log("PTTContainer","close");
        try {
            if(file != null)
                file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        header = new PttHeader();
        opened = false;
        return true;
    }

    /**
     * Closes only the file, keeping the header and the opened flag as they are.
     */
    public boolean closeFile() {
        try {
            if(file != null)
                file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns true whether the folder already existed, was made, or mkdirs failed.
     */
    public boolean createDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return true;
    }

    public PttHeader getHeader() {
        return header;
    }

    public String getPath() {
        return path;
    }

    public boolean isOpen() {
        return opened;
    }

    /**
     * mode goes straight to RandomAccessFile, for example "r" to read or "rw" to write; context is
     * not used. On failure, path and opened keep their earlier values and false is returned.
     */
    public boolean open(Context context, String filePath, String mode) {
        try {
            DLog.log("PTTContainer", "open path : " + filePath);
            file = new RandomAccessFile(filePath, mode);
            path = filePath;
            opened = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * ptt 파일의 frame 하나를 읽어서 listener.onFrame 을 call 해서 전달해 준다. 파일의 끝에 도달하면 listener.onEnd 를 call
     * 해서 파일의 끝임을 전달한다. frame data 를 읽는데 실패하면 listener.onError 를 콜해서 error 를 전달한 뒤 listener.onEnd 를 call 한다.
     *
     * @return -1 : 파일의 끝에 도달함 (listener 가 설정된 경우), 그 외에는 0
     */
    public int readFrame() {
        if (file != null) {
            try {
                int readSize;
                // End check against dataEnd, which readHeader must have set. With a listener the
                // call stops here; without one it reads on past the frame area.
                if (file.getFilePointer() + 12 > dataEnd) {
                    if (listener != null) {
                        listener.onEnd();
                        return -1;
                    }
                }

                // frame header : type(1) + reserved(3) + size(4) + timestamp(4)
                byte[] buf = new byte[12];
                readSize = file.read(buf);
                if (readSize == 12) {
                    // buf[0] is a signed byte, so frame types 128–255 come out negative.
                    int frameType = buf[0];
                    int size = readInt(buf, 4);
                    int timestamp = readInt(buf, 8);
                    // A negative size, or one larger than the rest of the file, skips the read and
                    // is reported below as error -4 followed by onEnd.
                    if (size >= 0 && size <= file.length() - file.getFilePointer()) {
                        buf = new byte[size];
                        readSize = file.read(buf);
                    } else {
                        readSize = -1;
                    }
                    // Example: with dataEnd 120 and one frame at 8 of size 100, 8 + 12 ≤ 120, the
                    // header is read, the 100-byte payload ends at 120, and onFrame fires.
                    if (readSize == size) {
                        if (listener != null) {
                            listener.onFrame(frameType, buf, timestamp);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(-4);
                            listener.onEnd();
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onEnd();
                    }
                }
                // Landing exactly on dataEnd reports onEnd but still returns 0; the next call
                // fails the check at the top, reports onEnd again and returns -1.
                if (dataEnd == file.getFilePointer()) {
                    if (listener != null) {
                        listener.onEnd();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(-4);
                    listener.onEnd();
                    return -1;
                }
            }
        } else return 0;
        return 0;
    }

    /**
     * ptt 파일의 header를 읽는다.
     * <p>
     * 1. 헤더 정보(json)를 읽어서 파싱한다. 2. stream의 file pointer 를 frame 정보의 시작 위치로 설정한다. 3. read 한 json 문자열을 인자로 listener.onHeader 를 call 해서 전달한다.
     * <p>
     * 읽기에 실패하면 파일을 닫고 listener.onError를 콜해서 error 를 전달한다.
     *
     * @return 항상 0
     */
    public int readHeader() {
        if (file != null) {
            byte[] buf = new byte[8];
            try {
                file.seek(0);

                // Bytes 4–7 give dataEnd, and bytes 0–3 are not checked. If this read or the
                // length read comes up short, nothing is reported.
                if (file.read(buf, 0, 8) == 8) {
                    int index = 4;
                    dataEnd = (readInt(buf, index));
                    file.seek(dataEnd);
                    buf = new byte[4];
                    if (file.read(buf) == 4) {
                        int headerSize = readInt(buf, 0);
                        // Rejects a negative length, or one past the end of the file, before
                        // allocating; the catch below turns this into close plus onError(-1).
                        if (headerSize < 0 || headerSize > file.length() - file.getFilePointer()) {
                            throw new IOException("invalid header size : " + headerSize);
                        }
                        buf = new byte[headerSize];
                        file.read(buf);
                        DLog.log("PTTContainer", "headerSize : " + headerSize);
                        // Decodes with the platform default charset, matching getBytes in
                        // writeHeader.
                        String json = new String(buf);
                        parseHeader(json);
                        // Leaves the pointer at the first frame so readFrame can start.
                        file.seek(8);

                        if (listener != null) {
                            listener.onHeader(json);
                        }
                    }
                }
            } catch (Exception e) {
                close();
                if (listener != null) {
                    listener.onError(-1);
                }
            }
        }
        return 0;
    }

    /**
     * 입력한 위치로 file pointer 를 seek 한다.
     *
     * @param pos seek 하고자 하는 위치.
     * @return 항상 0
     */
    public int seekTo(int pos) {
        // pos is an absolute byte offset, with 8 being the first frame; seek to 8 before writing
        // the first frame, because writeHeader later overwrites bytes 0–7.
        if (file != null) {
            try {
                file.seek((long) pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * ptt 파일에 frame 을 write 한다.
     *
     * @param type      : frame type
     * @param data      : write 하고자 하는 data
     * @param size      : 데이터의 크기. data 중 size 만큼만 쓴다.
     * @param timeScale : 미디어의 times cale
     * @return 항상 0
     */
    public int writeFrame(int type, byte[] data, int size, int timeScale) {
        // The frame goes at the current file pointer, so successive calls lay frames end to end.
        if (file != null) {
            byte[] header = new byte[12];

            header[0] = (byte) type;

            // Bytes 1–3 stay zero as the reserved field readFrame skips.
            int num = 4;

            header[num++] = (byte) ((size >> 24) & 0xFF);
            header[num++] = (byte) ((size >> 16) & 0xFF);
            header[num++] = (byte) ((size >> 8) & 0xFF);
            header[num++] = (byte) (size & 0xFF);

            // The fourth argument fills the bytes that readFrame hands back as the frame
            // timestamp.
            header[num++] = (byte) ((timeScale >> 24) & 0xFF);
            header[num++] = (byte) ((timeScale >> 16) & 0xFF);
            header[num++] = (byte) ((timeScale >> 8) & 0xFF);
            header[num] = (byte) (timeScale & 0xFF);

            try {
                // Only the first size bytes of data are written. A size larger than data.length
                // makes the write throw before anything is written, and the exception is printed.
                ByteBuffer buffer = ByteBuffer.allocate(12 + data.length);
                buffer.put(header);
                buffer.put(data);
                ((Buffer) buffer).flip();
                file.write(buffer.array(), 0, header.length + size);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * ptt 파일에 header를 write 한다.
     * <p>
     * 1. 현재 위치에 header json 을 쓴다. 2. 파일의 첫번째 byte 위치에 PTT를 파싱하는데 사용되는 정보(header 의 위치)를 쓴다.
     * 그 결과 stream의 file pointer 는 frame 정보의 시작 위치가 된다.
     * <p>
     * header 를 쓰는데 실패하면 파일을 닫고 listener.onError 를 call 한다.
     *
     * @return 항상 0
     */
    public int writeHeader() {
        DLog.log("PTTContainer", "writeHeader");
        if (file != null) {
            try {
                String headerJson = header.toString();
                // An empty string means toJson failed, for example because a name was unset or
                // there were too few tracks.
                if (headerJson.isEmpty()) {
                    throw new IOException("header json is empty");
                }
                byte[] json = headerJson.getBytes();
                int bufSize = 8;
                // The pointer after the last frame becomes the stored offset, so writeHeader must
                // follow the final writeFrame. Example: frames ending at 120 with 50 bytes of JSON
                // put the length at 120–123, the JSON at 124–173, and 120 in bytes 4–7.
                int dataEnd = (int) file.getFilePointer();
                int dataSize;

                dataSize = 4 + json.length;
                ByteBuffer bb_w = ByteBuffer.allocate(dataSize);
                bb_w.put(intToBytes(json.length));
                bb_w.put(json);
                ((Buffer) bb_w).flip();

                file.write(bb_w.array(), 0, dataSize);
                bb_w = ByteBuffer.allocate(bufSize);
                bb_w.put(new byte[]{1, version, 0, 0});
                bb_w.put(intToBytes(dataEnd));
                ((Buffer) bb_w).flip();
                file.seek(0);
                file.write(bb_w.array(), 0, 8);
            } catch (Exception e) {
                e.printStackTrace();
                close();
                if (listener != null)
                    listener.onError(-2);
            }
        }

        return 0;
    }

    /**
     * Callbacks run on the thread that called readHeader, readFrame or writeHeader. Error codes
     * are -1 from readHeader, -2 from writeHeader and -4 from readFrame.
     */
    public interface Listener {
        void onEnd();

        void onHeader(String header);

        void onFrame(int frameType, byte[] data, int timestamp);

        void onError(int errorCode);
    }

    public class PttHeader {
        private int trackCount;
        private int duration;
        private String createTime;
        private String lockerName;
        private String channelName;
        /**
         * Live list returned by getTracks and filled by parseHeader and addTrack.
         */
        private List tracks = new ArrayList();

        /**
         * Returns the new list size, for example 1 after the first call; the added TrackInfo is
         * reached through getTracks.
         */
        public int addTrack() {
            tracks.add(new TrackInfo());
            return tracks.size();
        }

        public int getDuration() {
            return duration;
        }

        public List getTracks() {
            return tracks;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setLockerName(String lockerName) {
            this.lockerName = lockerName;
        }

        public void setTrackCount(int trackCount) {
            this.trackCount = trackCount;
        }

        public JSONObject toJson() {
            try {
                JSONObject obj_jsonHeaderInfo = new JSONObject();

                obj_jsonHeaderInfo.put("TrackCount", trackCount);
                obj_jsonHeaderInfo.put("Duration", duration);
                obj_jsonHeaderInfo.put("CreateTime", createTime);
                // URLEncoder.encode throws on null, so both names must be set before writing;
                // otherwise toJson returns null.
                obj_jsonHeaderInfo.put("LockerName", URLEncoder.encode(lockerName, "UTF-8"));
                obj_jsonHeaderInfo.put("ChannelName", URLEncoder.encode(channelName, "UTF-8"));

                JSONArray arr_jsonTrackArr = new JSONArray();

                // Serialises exactly trackCount tracks. Tracks beyond that count are left out, and
                // a trackCount above the list size throws, so toJson returns null and toString
                // returns "".
                for (int i = 0; i < trackCount; ++i) {
                    TrackInfo track = (TrackInfo) tracks.get(i);
                    // Each track goes through its own toString. A track whose toString returns ""
                    // makes the JSONObject constructor throw.
                    JSONObject obj_jsonTrackInfo = new JSONObject(track.toString());
                    arr_jsonTrackArr.put(obj_jsonTrackInfo);
                }

                obj_jsonHeaderInfo.put("TrackInfo", arr_jsonTrackArr);
                DLog.log("PTTContainer", "PTTContainerHeader header : " + obj_jsonHeaderInfo.toString());

                return obj_jsonHeaderInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            if (json != null)
                return json.toString();
            else return "";
        }
    }

    /**
     * Per-track settings; trackType decides which optional fields reach the JSON, with 0 for the
     * audio fields and 1 for the video fields.
     */
    public class TrackInfo {
        private int bitsPerSample;
        private int channelCount;
        private String codecInfo = null;
        private int degree;
        private int height;
        private String meta = null;
        /**
         * Stays -1 until setStartTime is called, and is neither written to nor read from the JSON.
         */
        private long startTime = -1;
        private int timescale;
        private int trackType;
        private int width;
        private int codec;

        public int getCodec() {
            return codec;
        }

        public int getDegree() {
            return degree;
        }

        public int getHeight() {
            return height;
        }

        public long getStartTime() {
            return startTime;
        }

        public int getTimescale() {
            // Never returns 0: an unset timescale reads as 1, while toString still writes the raw
            // 0.
            return timescale == 0 ? 1 : timescale;
        }

        public int getWidth() {
            return width;
        }

        public void setBitsPerSample(int bitsPerSample) {
            this.bitsPerSample = bitsPerSample;
        }

        public void setChannelCount(int channelCount) {
            this.channelCount = channelCount;
        }

        public void setCodec(int codec) {
            this.codec = codec;
        }

        @Override
        public String toString() {
            try {
                JSONObject json = new JSONObject();
                json.put("TrackType", trackType);
                json.put("Timescale", timescale);
                json.put("Codec", codec);
                if (codecInfo != null)
                    json.put("CodecInfo", Base64.encodeToString(codecInfo.getBytes(), Base64.DEFAULT));
                if (trackType == 0) {
                    json.put("ChannelCount", channelCount);
                    json.put("BitPerSample", bitsPerSample);
                } else if (trackType == 1) {
                    json.put("Width", width);
                    json.put("Height", height);
                    json.put("Degree", degree);
                }
                if (meta != null)
                    json.put("Meta", URLEncoder.encode(meta, "UTF-8"));
                return json.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        public void setDegree(int degree) {
            this.degree = degree;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setTimescale(int timescale) {
            this.timescale = timescale;
        }

        public void setTrackType(int trackType) {
            this.trackType = trackType;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }
}
