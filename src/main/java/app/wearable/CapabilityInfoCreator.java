/*
 * Builds a zzah from a string in field 2 and a list of zzfo in field 3, reading tagged fields up
 * to the end the object header reports and failing if it stops elsewhere.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzah;
import com.google.android.gms.wearable.internal.zzfo;

import java.util.ArrayList;

import safeparcel.SafeParcelReader;

public final class CapabilityInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        ArrayList nodes = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    // The list is decoded one element at a time through zzfo.CREATOR; when field 3
                    // is absent the list stays null rather than empty.
                    nodes = SafeParcelReader.createTypedList(parcel, header, zzfo.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzah(str, nodes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzah[size];
    }
}
