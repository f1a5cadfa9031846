/*
 * Describes one file entry by name, path, MIME type, size and an attached ProPttChannel. It
 * exposes public fields plus read-only accessors that add no checks.
 */
package app.model2;

import app.model.ProPttChannel;

public class FileNode {

    public java.lang.String name;
    public java.lang.String path;
    public java.lang.String mimeType;
    public int size;
    public ProPttChannel meta;
    /**
     * The constructor does not set senderName and lockType, so they stay null and 0 until assigned
     * through the public fields.
     */
    public java.lang.String senderName;
    public int lockType;

    public FileNode(java.lang.String name, java.lang.String path, java.lang.String mimeType, ProPttChannel meta, int size) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.meta = meta;
        this.size = size;
    }

    public ProPttChannel getMeta() {
        return meta;
    }

    /**
     * getChannel returns the same meta reference as getMeta.
     */
    public ProPttChannel getChannel() {
        return meta;
    }

    /**
     * getUid returns the name field, so two nodes with the same name report the same uid.
     */
    public java.lang.String getUid() {
        return name;
    }

    public java.lang.String getSenderName() {
        return senderName;
    }

    public int getLockType() {
        return lockType;
    }

    public java.lang.String getName() {
        return name;
    }

    public java.lang.String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }
}
