/*
 * Reads a zzdi out of a safe-parcel blob: an int from field 2 and, from field 3, a list of zzah.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzah;
import com.google.android.gms.wearable.internal.zzdi;

import java.util.ArrayList;

import safeparcel.SafeParcelReader;

public final class CapabilityListCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        ArrayList capabilities = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    state = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // Each element goes through zzah.CREATOR, and the field's length prefix bounds
                    // the whole list; without field 3 the list is null.
                    capabilities = SafeParcelReader.createTypedList(parcel, header, zzah.CREATOR);
                    break;
                default:
                    // Skipping by length keeps the loop in step when a blob carries fields this
                    // reader does not know.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzdi(state, capabilities);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzdi[size];
    }
}
