/*
 * Binder interface through which a FixturesListener's counterpart for live data receives Data
 * objects. The receiving side subclasses DataListenerStub and implements onData; onTransact
 * unpacks each incoming call and invokes it. The calling side gets an object from asInterface: the
 * local object itself when the binder lives in this process, otherwise a proxy that packs Data
 * into a Parcel and sends it. Both sides must agree on the descriptor and transaction code.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataListener extends IInterface {
  void onData(Data data) throws RemoteException;


  abstract static class DataListenerStub extends Binder implements DataListener {
    /**
     * Written as the interface token by the proxy and checked by enforceInterface on receipt, so
     * both ends must use the same string.
     */
    private static final String DESCRIPTOR = "tv.tok.juventuschina.lightstreamer.DataListener";
    private static final int TRANSACTION_onData = Binder.FIRST_CALL_TRANSACTION;

    public DataListenerStub() {
      this.attachInterface(this, DESCRIPTOR);
    }


    public static DataListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof DataListener) {
        return (DataListener) iin;
      }
      return new DataListenerProxy(obj);
    }


    @Override
    public IBinder asBinder() {
      return this;
    }


    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        // Answers Binder's standard interface query with the descriptor.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onData: {
          data.enforceInterface(DESCRIPTOR);
          Data _arg0;
          // A leading int marks presence: 0 means null and anything else means a Data object
          // follows, matching what the proxy writes.
          if (0 != data.readInt()) {
            _arg0 = Data.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onData(_arg0);
          reply.writeNoException();
          return true;
        }
      }
      // Codes not handled above fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static class DataListenerProxy implements DataListener {
      private IBinder binder;

      DataListenerProxy(IBinder remote) {
        binder = remote;
      }

      @Override
      public IBinder asBinder() {
        return binder;
      }


      @Override
      public void onData(Data data) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (data != null) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 make this a blocking two-way call; readException rethrows any exception the
          // receiving side reported, and the finally block returns both parcels even on failure.
          binder.transact(TRANSACTION_onData, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
