/*
 * Registers a listener with a name and intent filters by casting the client to f0_2 and calling
 * j0; parentHolder goes to the superclass, while resultHolder goes into that call.
 */
package app.wearable;

import android.content.IntentFilter;
import android.os.RemoteException;

import api.Api;
import apiinternal.ListenerHolder;
import apiinternal.RegisterListenerMethod;
import tasks.TaskCompletionSource;

final class ListenerFilterRequest extends RegisterListenerMethod {
    private final com.google.android.gms.wearable.b_2.a_2 listener;
    private final String name;
    private final IntentFilter[] filters;
    private final ListenerHolder resultHolder;

    ListenerFilterRequest(
            com.google.android.gms.wearable.b_2.a_2 listener,
            String name,
            IntentFilter[] filters,
            ListenerHolder parentHolder,
            ListenerHolder resultHolder
    ) {
        super(parentHolder);
        this.listener = listener;
        this.filters = filters;
        this.name = name;
        this.resultHolder = resultHolder;
    }

    /**
     * The cast throws ClassCastException for any client that is not an f0_2; resultProvider
     * reaches j0 only wrapped in a TaskCompletionCallbacks.
     */
    @Override
    protected final void registerListener(Api.AnyClient client, TaskCompletionSource resultProvider) throws RemoteException {
        ((com.google.android.gms.wearable.internal.f0_2) client).j0(
                new TaskCompletionCallbacks(resultProvider), listener, this.resultHolder, name, filters
        );
    }
}
