/*
 * Binder interface that sends a sign-in request along with its callbacks object.
 */
package signin;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zai;

public interface SignInService extends IInterface {
    void sendRequest(zai request, SignInCallbacks callbacks) throws RemoteException;
}
