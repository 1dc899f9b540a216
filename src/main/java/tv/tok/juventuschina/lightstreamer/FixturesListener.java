/*
 * Binder interface through which arrays of FixturesEntry reach a listener, possibly in another
 * process. A FixturesListenerStub subclass implements onFixtures, and its onTransact reads the
 * array from the incoming Parcel and calls it. asInterface gives callers either the local stub,
 * when the binder is in this process, or a proxy that writes the array into a Parcel and
 * transacts. The descriptor and transaction code tie the two sides together.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FixturesListener extends IInterface {
  void onFixtures(FixturesEntry[] fixtures) throws RemoteException;


  abstract static class FixturesListenerStub extends Binder implements FixturesListener {
    private static final String DESCRIPTOR = "tv.tok.juventuschina.lightstreamer.FixturesListener";
    private static final int TRANSACTION_onFixtures = Binder.FIRST_CALL_TRANSACTION;

    public FixturesListenerStub() {
      this.attachInterface(this, DESCRIPTOR);
    }


    public static FixturesListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof FixturesListener) {
        return (FixturesListener) iin;
      }
      return new FixturesListenerProxy(obj);
    }


    @Override
    public IBinder asBinder() {
      return this;
    }


    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;

        case TRANSACTION_onFixtures: {
          data.enforceInterface(DESCRIPTOR);
          FixturesEntry[] _arg0;
          // createTypedArray reads the length and then each element through FixturesEntry.CREATOR;
          // a length of -1, as writeTypedArray writes for null, yields a null array.
          _arg0 = data.createTypedArray(FixturesEntry.CREATOR);
          this.onFixtures(_arg0);
          reply.writeNoException();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class FixturesListenerProxy implements FixturesListener {
      private IBinder binder;

      FixturesListenerProxy(IBinder remote) {
        binder = remote;
      }

      @Override
      public IBinder asBinder() {
        return binder;
      }


      @Override
      public void onFixtures(FixturesEntry[] fixtures) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeTypedArray handles a null array, so no separate presence flag is needed here,
          // unlike the Data transaction.
          _data.writeTypedArray(fixtures, 0);
          binder.transact(TRANSACTION_onFixtures, _data, _reply, 0);
          // Rethrows any exception the receiving side recorded with writeNoException's
          // counterpart.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
