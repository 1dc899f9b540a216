/*
 * Defines the callback through which the streaming service pushes arrays of StandingsEntry to a
 * client, locally or across processes. A client subclasses the stub and implements
 * onStandingsUpdate. asInterface gives the service either that object or a proxy that writes the
 * array into transaction code 1. The stub's onTransact reads the array back and calls the method.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StandingsListener extends IInterface {

    abstract class StandingsListenerStub extends Binder implements StandingsListener {

        /**
         * Attaching the descriptor lets asInterface return this object directly when it is in the
         * same process.
         */
        public StandingsListenerStub() {
            this.attachInterface(this, "tv.tok.juventuschina.lightstreamer.StandingsListener");
        }

        /**
         * Null in gives null out. If queryLocalInterface finds the local stub under this
         * descriptor, it is returned as is; otherwise a proxy wraps the binder, and calls travel
         * as transactions.
         */
        public static StandingsListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface listener = binder.queryLocalInterface("tv.tok.juventuschina.lightstreamer.StandingsListener");
            if(listener == null || !(listener instanceof StandingsListener)) {
                listener = new StandingsListenerProxy(binder);
            }
            return (StandingsListener) listener;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.StandingsListener");
                    // StandingsEntry.CREATOR reconstructs the entries in written order; a null
                    // array from the proxy arrives as null.
                    onStandingsUpdate(data.createTypedArray(StandingsEntry.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("tv.tok.juventuschina.lightstreamer.StandingsListener");
                    return true;
                }
            }
            // Any other code is passed to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class StandingsListenerProxy implements StandingsListener {

            private IBinder remote;

            StandingsListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes the token and the entries, then transacts code 1 with flags 0, so the call
             * waits for the reply. readException rethrows an exception raised on the receiving
             * side. Both parcels are recycled in finally, whether or not transact succeeds.
             */
            public void onStandingsUpdate(StandingsEntry[] entries) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.tok.juventuschina.lightstreamer.StandingsListener");
                    data.writeTypedArray(entries, 0);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }


    void onStandingsUpdate(StandingsEntry[] entries) throws RemoteException;

}
