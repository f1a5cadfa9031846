/*
 * Outgoing calls to the wearable service. Each call takes a WearableCallbacks object, the
 * interface that WearableCallbackStub2 decodes results into, and each method may throw
 * RemoteException as a binder call.
 */
package app.wearable;

import android.net.Uri;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.internal.zzd;
import com.google.android.gms.wearable.internal.zzfw;

public abstract interface WearableService2
  extends IInterface
{
  public abstract void addListener(WearableCallbacks paramWearableCallbacks, ListenerCallbacks paramListener, String paramString)
    throws RemoteException;
  
  public abstract void getConnectedNodes(WearableCallbacks callbacks, zzd paramZzd)
    throws RemoteException;
  
  public abstract void getLocalNode(WearableCallbacks callbacks)
    throws RemoteException;
  
  public abstract void openChannel(WearableCallbacks callbacks, zzfw paramZzfw)
    throws RemoteException;
  
  public abstract void openFileDescriptor(WearableCallbacks callbacks, Uri paramUri, int paramInt)
    throws RemoteException;
  
  public abstract void putData(WearableCallbacks callbacks, PutDataRequest paramPutDataRequest)
    throws RemoteException;
  
  /**
   * Takes the same node id, path and byte payload that MessageClient2.r passes on.
   */
  public abstract void sendMessage(WearableCallbacks callbacks, String nodeId, String path, byte[] paramArrayOfByte)
    throws RemoteException;
}
