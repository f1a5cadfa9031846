/*
 * Client-side proxy that wraps an IBinder with the service descriptor and sends each request as
 * binder transaction 12 through BaseProxy.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zai;

import app.ipc.BaseProxy;
import com.google.android.gms.internal.base.zad;

public final class SignInServiceProxy extends BaseProxy implements SignInService {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void sendRequest(zai request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = createRequest();
        // The request is written before the callbacks; swapping them changes what the receiver
        // reads.
        zad.zaa(parcel, request);
        zad.zaa(parcel, callbacks);
        transact(12, parcel);
    }
}
