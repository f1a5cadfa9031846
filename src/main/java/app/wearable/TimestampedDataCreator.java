/*
 * Decodes a zzfs from a string in field 2, a string in field 3 and a long in field 4, handing them
 * to the constructor in that field order.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzfs;

import safeparcel.SafeParcelReader;

public final class TimestampedDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String key = null;
        long timestamp = 0;
        String capability = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    key = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    capability = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    // The long is declared before the second string but passed after it, so the
                    // constructor order follows the field ids, not the declarations.
                    timestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by length.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzfs(key, capability, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzfs[size];
    }
}
