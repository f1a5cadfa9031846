/*
 * Reads a zzdv with the same layout BooleanResultCreator decodes for zzdr: the int in field 2 and
 * the boolean in field 3.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdv;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlagStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 2:
                    // Stays 0 when field 2 is missing.
                    state = SafeParcelReader.readInt(parcel, i);
                    break;
                case 3:
                    // A blob without field 3 yields false, the same as one that wrote false.
                    flag = SafeParcelReader.readBoolean(parcel, i);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
            }
        }
        // Throws if reading stopped short of or beyond the end read from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdv(state, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdv[size];
    }
}
