/*
 * Server-side base for binder interfaces. It registers itself under a descriptor and checks the
 * interface token that BaseProxy's createRequest writes. Calls then go to handleTransaction.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseStub extends Binder implements IInterface {

	protected BaseStub(String descriptor) {
		this.attachInterface(this, descriptor);
	}
	
	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
			
		boolean result = false;
			
		// Codes above 0x00FFFFFF are system transactions and go to Binder first; only those it
		// leaves unhandled reach handleTransaction. Lower codes must carry the matching token.
		if (code > 0x00FFFFFF) {
			result = super.onTransact(code, data, reply, flags);
		} else {
			data.enforceInterface(this.getInterfaceDescriptor());
		}
		
		if (result) {
			return true;
		}
		
		return this.handleTransaction(code, data, reply, flags);
	}
	
	/**
	 * 子类需要实现的远程调用端需要实现的接口
	 */
	protected abstract boolean handleTransaction(int code, Parcel data,
			Parcel reply, int flags);

}
