/*
 * Unregister step for one data listener. The handle key goes to UnregisterOperation, and
 * unregister casts the client to f0_2 and calls k0 with a RemoveListenerCallback wrapping the
 * completion, plus the listener object kept at construction.
 */
package app.wearable;

import android.os.RemoteException;

import apiclient.ApiDefinition;
import listeners.ListenerHandle;
import listeners.UnregisterOperation;
import tasks.TaskCompletion;

final class RemoveDataListenerOperation extends UnregisterOperation
{
  private final com.google.android.gms.wearable.d_2.a_2 listenerKey;
  
  RemoveDataListenerOperation(com.google.android.gms.wearable.d_2.a_2 paramDataListener, ListenerHandle.Key key)
  {
    super(key);
    this.listenerKey = paramDataListener;
  }
  
  @Override
  protected final void unregister(ApiDefinition.Client client, TaskCompletion completion)
    throws RemoteException
  {
    ((com.google.android.gms.wearable.internal.f0_2)client).k0(new RemoveListenerCallback(completion), this.listenerKey);
  }
}
