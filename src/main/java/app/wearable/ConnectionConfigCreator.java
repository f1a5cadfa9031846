/*
 * Decodes a zzl from a safe-parcel blob with twelve known fields: an int in field 2, strings in
 * fields 3 to 8 and 13, and bytes in fields 9 to 12. Each value starts at its default and is
 * replaced only if its field shows up, so a blob without field 13 still yields a zzl with a null
 * last string.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.internal.zzl;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConnectionConfigCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String str7 = null;
        int state = 0;
        // The four byte fields default to 0, the same as a zero byte read from the blob, so a
        // reader cannot tell an absent field from a written 0.
        byte firstFlag = 0;
        byte secondFlag = 0;
        byte thirdFlag = 0;
        byte fourthFlag = 0;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    state = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    str2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    str3 = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    str4 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    str5 = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    str6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 9:
                    firstFlag = SafeParcelReader.readByte(parcel, header);
                    break;
                case 10:
                    secondFlag = SafeParcelReader.readByte(parcel, header);
                    break;
                case 11:
                    thirdFlag = SafeParcelReader.readByte(parcel, header);
                    break;
                case 12:
                    fourthFlag = SafeParcelReader.readByte(parcel, header);
                    break;
                case 13:
                    // Field 13 is read into str7, which the constructor takes last, after the four
                    // bytes, matching its id rather than the string group.
                    str7 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Skipping unknown ids by their length lets a blob with fields beyond 13 still
                    // parse.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzl(state, str, str2, str3, str4, str5, str6, firstFlag, secondFlag, thirdFlag, fourthFlag, str7);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzl[size];
    }
}
