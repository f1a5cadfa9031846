/*
 * Hands a DataHolder to a listener, cast to c_2.b_2, as a DataEventList and owns that holder. The
 * holder is closed after the listener call even if the call throws, and it is also closed when
 * dispatch fails.
 */
package app.wearable;

import listeners.ListenerHandle;
import wearmodel.DataEventList;

import com.google.android.gms.common.data.DataHolder;

final class DataResultCallback implements ListenerHandle.Callback
{
  private final DataHolder holder;
  
  DataResultCallback(DataHolder paramDataHolder)
  {
    this.holder = paramDataHolder;
  }
  
  @Override
  public final void onDispatch(Object paramObject)
  {
    com.google.android.gms.wearable.c_2.b_2 dataListener = (com.google.android.gms.wearable.c_2.b_2)paramObject;
    try
    {
      dataListener.g(new DataEventList(this.holder));
      return;
    }
    finally
    {
      holder.close();
    }
  }
  
  @Override
  public final void onDispatchFailed()
  {
    holder.close();
  }
}
