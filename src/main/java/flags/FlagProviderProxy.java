/*
 * Client-side Binder proxy that implements IFlagProvider by packing each call into a Parcel and
 * sending it through BaseProxy. Each method builds the request with createRequest, writes its
 * arguments in a fixed order and sends them under a numeric code. The remote side must read the
 * arguments in that same order. init uses transact and reads no reply; each getter gets a reply
 * parcel, reads one value from it and recycles it.
 */
package flags;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

import app.ipc.BaseProxy;

public final class FlagProviderProxy extends BaseProxy implements IFlagProvider {

    /**
     * Package-private, so instances can only be made from inside the flags package.
     */
    FlagProviderProxy(IBinder binder) {
        // The descriptor string names the interface to the remote side.
        super(binder, "com.google.android.gms.flags.IFlagProvider");
    }

    // Codes 1 to 5 select init and the four getters on the remote side; each getter writes the key,
    // the default and the source in that order, and reads the value from the reply.
    @Override
    public void init(ObjectWrapper objectWrapper) throws RemoteException {
        Parcel parcel = createRequest();
        // A null wrapper is sent as a null binder instead of causing a NullPointerException.
        parcel.writeStrongBinder(objectWrapper == null ? null : objectWrapper.asBinder());
        transact(1, parcel);
    }

    @Override
    public boolean getBooleanFlagValue(String key, boolean defaultValue, int source) throws RemoteException {
        Parcel parcel = createRequest();
        parcel.writeString(key);
        // Booleans travel as ints, true as 1 and false as 0. The reply is read back as true for
        // any nonzero value.
        parcel.writeInt(defaultValue ? 1 : 0);
        parcel.writeInt(source);
        Parcel reply = transactForReply(2, parcel);
        boolean value = reply.readInt() != 0;
        // The value is read before recycling, because the recycled parcel goes back to Parcel's
        // pool and must not be read afterwards.
        reply.recycle();
        return value;
    }

    @Override
    public int getIntFlagValue(String key, int defaultValue, int source) throws RemoteException {
        Parcel parcel = createRequest();
        parcel.writeString(key);
        parcel.writeInt(defaultValue);
        parcel.writeInt(source);
        Parcel reply = transactForReply(3, parcel);
        int value = reply.readInt();
        reply.recycle();
        return value;
    }

    @Override
    public long getLongFlagValue(String key, long defaultValue, int source) throws RemoteException {
        Parcel parcel = createRequest();
        parcel.writeString(key);
        // The default is written with writeLong and the reply read with readLong. Both sides must
        // use the 8-byte long layout here, unlike the int-based getters.
        parcel.writeLong(defaultValue);
        parcel.writeInt(source);
        Parcel reply = transactForReply(4, parcel);
        long value = reply.readLong();
        reply.recycle();
        return value;
    }

    @Override
    public String getStringFlagValue(String key, String defaultValue, int source) throws RemoteException {
        Parcel parcel = createRequest();
        parcel.writeString(key);
        parcel.writeString(defaultValue);
        parcel.writeInt(source);
        Parcel reply = transactForReply(5, parcel);
        // readString returns null if the remote side wrote a null string.
        String value = reply.readString();
        reply.recycle();
        return value;
    }

}
