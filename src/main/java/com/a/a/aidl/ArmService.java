/*
 * Defines a Binder contract with one call, send, which takes a string and returns an int. The
 * nested stub is the receiving side: it registers itself under a descriptor and unpacks incoming
 * send transactions for the subclass's send. On the calling side, asInterface returns a
 * same-process object directly, and otherwise wraps the IBinder in a proxy that packs each call
 * into Parcels. Both sides must agree on the descriptor and the transaction code.
 */
package com.a.a.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ArmService extends IInterface {
	public abstract int send(String callData) throws RemoteException;
	
	public abstract static class ArmServiceStub extends Binder implements ArmService {

		private static final String DESCRIPTOR = "com.skt.arm.aidl.IArmService";
		static final int TRANSACTION_SEND = (IBinder.FIRST_CALL_TRANSACTION + 0);

		// Constructor
		public ArmServiceStub() {
			// Attaching makes queryLocalInterface on this binder return this object, so callers in
			// the same process skip marshalling.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ArmService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);

			if ((iInterface != null) && (iInterface instanceof ArmService)) {
				return (ArmService) iInterface;
			}
			return new ArmServiceProxy(binder);
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
	            reply.writeString(DESCRIPTOR);
	            return true;
	        case TRANSACTION_SEND:
	            // This throws if the token the proxy wrote first does not match; after that, the
	            // string is read in the same order the proxy wrote it.
	            data.enforceInterface(DESCRIPTOR);
	            int _result = this.send(data.readString());
	            // The status header must come before the result, because the proxy calls
	            // readException before readInt.
	            reply.writeNoException();
	            reply.writeInt(_result);
	            return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static final class ArmServiceProxy implements ArmService {
			private IBinder remote;

			ArmServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			public final int send(String callData) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				int ret;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(callData);

					remote.transact(TRANSACTION_SEND, data, reply, 0);

					reply.readException();
					ret = reply.readInt();
				} finally {
					// Both parcels are recycled even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}

				return ret;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

		}
	}
}
