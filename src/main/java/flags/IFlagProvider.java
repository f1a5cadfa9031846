/*
 * Declares the remote flag lookup: one init call taking an ObjectWrapper, and four typed getters
 * that each take a key, a default value and a source code. Every method may throw RemoteException
 * across the Binder boundary. FlagProviderProxy implements it.
 */
package flags;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

public interface IFlagProvider extends IInterface {


    boolean getBooleanFlagValue(String key, boolean defaultValue, int source) throws RemoteException;

    int getIntFlagValue(String key, int defaultValue, int source) throws RemoteException;

    long getLongFlagValue(String key, long defaultValue, int source) throws RemoteException;

    String getStringFlagValue(String key, String defaultValue, int source) throws RemoteException;

    void init(ObjectWrapper objectWrapper) throws RemoteException;

}
