/*
 * Binder receiving side for wearable events. It registers under the IWearableListener descriptor
 * and maps transaction codes 1 to 9 onto WearableListener2 methods, reading the payload with the
 * matching CREATOR for each. The nine known codes return true, and any other code returns false.
 */
package app.wearable;

import android.os.Parcel;

import binderstub.BinderStub;
import binderstub.ParcelReader;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzah;
import com.google.android.gms.wearable.internal.zzaw;
import com.google.android.gms.wearable.internal.zzfe;
import com.google.android.gms.wearable.internal.zzfo;
import com.google.android.gms.wearable.internal.zzi;
import com.google.android.gms.wearable.internal.zzl;

public abstract class WearableListenerStub extends BinderStub implements WearableListener2 {
  public WearableListenerStub() {
    super("com.google.android.gms.wearable.internal.IWearableListener");
  }

  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {

    switch (code) {
      default:
        return false;
      case 9:
        onNotificationReceived((zzi) ParcelReader.readParcelable(data, zzi.CREATOR));
        break;
      case 8:
        onChannelChanged((zzah) ParcelReader.readParcelable(data, zzah.CREATOR));
        break;
      case 7:
        onMessageReceived((zzaw) ParcelReader.readParcelable(data, zzaw.CREATOR));
        break;
      case 6:
        onCapabilityChanged((zzl) ParcelReader.readParcelable(data, zzl.CREATOR));
        break;
      // Code 5 is the only list payload: the parcel holds a typed array of zzfo that
      // createTypedArrayList reads whole, while codes 3 and 4 each read a single zzfo.
      case 5:
        onConnectedNodes(data.createTypedArrayList(zzfo.CREATOR));
        break;
      case 4:
        onPeerDisconnected((zzfo) ParcelReader.readParcelable(data, zzfo.CREATOR));
        break;
      case 3:
        onPeerConnected((zzfo) ParcelReader.readParcelable(data, zzfo.CREATOR));
        break;
      case 2:
        onEventReceived((zzfe) ParcelReader.readParcelable(data, zzfe.CREATOR));
        break;
      case 1:
        onDataChanged((DataHolder) ParcelReader.readParcelable(data, DataHolder.CREATOR));
    }

    return true;
  }
}
