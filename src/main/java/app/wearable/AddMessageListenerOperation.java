/*
 * Builds the register step for one message listener. It keeps the listener object, its intent
 * filters and its ListenerHandle. register casts the client to f0_2 and calls n0 with four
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

final class AddMessageListenerOperation extends RegisterOperation
{
  private final com.google.android.gms.wearable.f_2.a_2 myListener;
  private final IntentFilter[] intentFilters;
  private final ListenerHandle commonListener;
  
  AddMessageListenerOperation(com.google.android.gms.wearable.f_2.a_2 paramMessageListener, IntentFilter[] paramArrayOfIntentFilter, ListenerHandle paramBaseRegistrationManagerListener)
  {
    // The handle goes to RegisterOperation and is also kept here, because n0 needs it alongside
    // the listener.
    super(paramBaseRegistrationManagerListener);
    this.myListener = paramMessageListener;
    this.intentFilters = paramArrayOfIntentFilter;
    this.commonListener = paramBaseRegistrationManagerListener;
  }
  
  @Override
  protected final void register(ApiDefinition.Client client, TaskCompletion completion)
    throws RemoteException
  {
    ((com.google.android.gms.wearable.internal.f0_2)client).n0(new AddListenerCallback(completion), this.myListener, this.commonListener, this.intentFilters);
  }
}
