/*
 * Data-side wearable client. It registers data listeners that match the DATA_CHANGED action on
 * wear: URIs of any authority and unregisters them by handle key. It also turns results from its
 * own h_2 instance into tasks. Each registration pairs an add operation and a remove operation
 * built on one ListenerHandle, so both refer to the same registration key.
 */
package app.wearable;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import apiclient.ApiFacade;
import apiutil.ResultTasks;
import listeners.ListenerHandle;
import listeners.ListenerHandles;
import tasks.TaskHandle;

import com.google.android.gms.wearable.PutDataRequest;

public final class DataClient2 extends com.google.android.gms.wearable.d_2 {
    private final com.google.android.gms.wearable.c_2 client = new com.google.android.gms.wearable.internal.h_2();

    public DataClient2(Context paramContext, ApiFacade.Settings settings) {
        super(paramContext, settings);
    }

    /**
     * The handle is tagged "DataListener". The remove operation gets that handle's key, which ties
     * unregistration to this registration, and g receives both operations together.
     */
    private final TaskHandle addDataListener(com.google.android.gms.wearable.d_2.a_2 paramDataListener, IntentFilter[] paramArrayOfIntentFilter) {
        AddDataListenerOperation addDataListenerOperation;
        ListenerHandle handle = ListenerHandles.create(paramDataListener, j(), "DataListener");
        addDataListenerOperation = new AddDataListenerOperation(paramDataListener, paramArrayOfIntentFilter, handle);
        RemoveDataListenerOperation removeDataListenerOperation = new RemoveDataListenerOperation(paramDataListener, handle.getKey());
        return g(addDataListenerOperation, removeDataListenerOperation);
    }

    @Override
    public final TaskHandle p(com.google.android.gms.wearable.d_2.a_2 paramDataListener) {
        return addDataListener(paramDataListener, new IntentFilter[]{WearIntentFilters.createWearFilter("com.google.android.gms.wearable.DATA_CHANGED")});
    }

    @Override
    public final TaskHandle q(Uri paramUri) {
        return ResultTasks.toTask(this.client.b(b(), paramUri), result -> ((com.google.android.gms.wearable.c_2.c_3) result).y());
    }

    @Override
    public final TaskHandle r(PutDataRequest paramPutDataRequest) {
        return ResultTasks.toTask(this.client.a(b(), paramPutDataRequest), result -> ((com.google.android.gms.wearable.c_2.a_2) result).E());
    }

    /**
     * A new handle is built for the same listener and tag only to take its key; no add or remove
     * operation is created here.
     */
    @Override
    public final TaskHandle s(com.google.android.gms.wearable.d_2.a_2 paramDataListener) {
        return h(ListenerHandles.create(paramDataListener, j(), "DataListener").getKey());
    }
}
