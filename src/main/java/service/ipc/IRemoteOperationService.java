package service.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import remote.RemoteHandle;

/**
 * Remote binder interface returning handles; calls can fail with RemoteException across processes.
 */
public interface IRemoteOperationService extends IInterface {
    RemoteHandle getRemoteService(RemoteHandle handle, String name, int value, RemoteHandle extra) throws RemoteException;

    RemoteHandle getServiceInfo(RemoteHandle handle, String name, int value, RemoteHandle extra) throws RemoteException;
}
