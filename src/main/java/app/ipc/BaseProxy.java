package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 
 * 远程调用时的接口代理基类
 *
 */
public abstract class BaseProxy implements IInterface {

	private final String descriptor;
	private final IBinder binder;

	protected BaseProxy(IBinder binder, String descriptor) {
		this.binder = binder;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}
	
	/**
	 * Every request starts with the interface token, so the receiving stub's enforceInterface
	 * check accepts it.
	 */
	protected final Parcel createRequest() {
		Parcel data  = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		return data;
	}
	
	/**
	 * Recycles both parcels even when the call throws, so callers must not touch data afterwards.
	 * readException rethrows an exception raised on the remote side.
	 */
	protected final void transact(int code, Parcel data) throws RemoteException {
		transactForReply(code, data).recycle();
	}
	
	/**
	 * As transact, but hands back the reply for a call that returns a value; the caller reads and
	 * recycles it. When the call throws, both parcels are recycled here.
	 */
	protected final Parcel transactForReply(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			binder.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} catch (Throwable e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}
	
}
