/*
 * Message-side wearable client. It registers message listeners that match the MESSAGE_RECEIVED
 * action on wear: URIs of any authority and unregisters them by handle key. It also sends byte
 * payloads through its own s_2 instance and returns the results as tasks. Each registration pairs
 * an add operation and a remove operation built on one handle tagged "MessageListener".
 */
package app.wearable;

import android.content.Context;
import android.content.IntentFilter;

import apiclient.ApiFacade;
import apiutil.ResultTasks;
import listeners.ListenerHandle;
import listeners.ListenerHandles;
import tasks.TaskHandle;

import com.google.android.gms.wearable.e_2;
import com.google.android.gms.wearable.internal.s_2;

public final class MessageClient2
  extends com.google.android.gms.wearable.f_2
{
  private final e_2 client = new s_2();
  
  public MessageClient2(Context paramContext, ApiFacade.Settings settings)
  {
    super(paramContext, settings);
  }
  
  private final TaskHandle addMessageListener(com.google.android.gms.wearable.f_2.a_2 paramMessageListener, IntentFilter[] paramArrayOfIntentFilter)
  {
    ListenerHandle goodListener = ListenerHandles.create(paramMessageListener, j(), "MessageListener");
    AddMessageListenerOperation addMessageListenerOperation = new AddMessageListenerOperation(paramMessageListener, paramArrayOfIntentFilter, goodListener);
    return g(addMessageListenerOperation, new RemoveMessageListenerOperation(paramMessageListener, goodListener.getKey()));
  }
  
  @Override
  public final TaskHandle p(com.google.android.gms.wearable.f_2.a_2 paramMessageListener)
  {
    return addMessageListener(paramMessageListener, new IntentFilter[] { WearIntentFilters.createWearFilter("com.google.android.gms.wearable.MESSAGE_RECEIVED") });
  }
  
  /**
   * Builds a fresh handle for the listener and tag only to obtain its key for h.
   */
  @Override
  public final TaskHandle q(com.google.android.gms.wearable.f_2.a_2 paramMessageListener)
  {
    return h(ListenerHandles.create(paramMessageListener, j(), "MessageListener").getKey());
  }
  
  /**
   * The task's value comes from I() on the e_2.b_2 result, which StatusResult implements by
   * returning its stored int.
   */
  @Override
  public final TaskHandle r(String nodeId, String path, byte[] paramArrayOfByte)
  {
    return ResultTasks.toTask(this.client.a(b(), nodeId, path, paramArrayOfByte), result -> ((e_2.b_2) result).I());
  }
}
