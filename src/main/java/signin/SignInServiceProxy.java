package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zah;

import app.ipc.BaseProxy;
import ipc.ParcelUtils;

public final class SignInServiceProxy extends BaseProxy implements SignInService {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void sendRequest(zah request, SignInCallbacks callbacks) throws RemoteException {
        // The request is written first and the callbacks binder second; reordering these would
        // misalign the remote read.
        Parcel parcel = createRequest();
        ParcelUtils.writeParcelable(parcel, request);
        ParcelUtils.writeStrongInterface(parcel, callbacks);
        // Code 12 selects sendRequest on the remote side.
        transact(12, parcel);
    }
}
