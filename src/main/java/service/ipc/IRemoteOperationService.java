/*
 * Binder interface with two calls, each taking two wrapped objects, a name and an int and
 * returning a wrapped object; either may throw RemoteException.
 */
package service.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface IRemoteOperationService extends IInterface {
    IObjectWrapper getRemoteService(IObjectWrapper handle, String name, int value, IObjectWrapper extra) throws RemoteException;

    IObjectWrapper getServiceInfo(IObjectWrapper handle, String name, int value, IObjectWrapper extra) throws RemoteException;
}
