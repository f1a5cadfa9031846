/*
 * Delivers one stored zzah object to a dispatched listener: onDispatch casts the target to a_2.a_3
 * and passes the object to c, and a failed dispatch needs no cleanup.
 */
package app.wearable;

import listeners.ListenerHandle;

import com.google.android.gms.wearable.internal.zzah;

final class ChannelEventCallback
  implements ListenerHandle.Callback
{
  private final zzah channelEvent;
  
  ChannelEventCallback(zzah paramZzah)
  {
    this.channelEvent = paramZzah;
  }
  
  @Override
  public final void onDispatch(Object paramObject)
  {
    ((com.google.android.gms.wearable.a_2.a_3)paramObject).c(this.channelEvent);
  }
  
  @Override
  public final void onDispatchFailed() {}
}
