/*
 * Defines the Binder contract through which clients register and unregister listener objects with
 * the streaming service. A caller sends a listener's binder. The abstract stub below decodes each
 * incoming transaction by its code, turns the binder back into a typed listener and calls the
 * matching add or remove method, which a concrete service subclass implements. Match and standings
 * registrations also carry an id string, read before the binder. Each handled transaction writes
 * an empty no-exception reply, so callers learn only of failures raised while dispatching.
 */
package tv.tok.juventuschina.lightstreamer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LightstreamerServiceBinder extends IInterface {


    /**
     * Server-side base class: a subclass supplies the twelve add and remove methods, and this
     * class routes binder transactions to them.
     */
    abstract class LightstreamerServiceBinderStub extends Binder implements LightstreamerServiceBinder {


        public LightstreamerServiceBinderStub() {
            // Attaching the descriptor lets queryLocalInterface on this binder return this object,
            // so a caller in the same process can use it directly instead of going through
            // transactions.
            this.attachInterface(this, "tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
        }


        public IBinder asBinder() {
            return this;
        }


        /**
         * Codes 1 to 12 pair up as add then remove for data, news, fixtures, match, standings and
         * player cards, in that order. A caller must send exactly these numbers, and they do not
         * follow the order of the method declarations below.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // enforceInterface checks the interface token the caller wrote first; a
                    // mismatched token makes it throw instead of dispatching.
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    // The listener type's asInterface turns the received binder into a typed
                    // listener, so later callbacks reach the client either directly or through
                    // transactions.
                    addDataListener(DataListener.DataListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    removeDataListener(DataListener.DataListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    addNewsListener(NewsListener.NewsListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    removeNewsListener(NewsListener.NewsListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    addFixturesListener(FixturesListener.FixturesListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    removeFixturesListener(FixturesListener.FixturesListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    // The match id is read before the binder, so the sending side must write the
                    // string first; swapping the order would misread both values.
                    addMatchListener(data.readString(), MatchListener.MatchListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    removeMatchListener(data.readString(), MatchListener.MatchListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    addStandingsListener(data.readString(), StandingsListener.StandingsListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 10: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    removeStandingsListener(data.readString(), StandingsListener.StandingsListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 11: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    addPlayerCardsListener(PlayerCardsListener.PlayerCardsListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 12: {
                    data.enforceInterface("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    removePlayerCardsListener(PlayerCardsListener.PlayerCardsListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query with the same token the cases above
                // enforce.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("tv.tok.juventuschina.lightstreamer.LightstreamerServiceBinder");
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }


    }


    /**
     * Each method receives the listener that the matching transaction decoded.
     */
    void addDataListener(DataListener dataListener) throws RemoteException;
    void addFixturesListener(FixturesListener fixturesListener) throws RemoteException;
    void addNewsListener(NewsListener newsListener) throws RemoteException;
    void addPlayerCardsListener(PlayerCardsListener playerCardsListener) throws RemoteException;

    void removeDataListener(DataListener dataListener) throws RemoteException;
    void removeFixturesListener(FixturesListener fixturesListener) throws RemoteException;
    void removeNewsListener(NewsListener newsListener) throws RemoteException;
    void removePlayerCardsListener(PlayerCardsListener playerCardsListener) throws RemoteException;

    /**
     * Takes the match id along with the listener; the match client in this package passes the same
     * id to both add and remove.
     */
    void addMatchListener(String matchId, MatchListener matchListener) throws RemoteException;
    void removeMatchListener(String matchId, MatchListener matchListener) throws RemoteException;

    /**
     * Takes the competition id along with the listener; the standings client in this package
     * passes the same id to both add and remove.
     */
    void addStandingsListener(String competitionId, StandingsListener standingsListener) throws RemoteException;
    void removeStandingsListener(String competitionId, StandingsListener standingsListener) throws RemoteException;

}
