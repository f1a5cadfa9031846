/*
 * Runs a query through its own u_2 instance, made once per client, and turns the pending result
 * into a Task whose value is the result's item list.
 */
package app.wearable;

import android.content.Context;

import api.GoogleApi;
import common.PendingResultUtil;
import query.ItemQueryApi;
import tasks.Task;

public final class WearableApiClient extends com.google.android.gms.wearable.g_2 {

    private final ItemQueryApi innerClient = new com.google.android.gms.wearable.internal.u_2();

    public WearableApiClient(Context context, GoogleApi.Settings settings) {
        super(context, settings);
    }

    @Override
    public final Task p() {
        return PendingResultUtil.toTask(
                innerClient.query(b()),
                result -> ((ItemQueryApi.ItemListResult) result).getItems()
        );
    }
}
