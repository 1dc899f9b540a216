/*
 * Defines a Binder callback through which one match's data reaches a listener, possibly in another
 * process. A sender holding a proxy from asInterface calls a method, and the proxy writes the
 * interface token and arguments into a Parcel and transacts with a numbered code. On the receiving
 * side, onTransact checks the token, rebuilds the arguments with the model classes' CREATORs and
 * calls the stub subclass's implementation. Each call waits for the reply, and the proxy reads its
 * exception header back, so an exception recorded in the reply is rethrown to the caller.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback the service uses to push one match's row, players, comments and events to a client.
 * Transaction codes 1 to 5 carry onMatch, onHomePlayers, onAwayPlayers, onComments and onEvents.
 */
public interface MatchListener extends IInterface {

    abstract class MatchListenerStub extends Binder implements MatchListener {
        /**
         * Token written first into every request and checked by enforceInterface, so both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "tv.tok.juventuschina.lightstreamer.MatchListener";

        public MatchListenerStub() {
            // Registers this stub as the local interface, which lets asInterface return it
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A same-process binder yields the local stub itself. Any other binder is wrapped in a
         * proxy that marshals calls. Null in gives null out.
         */
        public static MatchListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface listener = binder.queryLocalInterface(DESCRIPTOR);
            if (listener == null || !(listener instanceof MatchListener)) {
                listener = new MatchListenerProxy(binder);
            }
            return (MatchListener) listener;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // Rejects a request whose token differs from DESCRIPTOR before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is the null marker the proxy writes: 0 passes null, and any
                    // other value means a Match follows.
                    onMatch(data.readInt() != 0 ? Match.CREATOR.createFromParcel(data) : null);
                    // Pairs with reply.readException in the proxy, which needs this header to tell
                    // success from failure.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null array sent with writeTypedArray arrives here as null, so
                    // implementations must accept null arrays.
                    onHomePlayers(data.createTypedArray(MatchPlayer.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    onAwayPlayers(data.createTypedArray(MatchPlayer.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    onComments(data.createTypedArray(MatchComment.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    onEvents(data.createTypedArray(MatchEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query with the same token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class MatchListenerProxy implements MatchListener {

            private IBinder remote;

            MatchListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onMatch(Match match) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (match != null) {
                        data.writeInt(1);
                        match.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous, so the sender blocks until the listener's
                    // method returns.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onHomePlayers(MatchPlayer[] players) throws RemoteException {
                transactArray(2, players);
            }

            public void onAwayPlayers(MatchPlayer[] players) throws RemoteException {
                transactArray(3, players);
            }

            public void onComments(MatchComment[] comments) throws RemoteException {
                transactArray(4, comments);
            }

            public void onEvents(MatchEvent[] events) throws RemoteException {
                transactArray(5, events);
            }

            /**
             * The code must match the case that reads the array in onTransact.
             */
            private void transactArray(int code, android.os.Parcelable[] values) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the length and then each element, or a length of -1 for a null array,
                    // which createTypedArray in onTransact undoes.
                    data.writeTypedArray(values, 0);
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }


    public void onMatch(Match match) throws RemoteException;

    public void onHomePlayers(MatchPlayer[] players) throws RemoteException;

    public void onAwayPlayers(MatchPlayer[] players) throws RemoteException;

    public void onComments(MatchComment[] comments) throws RemoteException;

    public void onEvents(MatchEvent[] events) throws RemoteException;

}
