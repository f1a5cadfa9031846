package service.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import remote.RemoteHandle;

/**
 * Remote binder interface; every call can throw RemoteException when the other process fails or
 * dies.
 */
public interface IRemoteSettingsService extends IInterface {
    int checkOperation(RemoteHandle handle, String name, boolean flag) throws RemoteException;

    int checkPermission(RemoteHandle handle, String name, boolean flag) throws RemoteException;

    RemoteHandle getOrCreateService(RemoteHandle handle, String name, int value) throws RemoteException;

    RemoteHandle getService(RemoteHandle handle, String name, int value) throws RemoteException;

    /**
     * Reports the version of the remote side, so callers can check what it supports.
     */
    int getVersion() throws RemoteException;
}
