/*
 * Delivers one stored zzfe object to a dispatched listener by casting the target to e_2.a_2 and
 * calling f; a failed dispatch needs no cleanup.
 */
package app.wearable;

import listeners.ListenerHandle;

import com.google.android.gms.wearable.e_2;
import com.google.android.gms.wearable.internal.zzfe;

final class EventResultCallback
  implements ListenerHandle.Callback
{
  private final zzfe event;
  
  EventResultCallback(zzfe paramZzfe)
  {
    this.event = paramZzfe;
  }
  
  @Override
  public final void onDispatch(Object paramObject)
  {
    ((e_2.a_2)paramObject).f(this.event);
  }
  
  @Override
  public final void onDispatchFailed() {}
}
