package flags;

import android.os.IBinder;

import ipc.BaseProxy;

public final class FlagProviderProxy extends BaseProxy implements IFlagProvider {

    /**
     * The descriptor string must match the service side, or binder calls are rejected.
     */
    FlagProviderProxy(IBinder binder) {
        super(binder, "com.google.android.gms.flags.IFlagProvider");
    }

}
