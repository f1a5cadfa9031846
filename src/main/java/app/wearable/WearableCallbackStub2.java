/*
 * Binder receiving side for wearable call results. It registers under the IWearableCallbacks
 * descriptor and turns each incoming transaction code into one call on a WearableCallbacks
 * handler, which a subclass supplies. Each known code reads a single parcelable from the data
 * parcel with the matching CREATOR and passes it to exactly one handler. After a handled code, the
 * reply gets the no-exception marker and true is returned.
 */
package app.wearable;

import android.os.Parcel;

import binderstub.BinderStub;
import binderstub.ParcelReader;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzbn;
import com.google.android.gms.wearable.internal.zzbp;
import com.google.android.gms.wearable.internal.zzbt;
import com.google.android.gms.wearable.internal.zzdg;
import com.google.android.gms.wearable.internal.zzdi;
import com.google.android.gms.wearable.internal.zzdk;
import com.google.android.gms.wearable.internal.zzdm;
import com.google.android.gms.wearable.internal.zzdo;
import com.google.android.gms.wearable.internal.zzdr;
import com.google.android.gms.wearable.internal.zzdt;
import com.google.android.gms.wearable.internal.zzdv;
import com.google.android.gms.wearable.internal.zzdw;
import com.google.android.gms.wearable.internal.zzdy;
import com.google.android.gms.wearable.internal.zzea;
import com.google.android.gms.wearable.internal.zzec;
import com.google.android.gms.wearable.internal.zzee;
import com.google.android.gms.wearable.internal.zzeg;
import com.google.android.gms.wearable.internal.zzf;
import com.google.android.gms.wearable.internal.zzfq;
import com.google.android.gms.wearable.internal.zzfu;
import com.google.android.gms.wearable.internal.zzfy;
import com.google.android.gms.wearable.internal.zzga;
import com.google.android.gms.wearable.internal.zzge;

public abstract class WearableCallbackStub2 extends BinderStub implements WearableCallbacks {
  /**
   * Passes the interface descriptor to BinderStub. The class stays abstract because every handler
   * it calls comes from WearableCallbacks and is left to subclasses.
   */
  public WearableCallbackStub2() {
    super("com.google.android.gms.wearable.internal.IWearableCallbacks");
  }

  /**
   * Only data and reply are used; code alone picks the handler, and flags play no part. The cases
   * run from 30 down to 2, but a switch does not depend on that order.
   */
  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      // Codes without a case, such as 0, 1, 21, 24, 25 or anything above 30, return false here
      // before the reply is written.
      default:
        return false;
      case 30:
        onSubscribeResult((zzdt) ParcelReader.readParcelable(data, zzdt.CREATOR));
        break;
      case 29:
        onDeleteResult((zzdv) ParcelReader.readParcelable(data, zzdv.CREATOR));
        break;
      case 28:
        onMessageListResult((zzdr) ParcelReader.readParcelable(data, zzdr.CREATOR));
        break;
      case 27:
        onChannelInfoResult((zzfy) ParcelReader.readParcelable(data, zzfy.CREATOR));
        break;
      case 26:
        onInfoResult((zzf) ParcelReader.readParcelable(data, zzf.CREATOR));
        break;
      case 23:
        onNotificationResult((zzdi) ParcelReader.readParcelable(data, zzdi.CREATOR));
        break;
      case 22:
        onPeerResult((zzdk) ParcelReader.readParcelable(data, zzdk.CREATOR));
        break;
      case 20:
        onRemoveResult((zzbp) ParcelReader.readParcelable(data, zzbp.CREATOR));
        break;
      case 19:
        onAckResult((zzbn) ParcelReader.readParcelable(data, zzbn.CREATOR));
        break;
      case 18:
        onCapabilityListResult((zzdo) ParcelReader.readParcelable(data, zzdo.CREATOR));
        break;
      case 17:
        onCapabilityResult((zzdm) ParcelReader.readParcelable(data, zzdm.CREATOR));
        break;
      case 16:
        onSendMessageResult((zzbt) ParcelReader.readParcelable(data, zzbt.CREATOR));
        break;
      // Codes 15 and 16 both carry a zzbt but reach different handlers, so the code, not the
      // payload type, decides the route.
      case 15:
        onPutDataResult((zzbt) ParcelReader.readParcelable(data, zzbt.CREATOR));
        break;
      case 14:
        onEventResult((zzfq) ParcelReader.readParcelable(data, zzfq.CREATOR));
        break;
      case 13:
        onNodeListResult((zzdy) ParcelReader.readParcelable(data, zzdy.CREATOR));
        break;
      case 12:
        onDataItemsResult((zzge) ParcelReader.readParcelable(data, zzge.CREATOR));
        break;
      // Code 11 carries a plain Status rather than a wearable result object, and code 5 is the one
      // case that reads a DataHolder.
      case 11:
        onStatus((Status) ParcelReader.readParcelable(data, Status.CREATOR));
        break;
      case 10:
        onChannelOpenResult((zzea) ParcelReader.readParcelable(data, zzea.CREATOR));
        break;
      case 9:
        onSyncResult((zzeg) ParcelReader.readParcelable(data, zzeg.CREATOR));
        break;
      case 8:
        onFdResult((zzee) ParcelReader.readParcelable(data, zzee.CREATOR));
        break;
      case 7:
        onMessageResult((zzga) ParcelReader.readParcelable(data, zzga.CREATOR));
        break;
      case 6:
        onDataItemListResult((zzdg) ParcelReader.readParcelable(data, zzdg.CREATOR));
        break;
      case 5:
        onDataHolder((DataHolder) ParcelReader.readParcelable(data, DataHolder.CREATOR));
        break;
      case 4:
        onChannelResult((zzec) ParcelReader.readParcelable(data, zzec.CREATOR));
        break;
      case 3:
        onNodeResult((zzfu) ParcelReader.readParcelable(data, zzfu.CREATOR));
        break;
      case 2:
        onDataItemResult((zzdw) ParcelReader.readParcelable(data, zzdw.CREATOR));
        break;
    }
    // Reached only after a handled case, because the default case has already returned.
    // Parcel.writeNoException tells the calling side that the call finished without an exception.
    reply.writeNoException();
    return true;
  }
}
