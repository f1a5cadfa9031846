/*
 * Binder-side listener that forwards wearable events to ListenerHandles, one field per kind. Each
 * static factory builds a holder with its filter array and sets one handle: data, node or message,
 * the last optionally with a tag. Data, message, channel and event callbacks are wrapped in their
 * callback object and dispatched through the matching handle when it is set; the other kinds are
 * ignored. releaseAll clears the handles and nulls the fields. After that, data callbacks close
 * the incoming holder and the rest do nothing.
 */
package app.wearable;

import android.content.IntentFilter;

import apiutil.Checks;
import listeners.ListenerHandle;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.internal.zzah;
import com.google.android.gms.wearable.internal.zzaw;
import com.google.android.gms.wearable.internal.zzfe;
import com.google.android.gms.wearable.internal.zzfo;
import com.google.android.gms.wearable.internal.zzi;
import com.google.android.gms.wearable.internal.zzl;

import java.util.List;

public final class WearableListenerHolder extends WearableListenerStub
{
  /**
   * Null for every factory except createTaggedMessageRegistration, which also passes the tag
   * through Checks.checkNotNull.
   */
  private final String tag;
  private final IntentFilter[] filters;
  private ListenerHandle dataListener;
  private ListenerHandle messageListener;
  private ListenerHandle changeListener;
  private ListenerHandle channelListener;
  private ListenerHandle ackListener;
  private ListenerHandle eventListener;
  private ListenerHandle syncListener;
  private ListenerHandle nodeListener;
  
  private WearableListenerHolder(IntentFilter[] paramArrayOfIntentFilter, String paramString)
  {
    // Both the filter array and, in each factory, the handle pass through Checks.checkNotNull
    // before being stored.
    this.filters = (IntentFilter[])Checks.checkNotNull(paramArrayOfIntentFilter);
    this.tag = paramString;
  }
  
  public static WearableListenerHolder createDataRegistration(ListenerHandle paramBaseRegistration, IntentFilter[] paramArrayOfIntentFilter)
  {
    WearableListenerHolder localWearableListenerHolder = new WearableListenerHolder(paramArrayOfIntentFilter, null);
    localWearableListenerHolder.dataListener = ((ListenerHandle)Checks.checkNotNull(paramBaseRegistration));
    return localWearableListenerHolder;
  }
  
  /**
   * Lets releaseAll pass fields that were never set without checking each one first.
   */
  private static void releaseListener(ListenerHandle paramBaseRegistrationManagerListener)
  {
    if (paramBaseRegistrationManagerListener != null) {
      paramBaseRegistrationManagerListener.clear();
    }
  }
  
  public static WearableListenerHolder createNodeRegistration(ListenerHandle paramBaseRegistration, IntentFilter[] paramArrayOfIntentFilter)
  {
    WearableListenerHolder localWearableListenerHolder = new WearableListenerHolder(paramArrayOfIntentFilter, null);
    localWearableListenerHolder.nodeListener = ((ListenerHandle)Checks.checkNotNull(paramBaseRegistration));
    return localWearableListenerHolder;
  }
  
  public static WearableListenerHolder createMessageRegistration(ListenerHandle paramBaseRegistration, IntentFilter[] paramArrayOfIntentFilter)
  {
    WearableListenerHolder localWearableListenerHolder = new WearableListenerHolder(paramArrayOfIntentFilter, null);
    localWearableListenerHolder.messageListener = ((ListenerHandle)Checks.checkNotNull(paramBaseRegistration));
    return localWearableListenerHolder;
  }
  
  public static WearableListenerHolder createTaggedMessageRegistration(ListenerHandle paramBaseRegistration, String paramString, IntentFilter[] paramArrayOfIntentFilter)
  {
    WearableListenerHolder localWearableListenerHolder = new WearableListenerHolder(paramArrayOfIntentFilter, (String)Checks.checkNotNull(paramString));
    localWearableListenerHolder.messageListener = ((ListenerHandle)Checks.checkNotNull(paramBaseRegistration));
    return localWearableListenerHolder;
  }
  
  /**
   * This holder keeps no handle for capability events, so they are ignored.
   */
  @Override
  public final void onCapabilityChanged(zzl paramZzl) {}
  
  @Override
  public final void onChannelChanged(zzah paramZzah)
  {
    // Reading the field once into a local lets the null check and the dispatch use the same
    // handle, even if releaseAll nulls the field in between.
    ListenerHandle baseRegistrationManagerListener = this.channelListener;
    if (baseRegistrationManagerListener != null) {
      baseRegistrationManagerListener.dispatch(new ChannelEventCallback(paramZzah));
    }
  }
  
  @Override
  public final void onEventReceived(zzfe paramZzfe)
  {
    // Event callbacks go to the handle stored by createNodeRegistration.
    ListenerHandle baseRegistrationManagerListener = this.nodeListener;
    if (baseRegistrationManagerListener != null) {
      baseRegistrationManagerListener.dispatch(new EventResultCallback(paramZzfe));
    }
  }
  
  /**
   * Peer-disconnect and connected-node events are likewise ignored.
   */
  @Override
  public final void onPeerDisconnected(zzfo paramZzfo) {}
  
  @Override
  public final void onConnectedNodes(List paramList) {}
  
  @Override
  public final void onDataChanged(DataHolder paramDataHolder)
  {
    // With a handle set, closing is left to DataResultCallback, which closes the holder after
    // dispatch or on failure. With no handle, the holder is closed below so it is not left open.
    ListenerHandle baseRegistrationManagerListener = this.dataListener;
    if (baseRegistrationManagerListener != null)
    {
      baseRegistrationManagerListener.dispatch(new DataResultCallback(paramDataHolder));
      return;
    }
    paramDataHolder.close();
  }
  
  /**
   * Returns the stored array itself, not a copy, so a caller's changes to it affect this holder.
   */
  public final IntentFilter[] getFilters()
  {
    return this.filters;
  }
  
  public final String getTag()
  {
    return this.tag;
  }
  
  /**
   * Each set handle is cleared before its field is nulled, so later callbacks see null and skip
   * dispatch. A second call is harmless because every field it finds is already null.
   */
  public final void releaseAll()
  {
    releaseListener(null);
    ackListener = null;
    releaseListener(null);
    changeListener = null;
    releaseListener(this.dataListener);
    dataListener = null;
    releaseListener(this.nodeListener);
    nodeListener = null;
    releaseListener(null);
    eventListener = null;
    releaseListener(null);
    syncListener = null;
    releaseListener(this.messageListener);
    messageListener = null;
    releaseListener(this.channelListener);
    channelListener = null;
  }
  
  @Override
  public final void onNotificationReceived(zzi paramZzi) {}
  
  @Override
  public final void onPeerConnected(zzfo paramZzfo) {}
  
  @Override
  public final void onMessageReceived(zzaw paramZzaw)
  {
    ListenerHandle baseRegistrationManagerListener = this.messageListener;
    if (baseRegistrationManagerListener != null) {
      baseRegistrationManagerListener.dispatch(new MessageReceivedCallback(paramZzaw));
    }
  }
}
