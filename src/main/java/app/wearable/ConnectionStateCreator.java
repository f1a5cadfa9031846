/*
 * Decodes a zzdt from an int in field 2 and booleans in fields 3 and 4, keeping false for either
 * boolean the blob omits.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzdt;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        boolean flag = false;
        boolean secondFlag = false;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 2:
                    state = SafeParcelReader.readInt(parcel, i);
                    break;
                case 3:
                    // Fields 3 and 4 map to flag and secondFlag in that order, which is also the
                    // constructor's argument order; swapping them would flip the two values.
                    flag = SafeParcelReader.readBoolean(parcel, i);
                    break;
                case 4:
                    secondFlag = SafeParcelReader.readBoolean(parcel, i);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, i);
            }
        }
        // Fails unless the loop ended exactly at the header's end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdt(state, flag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdt[size];
    }
}
