/*
 * Defines the callback through which the streaming service pushes arrays of News to a client,
 * either in-process or across processes. A client subclasses the stub and implements onNewsUpdate.
 * asInterface hands the service either that object directly or a proxy. The proxy sends the array
 * as transaction code 1, which the stub's onTransact decodes and delivers.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NewsListener extends IInterface {

    abstract class NewsListenerStub extends Binder implements NewsListener {

        /**
         * Attaching the descriptor lets asInterface find this object locally and skip the proxy.
         */
        public NewsListenerStub() {
            this.attachInterface(this, "tv.tok.juventuschina.lightstreamer.NewsListener");
        }

        /**
         * Returns null for a null binder. queryLocalInterface finds the attached stub when the
         * binder is a local object with this descriptor; otherwise a proxy wraps the binder, so
         * calls become transactions.
         */
        public static NewsListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface listener = binder.queryLocalInterface("tv.tok.juventuschina.lightstreamer.NewsListener");
            if(listener == null || !(listener instanceof NewsListener)) {
                listener = new NewsListenerProxy(binder);
            }
            return (NewsListener) listener;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.NewsListener");
                    // The array is rebuilt with News.CREATOR in the order the proxy wrote it; a
                    // null array written by the proxy arrives as null.
                    onNewsUpdate(data.createTypedArray(News.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("tv.tok.juventuschina.lightstreamer.NewsListener");
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class NewsListenerProxy implements NewsListener {

            private IBinder remote;

            NewsListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Writes the token and the array, then transacts code 1 with flags 0, so the call
             * waits for the reply. readException rethrows an exception reported by the receiving
             * side. Both parcels are recycled in finally, even when transact throws.
             */
            public void onNewsUpdate(News[] news) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("tv.tok.juventuschina.lightstreamer.NewsListener");
                    data.writeTypedArray(news, 0);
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


    public void onNewsUpdate(News[] news) throws RemoteException;

}
