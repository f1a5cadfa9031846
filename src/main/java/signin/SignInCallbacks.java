/*
 * Callback contract for sign-in results delivered over binder; SignInCallbacksStub decodes each
 * incoming transaction into one of these methods.
 */
package signin;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zab;
import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onStatusResult(Status status);

    void onAccountResult(Status status, GoogleSignInAccount account);

    void onResolutionResult(ConnectionResult result, zab response);

    void onStatusResponse(Status status);

    void onAuthResponse(zak response);
}
