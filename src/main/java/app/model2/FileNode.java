package app.model2;

import media.PttChannel;

/**
 * Plain file record; size is an int, so lengths over Integer.MAX_VALUE cannot be held.
 */
public class FileNode {

    public java.lang.String name;
    public java.lang.String path;
    public java.lang.String mimeType;
    public int size;
    /**
     * Stored as given and may be null.
     */
    public PttChannel meta;

    public FileNode(java.lang.String name, java.lang.String path, java.lang.String mimeType, PttChannel meta, int size) {
        this.name = name;
        this.path = path;
        this.mimeType = mimeType;
        this.meta = meta;
        this.size = size;
    }

    public PttChannel getMeta() {
        return meta;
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
