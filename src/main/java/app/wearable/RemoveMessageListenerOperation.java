/*
 * Unregister step for one message listener. The handle key goes to UnregisterOperation, and
 * unregister casts the client to f0_2 and calls m0 with a RemoveListenerCallback wrapping the
 * completion, plus the listener object kept at construction.
 */
package app.wearable;

import android.os.RemoteException;

import apiclient.ApiDefinition;
import listeners.ListenerHandle;
import listeners.UnregisterOperation;
import tasks.TaskCompletion;

final class RemoveMessageListenerOperation extends UnregisterOperation
{
  private final com.google.android.gms.wearable.f_2.a_2 myListener;
  
  RemoveMessageListenerOperation(com.google.android.gms.wearable.f_2.a_2 paramMessageListener, ListenerHandle.Key key)
  {
    super(key);
    myListener = paramMessageListener;
  }
  
  @Override
  protected final void unregister(ApiDefinition.Client client, TaskCompletion completion)
    throws RemoteException
  {
    ((com.google.android.gms.wearable.internal.f0_2)client).m0(new RemoveListenerCallback(completion), myListener);
  }
}
