/*
 * Decodes a zzdr by pairing the int in field 2 with the boolean in field 3; either one left out of
 * the blob stays 0 or false.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdr;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BooleanResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 2:
                    // A repeated field id simply overwrites, so the last copy wins.
                    state = SafeParcelReader.readInt(parcel, i);
                    break;
                case 3:
                    flag = SafeParcelReader.readBoolean(parcel, i);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
            }
        }
        // Throws when the read position is not exactly the end taken from the header, such as
        // after a field that ran past it.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdr(state, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdr[size];
    }
}
