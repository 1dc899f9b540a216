/*
 * Defines the callback through which the streaming service pushes arrays of PlayerCard to a
 * client, in the same process or another one. A client extends the stub and implements
 * onPlayerCardsUpdate. asInterface gives the service either that object itself or a proxy that
 * marshals the array into transaction code 1. The stub's onTransact unmarshals that transaction
 * and calls the method.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlayerCardsListener extends IInterface {


    abstract class PlayerCardsListenerStub extends Binder implements PlayerCardsListener {

        /**
         * Attaching the descriptor is what lets asInterface return this object itself instead of a
         * proxy.
         */
        public PlayerCardsListenerStub() {
            this.attachInterface(this, "tv.tok.juventuschina.lightstreamer.PlayerCardsListener");
        }

        /**
         * A null binder gives null. A local binder carrying this descriptor yields the attached
         * stub through queryLocalInterface; any other binder is wrapped in a proxy that turns
         * calls into transactions.
         */
        public static PlayerCardsListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface listener = binder.queryLocalInterface("tv.tok.juventuschina.lightstreamer.PlayerCardsListener");
            if(listener == null || !(listener instanceof PlayerCardsListener)) {
                listener = new PlayerCardsListenerProxy(binder);
            }
            return (PlayerCardsListener) listener;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.PlayerCardsListener");
                    // PlayerCard.CREATOR rebuilds the array in the order it was written; a null
                    // array sent by the proxy is delivered as null.
                    onPlayerCardsUpdate(data.createTypedArray(PlayerCard.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("tv.tok.juventuschina.lightstreamer.PlayerCardsListener");
                    return true;
                }
            }
            // Codes not handled here fall back to Binder's default behaviour.
            return super.onTransact(code, data, reply, flags);
        }

        private static class PlayerCardsListenerProxy implements PlayerCardsListener {

            private IBinder remote;

            PlayerCardsListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Sends the token and the array as code 1 with flags 0, so the caller blocks until the
             * reply arrives. readException rethrows any exception reported by the other side. The
             * finally block recycles both parcels, even if transact fails.
             */
            public void onPlayerCardsUpdate(PlayerCard[] cards) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.tok.juventuschina.lightstreamer.PlayerCardsListener");
                    data.writeTypedArray(cards, 0);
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



    void onPlayerCardsUpdate(PlayerCard[] cards) throws RemoteException;

}
