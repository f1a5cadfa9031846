/*
 * Binder interface for incoming wearable events, with one method per event kind.
 * WearableListenerStub turns transaction codes into these calls, and WearableListenerHolder
 * implements them, forwarding some kinds and ignoring others.
 */
package app.wearable;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzah;
import com.google.android.gms.wearable.internal.zzaw;
import com.google.android.gms.wearable.internal.zzfe;
import com.google.android.gms.wearable.internal.zzfo;
import com.google.android.gms.wearable.internal.zzi;
import com.google.android.gms.wearable.internal.zzl;

import java.util.List;

public interface WearableListener2
  extends IInterface
{
  public abstract void onCapabilityChanged(zzl paramZzl);
  
  public abstract void onChannelChanged(zzah paramZzah);
  
  public abstract void onEventReceived(zzfe paramZzfe);
  
  public abstract void onPeerDisconnected(zzfo paramZzfo);
  
  public abstract void onPeerConnected(zzfo paramZzfo);
  
  public abstract void onNotificationReceived(zzi paramZzi);
  
  public abstract void onMessageReceived(zzaw paramZzaw);
  
  public abstract void onDataChanged(DataHolder paramDataHolder);
  
  /**
   * Receives a whole list, which the stub reads for code 5, unlike the single-object methods
   * above.
   */
  public abstract void onConnectedNodes(List paramList);
}
