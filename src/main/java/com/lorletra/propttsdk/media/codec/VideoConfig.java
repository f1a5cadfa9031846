/*
 * Mutable holder of video settings passed between the codec classes. Instances are shared by
 * reference: decoders keep the object given to configureVideo, and H264Decoder writes the decoded
 * size and color format back into it, so the caller sees those changes.
 */
package com.lorletra.propttsdk.media.codec;

public class VideoConfig {

    /**
     * These defaults give 160x120, the size AndroidH264Decoder uses for its format until another
     * config is supplied.
     */
    private int width = 160;
    private int height = 120;
    private int quality = 25;
    private int degree = 0;
    /**
     * 512 * 512 = 262144.
     */
    private int bps = 512 * 512;
    private int fps = 5;
    private int keyFrameRate = 1;
    private int colorFormat = 2;
    private int previewFormat;
    private boolean enabled = false; //default no video

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getQuality() {
        return quality;
    }

    public int getDegree() {
        return degree;
    }

    public int getBps() {
        return bps;
    }

    public int getFps() {
        return fps;
    }

    public int getKeyFrameRate() {
        return keyFrameRate;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public void setBps(int bps) {
        this.bps = bps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setKeyFrameRate(int keyFrameRtae) {
        this.keyFrameRate = keyFrameRtae;
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    public void setPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Builds one line of name=value pairs for logging; enabled is not included.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("width=" + width).append(" height=" + height).append(
                " qaulity=" + quality)
                .append(" bps=" + bps).append(" keyFrameRate=" + keyFrameRate).append(
                " fps=" + fps).append(" degree="+degree).append(" colorFomat="+colorFormat).append(" previewFormat="+previewFormat);
        return buff.toString();
    }

}
