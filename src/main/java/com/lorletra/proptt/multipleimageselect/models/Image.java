/*
 * Parcelable model of one media-store image, carried back in AlbumSelectActivity's result. Its
 * public fields are read and flipped directly by the picker.
 */
package com.lorletra.proptt.multipleimageselect.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of the device's media store: its id, file name and file path, and whether it is picked.
 */
public class Image implements Parcelable {

    public long id;
    public String name;
    public String path;
    public boolean isSelected;

    public Image(long id, String name, String path, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.isSelected = isSelected;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added at
     * the same place in both.
     */
    protected Image(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        // The flag travels as a byte, 1 or 0, and any nonzero byte reads back as true.
        isSelected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are flagged.
        return 0;
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
