/*
 * Keeps one news listener registered with the streaming service. connect() starts and binds the
 * service, and the binding callback registers the listener. disconnect() unregisters, unbinds, and
 * flags a pending attempt as cancelled so that a late callback is ignored. The connecting,
 * connected and cancelled flags and the service reference are changed only under a single lock,
 * which the public methods and both connection callbacks share.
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

public class NewsClient {

    private final Object lock = new Object();
    private Context context;
    private ServiceConnection connection;
    private LightstreamerServiceBinder service;
    private NewsListener listener;
    /**
     * connecting and connected are never true together; both false means idle, or that the service
     * was lost.
     */
    private boolean connecting;
    private boolean connected;
    // set when disconnect() is called while a connection is still pending
    private boolean cancelled;


    public NewsClient(Context context, NewsListener listener) {
        this.context = context;
        this.listener = listener;
        this.connection = null;
        this.service = null;
        this.connecting = false;
        this.connected = false;
        this.cancelled = false;
    }

    public void connect() {
        AppLog.debug("JC.NewsClient", "connection request");
        synchronized (this.lock) {
            // Already connected or connecting: nothing to do. A binding whose service was lost
            // is released before binding again.
            if (! this.connected && ! this.connecting) {
                if (this.connection != null) {
                    this.context.unbindService(this.connection);
                }
                // Marked before binding so that a repeated connect() while waiting returns without
                // a second bind.
                this.connecting = true;
                this.cancelled = false;
                Intent intent = new Intent(this.context, LightstreamerService.class);
                // The service must be started here, because the bind below uses only
                // BIND_IMPORTANT and, without BIND_AUTO_CREATE, will not create a service that is
                // not running.
                this.context.startService(intent);
                this.connection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        AppLog.debug("JC.NewsClient", "lightstreamerService connected");
                        synchronized (lock) {
                            // A disconnect() during the pending bind leaves cancelled true, and
                            // the callback then changes nothing.
                            if (! cancelled) {
                                // The cast only succeeds when the IBinder is an object
                                // implementing LightstreamerServiceBinder, such as the service's
                                // stub in this process.
                                NewsClient.this.service = (LightstreamerServiceBinder) service;
                                try {
                                    NewsClient.this.service.addNewsListener(NewsClient.this.listener);
                                }
                                catch (RemoteException e) {
                                    Log.e("JC.NewsClient", "unable to register newslistener", e);
                                }
                                // Marked connected even when registration threw, so connect() does
                                // nothing until the service disconnects or disconnect() runs.
                                NewsClient.this.connecting = false;
                                NewsClient.this.connected = true;
                            }
                        }
                    }
                    public void onServiceDisconnected(ComponentName name) {
                        AppLog.debug("JC.NewsClient", "lightstreamerService disconnected");
                        synchronized (lock) {
                            // Clearing every flag allows the next connect() to bind again. The
                            // stale connection is kept so that connect() unbinds it first.
                            NewsClient.this.connecting = false;
                            NewsClient.this.connected = false;
                            NewsClient.this.cancelled = false;
                        }
                    }
                };
                this.context.bindService(intent, this.connection, Context.BIND_IMPORTANT);
            }
        }
    }


    /**
     * Each step checks its own field, so this can run in any state; running it before connect() or
     * twice only clears the flags.
     */
    public void disconnect() {
        AppLog.debug("JC.NewsClient", "disconnection request");
        synchronized (this.lock) {
            if (this.service != null) {
                try {
                    // A RemoteException here is ignored, since the binding is released immediately
                    // afterwards.
                    this.service.removeNewsListener(this.listener);
                }
                catch (RemoteException e) {}
                this.service = null;
            }
            if (this.connection != null) {
                // Releases only this client's binding; the service stays started from
                // startService.
                this.context.unbindService(this.connection);
                this.connection = null;
            }
            // A pending bind is cancelled so that its callback becomes a no-op; otherwise
            // cancelled is cleared.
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
