/*
 * Decodes a zzfq holding the int from field 2 and a nested zzay from field 3; ids other than those
 * two are skipped.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzay;
import com.google.android.gms.wearable.internal.zzfq;

import safeparcel.SafeParcelReader;

public final class ChannelEventCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int state = 0;
        zzay channel = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    state = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // zzay.CREATOR reads the nested object inside field 3's bounds; if the field
                    // never appears, the zzfq gets a null channel.
                    channel = (zzay) SafeParcelReader.createParcelable(parcel, header, zzay.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // A parcel that ends short of or past the header's end position makes this throw.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzfq(state, channel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzfq[size];
    }
}
