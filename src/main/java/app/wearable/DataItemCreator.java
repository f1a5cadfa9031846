/*
 * Rebuilds a zzfe from an int in field 2, a string in field 3, a byte array in field 4 and a
 * second string in field 5, in that order as constructor arguments.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzfe;

import safeparcel.SafeParcelReader;

public final class DataItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int id = 0;
        String name = null;
        byte[] data = null;
        String source = null;
        while (parcel.dataPosition() < end) {
            int i = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
                case 2:
                    id = SafeParcelReader.readInt(parcel, i);
                    break;
                case 3:
                    name = SafeParcelReader.createString(parcel, i);
                    break;
                case 4:
                    // The byte array is read whole from its length-prefixed field; if field 4 is
                    // absent, data stays null rather than an empty array.
                    data = SafeParcelReader.createByteArray(parcel, i);
                    break;
                case 5:
                    source = SafeParcelReader.createString(parcel, i);
                    break;
                default:
                    // Fields past 5, or any other unknown id, are stepped over by length.
                    SafeParcelReader.skipUnknownField(parcel, i);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzfe(id, name, data, source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzfe[size];
    }
}
