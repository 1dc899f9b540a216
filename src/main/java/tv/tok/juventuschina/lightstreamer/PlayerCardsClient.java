/*
 * Keeps one player-cards listener registered with the streaming service. connect() starts and
 * binds the service, and the resulting callback registers the listener. disconnect() unregisters,
 * unbinds, and marks a pending attempt cancelled so that a late callback has no effect. The state
 * flags and the service reference are changed only under one lock, which the public methods and
 * both connection callbacks share, so calls from different threads cannot interleave their
 * updates.
 */
package tv.tok.juventuschina.lightstreamer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import tv.tok.juventuschina.AppLog;

public class PlayerCardsClient {

    private final Object lock = new Object();
    private Context context;
    private ServiceConnection connection;
    private LightstreamerServiceBinder service;
    private PlayerCardsListener listener;
    /**
     * At most one of connecting and connected is true; both false means idle, or that the service
     * was lost.
     */
    private boolean connecting;
    private boolean connected;
    // set when disconnect() is called while a connection is still pending
    private boolean cancelled;


    public PlayerCardsClient(Context context, PlayerCardsListener listener) {
        this.context = context;
        this.listener = listener;
        this.connection = null;
        this.service = null;
        this.connecting = false;
        this.connected = false;
        this.cancelled = false;
    }

    public void connect() {
        AppLog.debug("JC.PlayerCardsClient", "connection request");
        synchronized (this.lock) {
            // Already connected or connecting: nothing to do. A binding whose service was lost
            // is released before binding again.
            if (! this.connected && ! this.connecting) {
                if (this.connection != null) {
                    this.context.unbindService(this.connection);
                }
                // Set before the bind so that a second connect() during the wait does not bind
                // twice.
                this.connecting = true;
                this.cancelled = false;
                Intent intent = new Intent(this.context, LightstreamerService.class);
                // startService comes first because the bind below passes only BIND_IMPORTANT;
                // without BIND_AUTO_CREATE, binding does not create a service that is not running.
                this.context.startService(intent);
                this.connection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        AppLog.debug("JC.PlayerCardsClient", "lightstreamerService connected");
                        synchronized (lock) {
                            // When disconnect() has cancelled the pending bind, this callback
                            // leaves all state unchanged.
                            if (! cancelled) {
                                // The cast requires the IBinder to implement
                                // LightstreamerServiceBinder, as the service's own stub does when
                                // it lives in this process.
                                PlayerCardsClient.this.service = (LightstreamerServiceBinder) service;
                                try {
                                    PlayerCardsClient.this.service.addPlayerCardsListener(PlayerCardsClient.this.listener);
                                }
                                catch (RemoteException e) {
                                    Log.e("JC.PlayerCardsClient", "unable to register PlayerCardslistener", e);
                                }
                                // Connected is set even after a failed registration, so connect()
                                // will not retry until the service disconnects or disconnect() is
                                // called.
                                PlayerCardsClient.this.connecting = false;
                                PlayerCardsClient.this.connected = true;
                            }
                        }
                    }
                    public void onServiceDisconnected(ComponentName name) {
                        AppLog.debug("JC.PlayerCardsClient", "lightstreamerService disconnected");
                        synchronized (lock) {
                            // All flags are cleared so that the next connect() binds again; the
                            // old connection stays for connect() to unbind first.
                            PlayerCardsClient.this.connecting = false;
                            PlayerCardsClient.this.connected = false;
                            PlayerCardsClient.this.cancelled = false;
                        }
                    }
                };
                this.context.bindService(intent, this.connection, Context.BIND_IMPORTANT);
            }
        }
    }


    /**
     * Every step checks its own field, so this may be called in any state; before connect() or a
     * second time, it only clears the flags.
     */
    public void disconnect() {
        AppLog.debug("JC.PlayerCardsClient", "disconnection request");
        synchronized (this.lock) {
            if (this.service != null) {
                try {
                    // The RemoteException is ignored because the binding is dropped right after.
                    this.service.removePlayerCardsListener(this.listener);
                }
                catch (RemoteException e) {}
                this.service = null;
            }
            if (this.connection != null) {
                // Drops only this client's binding; the started service keeps running.
                this.context.unbindService(this.connection);
                this.connection = null;
            }
            // Cancelling a pending bind turns its later callback into a no-op; in every other
            // state, cancelled is cleared.
            if (this.connecting) {
                this.connecting = false;
                this.cancelled = true;
            }
            else {
                this.cancelled = false;
            }
            if (this.connected) {
                this.connected = false;
            }
        }
    }


}
