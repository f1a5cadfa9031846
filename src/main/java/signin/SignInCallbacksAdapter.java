/*
 * Gives empty final bodies for four callbacks, so subclasses implement only onAuthResponse and
 * cannot override the rest. Transactions 3, 4, 6 and 7 are therefore accepted and ignored.
 */
package signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zab;

public abstract class SignInCallbacksAdapter extends SignInCallbacksStub {
    @Override
    public final void onStatusResult(Status status) {
    }

    @Override
    public final void onAccountResult(Status status, GoogleSignInAccount account) {
    }

    @Override
    public final void onResolutionResult(ConnectionResult result, zab response) {
    }

    @Override
    public final void onStatusResponse(Status status) {
    }
}
