/*
 * A plain mutable bean whose setters take any value without checks; a new instance describes 16
 * kHz mono at 16384 bit/s.
 */
package com.lorletra.propttsdk.media.codec;

/**
 * Audio parameters of a codec: sample rate in Hz, channel count, bit rate in bits per second.
 */
public class AudioConfig {

    private int sampleRate = 16000;
    private int channelCount = 1;
    /**
     * 16384 bits per second is 2048 bytes per second.
     */
    private int bps = 16384;

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getBps() {
        return bps;
    }

    public void setBps(int bps) {
        this.bps = bps;
    }
}
