/*
 * Implements the ICryptManager hooks with a reversible byte reshuffle rather than a cipher. Each
 * encrypt method copies the input into a zero-padded block whose length is rounded up to a
 * multiple of 16, then swaps the first 7 bytes with the 7 bytes that end one before the last byte.
 * Each decrypt method performs the same swap on the given range, which restores the padded block.
 * Capability queries all answer true, and the begin and end session callbacks only log.
 */
package app.device;

import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.utils.DLog;

import java.util.Arrays;

public class ExternalCryptManager extends ICryptManager {
    private final String tag = "ExternalCryptManager";
    private static ExternalCryptManager instance = null;

    private ExternalCryptManager() {}

    /**
     * Lazily creates the single shared instance on the first call; the constructor is private, so
     * this is the only way to get one.
     */
    public static ExternalCryptManager getInstance() {
        if (instance == null) {
            instance = new ExternalCryptManager();
        }

        return instance;
    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    public void beginPTT(int channelId, int slotId) {
        DLog.log(tag, "================> beginPTT called pttChannelId=" + channelId + ", lockIndex=" + slotId);

    }

    @Override
    public void beginVideoShare(int channelId, VideoChannel instance) {
        DLog.log(tag, "================> beginVideoShare called videoChannelId=" + channelId + ", videoInstance=" + instance);

    }

    @Override
    public boolean canSupportChat() {
        return true;
    }

    @Override
    public boolean canSupportLocation() {
        return true;
    }

    @Override
    public boolean canSupportPTT() {
        return true;
    }

    @Override
    public boolean canSupportVideoShare() {
        return true;
    }

    @Override
    public byte[] decryptOther(ICryptManager.CryptoType type, byte[] src, int offset, int length) {
        DLog.log(tag, "================> decryptOther called CryptoType=" + type);
        byte[] enc = new byte[length];
        System.arraycopy(src, offset, enc, 0, length);

        System.arraycopy(src, offset, enc, length-1-7, 7);
        System.arraycopy(src, offset+length-1-7, enc, 0, 7);
        return enc;
    }

    @Override
    public byte[] decryptPTT(int channelId, int slotId, byte[] src, int offset, int length) {
        byte[] enc = new byte[length];
        System.arraycopy(src, offset, enc, 0, length);

        System.arraycopy(src, offset, enc, length-1-7, 7);
        System.arraycopy(src, offset+length-1-7, enc, 0, 7);
        return enc;
    }

    @Override
    public byte[] decryptVideoShare(int channelId, VideoChannel instance, byte[] src, int offset, int length) {
        DLog.log(tag, "================> decryptVideoShare called videoChannelId=" + channelId + ", videoInstance=" + instance);
        byte[] enc = new byte[length];
        System.arraycopy(src, offset, enc, 0, length);

        System.arraycopy(src, offset, enc, length-1-7, 7);
        System.arraycopy(src, offset+length-1-7, enc, 0, 7);
        return enc;
    }

    @Override
    public byte[] encryptOther(ICryptManager.CryptoType type, byte[] src, int offset, int length) {
        DLog.log(tag, "================> encryptOther called CryptoType=" + type);
        // Rounds up to a multiple of 16: a length of 20 gives (20 + 15) / 16 * 16 = 32, and a
        // length of 32 stays 32.
        int enclen = (length + (16-1)) / 16 * 16;
        byte[] enc = new byte[enclen];
        Arrays.fill(enc, (byte) 0);
        System.arraycopy(src, offset, enc, 0, length);

        byte[] shuffler = new byte[7];
        // For a 32-byte block this saves bytes 24..30, copies bytes 0..6 over them and writes the
        // saved bytes to 0..6; byte 31 never moves.
        System.arraycopy(enc, enc.length-1-shuffler.length, shuffler, 0, shuffler.length);
        System.arraycopy(enc, 0, enc, enc.length-1-shuffler.length, shuffler.length);
        System.arraycopy(shuffler, 0, enc, 0, shuffler.length);

        return enc;
    }

    @Override
    public byte[] encryptPTT(int channelId, int slotId, byte[] src, int offset, int length) {
        int enclen = (length + (16-1)) / 16 * 16;
        byte[] enc = new byte[enclen];
        Arrays.fill(enc, (byte) 0);
        System.arraycopy(src, offset, enc, 0, length);

        byte[] shuffler = new byte[7];
        System.arraycopy(enc, enc.length-1-shuffler.length, shuffler, 0, shuffler.length);
        System.arraycopy(enc, 0, enc, enc.length-1-shuffler.length, shuffler.length);
        System.arraycopy(shuffler, 0, enc, 0, shuffler.length);

        return enc;
    }

    @Override
    public byte[] encryptVideoShare(int channelId, VideoChannel instance, byte[] src, int offset, int length) {
        DLog.log(tag, "================> encryptVideoShare called videoChannelId=" + channelId + ", videoInstance=" + instance);
        int enclen = (length + (16-1)) / 16 * 16;
        byte[] enc = new byte[enclen];
        Arrays.fill(enc, (byte) 0);
        System.arraycopy(src, offset, enc, 0, length);

        byte[] shuffler = new byte[7];
        System.arraycopy(enc, enc.length-1-shuffler.length, shuffler, 0, shuffler.length);
        System.arraycopy(enc, 0, enc, enc.length-1-shuffler.length, shuffler.length);
        System.arraycopy(shuffler, 0, enc, 0, shuffler.length);

        return enc;
    }

    @Override
    public void endPTT(int channelId, int slotId) {
        DLog.log(tag, "endPTT called pttChannelId=" + channelId + ", lockIndex=" + slotId);

    }

    @Override
    public void endVideoShare(int channelId, VideoChannel instance) {
        DLog.log(tag, "================> endVideoShare called videoChannelId=" + channelId + ", videoInstance=" + instance);

    }

    @Override
    public int isCMInitialized() {
        DLog.log(tag, "================> isCMInitialized");
        return 2;
    }
}
