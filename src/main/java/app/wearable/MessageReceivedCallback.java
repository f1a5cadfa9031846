/*
 * Delivers one stored zzaw object to a dispatched listener, with the call reversed: the object's e
 * method receives the listener cast to b_2.a_2. A failed dispatch does nothing.
 */
package app.wearable;

import listeners.ListenerHandle;

import com.google.android.gms.wearable.internal.zzaw;

final class MessageReceivedCallback
  implements ListenerHandle.Callback
{
  private final zzaw messageEvent;
  
  MessageReceivedCallback(zzaw paramZzaw)
  {
    messageEvent = paramZzaw;
  }
  
  @Override
  public final void onDispatch(Object paramObject)
  {
    com.google.android.gms.wearable.b_2.a_2 messageListener = (com.google.android.gms.wearable.b_2.a_2)paramObject;
    this.messageEvent.e(messageListener);
  }
  
  @Override
  public final void onDispatchFailed() {}
}
