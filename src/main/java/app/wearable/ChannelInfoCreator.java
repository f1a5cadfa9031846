/*
 * Builds a zzfo from four tagged fields: strings in fields 2 and 3, an int in field 4 and a
 * boolean in field 5, passed to the constructor in that id order.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzfo;

import safeparcel.SafeParcelReader;

public final class ChannelInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String nodeId = null;
        int i = 0;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    // Both strings stay null, the int 0 and the boolean false when their fields
                    // are missing, so a blob with only field 2 still builds a zzfo.
                    nodeId = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    i = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default:
                    // Unknown ids are stepped over by their length.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzfo(str, nodeId, i, flag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzfo[size];
    }
}
