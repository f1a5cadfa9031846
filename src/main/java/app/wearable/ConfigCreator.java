/*
 * Rebuilds a zzi from a parcel in the safe-parcel field format. It reads fields up to the end
 * position given by the object header, keeps field 2 and field 3 as bytes and field 4 as a string,
 * and passes all three to the zzi constructor.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.wearable.internal.zzi;

public final class ConfigCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel paramParcel)
  {
    // i is the end offset of this object, so the loop stops there and not at the end of the
    // parcel.
    int i = SafeParcelReader.validateObjectHeader(paramParcel);
    // Absent fields keep these defaults: a parcel holding only field 4 yields bytes 0 and 0 plus
    // that string.
    byte firstByte = 0;
    byte secondByte = 0;
    String text = null;
    // Read fields by id until the end of the object; unknown ids are skipped.
    for (;;)
    {
      if (paramParcel.dataPosition() < i)
      {
        int j = SafeParcelReader.readHeader(paramParcel);
        int k = SafeParcelReader.getFieldId(j);
        if (k == 2)
        {
          firstByte = SafeParcelReader.readByte(paramParcel, j);
        }
        else if (k == 3)
        {
          secondByte = SafeParcelReader.readByte(paramParcel, j);
        }
        else if (k == 4)
        {
          text = SafeParcelReader.createString(paramParcel, j);
        }
        else
        {
          SafeParcelReader.skipUnknownField(paramParcel, j);
        }
      }
      else
      {
        SafeParcelReader.ensureAtEnd(paramParcel, i);
        return new zzi(firstByte, secondByte, text);
      }
    }
  }
  
  @Override
  public final Object[] newArray(int paramInt)
  {
    return new zzi[paramInt];
  }
}
