/*
 * Binder interface of five remote calls. Two return ints for a wrapped handle, name and flag; two
 * return wrapped objects for a handle, name and int; getVersion returns an int. Each may throw
 * RemoteException when the remote call fails.
 */
package service.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface IRemoteSettingsService extends IInterface {
    int checkOperation(IObjectWrapper handle, String name, boolean flag) throws RemoteException;

    int checkPermission(IObjectWrapper handle, String name, boolean flag) throws RemoteException;

    IObjectWrapper getOrCreateService(IObjectWrapper handle, String name, int value) throws RemoteException;

    IObjectWrapper getService(IObjectWrapper handle, String name, int value) throws RemoteException;

    int getVersion() throws RemoteException;
}
