/*
 * Turns a safe-parcel blob into a zzdk made of the int in field 2 and a nested zzah in field 3,
 * skipping any other field ids it meets.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzah;
import com.google.android.gms.wearable.internal.zzdk;

import safeparcel.SafeParcelReader;

public final class CapabilityEventCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        zzah capabilityInfo = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    state = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // The nested object is read through zzah.CREATOR within its own
                    // length-prefixed field, so the outer loop resumes right after it; a blob
                    // without field 3 yields a null zzah.
                    capabilityInfo = (zzah) SafeParcelReader.createParcelable(parcel, header, zzah.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdk(state, capabilityInfo);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdk[size];
    }
}
