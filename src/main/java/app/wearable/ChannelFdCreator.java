/*
 * Rebuilds a zzdm with the same field layout AssetFdCreator reads: an int in field 2 and a
 * ParcelFileDescriptor in field 3.
 */
package app.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdm;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ChannelFdCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        ParcelFileDescriptor fd = null;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 2:
                    // Defaults to 0 when field 2 is absent.
                    state = SafeParcelReader.readInt(parcel, i);
                    break;
                case 3:
                    // The ParcelFileDescriptor made from the parcel holds an open descriptor of
                    // its own, which stays open until it is closed; with no field 3 the value is
                    // null.
                    fd = (ParcelFileDescriptor) SafeParcelReader.createParcelable(parcel, i, ParcelFileDescriptor.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdm(state, fd);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdm[size];
    }
}
