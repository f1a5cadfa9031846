/*
 * Each media kind has its own group of methods: PTT audio is keyed by channel id and slot id,
 * video share by channel id and VideoChannel, and other payloads by CryptoType. Every encrypt and
 * decrypt call takes the slice of src that starts at offset and is length bytes long, and returns
 * the result as a byte array.
 */
package com.lorletra.propttsdk.api;

/**
 * External encryption hook: encrypts and decrypts PTT audio, video share frames and other
 * payloads, and says which of them it supports.
 */
public abstract class ICryptManager {
    /**
     * Payload kinds handled by encryptOther and decryptOther.
     */
    public enum CryptoType {
    }

    /**
     * beginPTT and endPTT take the same ids as encryptPTT and decryptPTT, so an implementation can
     * keep per-slot state for a talk between them.
     */
    public abstract void beginPTT(int channelId, int slotId);

    public abstract void beginVideoShare(int channelId, VideoChannel instance);

    public abstract boolean canSupportChat();

    public abstract boolean canSupportLocation();

    public abstract boolean canSupportPTT();

    public abstract boolean canSupportVideoShare();

    public abstract byte[] decryptOther(CryptoType type, byte[] src, int offset, int length);

    public abstract byte[] decryptPTT(int channelId, int slotId, byte[] src, int offset, int length);

    public abstract byte[] decryptVideoShare(int channelId, VideoChannel instance, byte[] src, int offset, int length);

    public abstract byte[] encryptOther(CryptoType type, byte[] src, int offset, int length);

    public abstract byte[] encryptPTT(int channelId, int slotId, byte[] src, int offset, int length);

    public abstract byte[] encryptVideoShare(int channelId, VideoChannel instance, byte[] src, int offset, int length);

    public abstract void endPTT(int channelId, int slotId);

    public abstract void endVideoShare(int channelId, VideoChannel instance);

    /**
     * Initialisation state; the app attaches the manager only when this is 1.
     */
    public abstract int isCMInitialized();
}
