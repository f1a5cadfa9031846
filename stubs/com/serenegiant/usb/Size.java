// Stand-in for UVCCamera's Size: one preview size (frame descriptor type, index, width, height).
package com.serenegiant.usb;

public class Size {
    private final int type;
    private final int frameType;
    private final int index;
    public int width;
    public int height;

    public Size(int type, int frameType, int index, int width, int height) {
        this.type = type;
        this.frameType = frameType;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "Size(" + width + "x" + height + ", type=" + type + ", frameType=" + frameType + ", index=" + index + ")";
    }
}
