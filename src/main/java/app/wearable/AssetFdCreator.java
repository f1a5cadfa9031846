/*
 * Rebuilds a zzdo from a safe-parcel blob: the object header gives the position where the blob
 * ends, and the loop reads tagged fields until it gets there, taking field 2 as an int and field 3
 * as a ParcelFileDescriptor.
 */
package app.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdo;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AssetFdCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        ParcelFileDescriptor fd = null;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 2:
                    state = SafeParcelReader.readInt(parcel, i);
                    break;
                case 3:
                    fd = (ParcelFileDescriptor) SafeParcelReader.createParcelable(parcel, i, ParcelFileDescriptor.CREATOR);
                    break;
                // Unknown ids are skipped by their length, so extra fields from a writer still
                // parse; fields never seen keep 0 and null.
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdo(state, fd);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdo[size];
    }
}
