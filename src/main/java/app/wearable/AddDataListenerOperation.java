/*
 * Builds the register step for one data listener. The constructor keeps the listener object, its
 * intent filters and its ListenerHandle. register casts the client to f0_2 and calls l0 with four
 * arguments in this order: an AddListenerCallback wrapping the task completion, the listener, the
 * handle and the filters.
 */
package app.wearable;

import android.content.IntentFilter;
import android.os.RemoteException;

import apiclient.ApiDefinition;
import listeners.ListenerHandle;
import listeners.RegisterOperation;
import tasks.TaskCompletion;

final class AddDataListenerOperation extends RegisterOperation
{
  private final com.google.android.gms.wearable.d_2.a_2 listenerKey;
  private final IntentFilter[] filters;
  private final ListenerHandle listener;
  
  AddDataListenerOperation(com.google.android.gms.wearable.d_2.a_2 paramDataListener, IntentFilter[] paramArrayOfIntentFilter, ListenerHandle paramBaseRegistrationManagerListener)
  {
    // The same handle goes to RegisterOperation and is also kept here for the l0 call.
    super(paramBaseRegistrationManagerListener);
    this.listenerKey = paramDataListener;
    this.filters = paramArrayOfIntentFilter;
    this.listener = paramBaseRegistrationManagerListener;
  }
  
  @Override
  protected final void register(ApiDefinition.Client client, TaskCompletion completion)
    throws RemoteException
  {
    ((com.google.android.gms.wearable.internal.f0_2)client).l0(new AddListenerCallback(completion), this.listenerKey, this.listener, this.filters);
  }
}
