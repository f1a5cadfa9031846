/*
 * Receiving side of the callback interface. The descriptor is handed to BaseStub, and
 * handleTransaction maps each transaction code to one SignInCallbacks method. It reads that
 * method's arguments from the incoming parcel with zad.zaa and each type's CREATOR.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zab;
import com.google.android.gms.signin.internal.zak;

import app.ipc.BaseStub;
import com.google.android.gms.internal.base.zad;

public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    /**
     * Codes 3, 4, 6, 7 and 8 are handled. Arguments are read in declaration order, so for code 7
     * the Status comes before the account. Any other code returns false and leaves the reply
     * untouched.
     */
    @Override
    protected boolean handleTransaction(int txCode, Parcel from, Parcel to, int flags) {
        switch (txCode) {
            case 3:
                this.onResolutionResult(zad.zaa(from, ConnectionResult.CREATOR), zad.zaa(from, zab.CREATOR));
                break;
            case 4:
                this.onStatusResponse(zad.zaa(from, Status.CREATOR));
                break;
            case 6:
                this.onStatusResult(zad.zaa(from, Status.CREATOR));
                break;
            case 7:
                this.onAccountResult(zad.zaa(from, Status.CREATOR), zad.zaa(from, GoogleSignInAccount.CREATOR));
                break;
            case 8:
                this.onAuthResponse(zad.zaa(from, zak.CREATOR));
                break;
            default:
                return false;
        }
        // A handled call writes the no-exception header into the reply before returning true.
        to.writeNoException();
        return true;
    }
}
