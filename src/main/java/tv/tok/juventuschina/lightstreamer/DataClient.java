/*
 * Binds to LightstreamerService and keeps a DataListener registered with it between connect and
 * disconnect. connect starts the service and then binds to it. The connection callback registers
 * the listener and marks the client connected, unless disconnect ran while the bind was still
 * pending. The three flags and the service reference are shared with those callbacks and change
 * only while lock is held.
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

public class DataClient {
  private final Object lock = new Object();
  private Context context = null;
  private ServiceConnection connection = null;

  private LightstreamerServiceBinder service = null;
  private DataListener listener = null;
  /**
   * connecting and connected are never both true: connecting means a bind was requested with no
   * callback yet, connected means the listener was handed to the service; cancelled marks a
   * pending bind that disconnect abandoned.
   */
  private boolean connecting = false;
  private boolean connected = false;
  private boolean cancelled = false;

  public DataClient(Context context, DataListener listener) {
    this.context = context;
    this.listener = listener;
    connection = null;
    service = null;
    connecting = false;
    connected = false;
    cancelled = false;
  }


  public void connect() {
    AppLog.debug("JC.DataClient", "connection request");

    synchronized (lock) {
      // Already connected or connecting: nothing to do. A binding whose service was lost is
      // released before binding again.
      if (!connected && !connecting) {
        if (connection != null) {
          context.unbindService(connection);
        }
        connecting = true;
        cancelled = false;

          final Intent serviceIntent = new Intent(context, LightstreamerService.class);

          // Starting the service as well as binding keeps it running after this client unbinds,
          // because a started service stops only when it is stopped explicitly.
          context.startService(serviceIntent);

          connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
              AppLog.debug("JC.DataClient", "lightstreamerService connected");
              synchronized (lock) {
                // A callback that arrives after disconnect cancelled the pending bind is ignored,
                // so the listener is not registered for a client that no longer wants data.
                if (!cancelled) {
                  DataClient.this.service = (LightstreamerServiceBinder) service;
                  try {
                    DataClient.this.service.addDataListener(listener);
                  } catch (RemoteException re) {
                    // A failed registration is only logged; the client is still marked connected
                    // below.
                    Log.e("JC.DataClient", "unable to register datalistener", re);
                  }
                  connecting = false;
                  connected = true;
                }
              }
            }


            @Override
            public void onServiceDisconnected(ComponentName className) {
              AppLog.debug("JC.DataClient", "lightstreamerService disconnected");
              synchronized (lock) {
                // The binding itself is kept here, so the next connect finds connection non-null
                // and unbinds it before binding again.
                connecting = false;
                connected = false;
                cancelled = false;
              }
            }
          };
          context.bindService(serviceIntent, connection, Context.BIND_IMPORTANT);
      }
    }
  }


  public void disconnect() {
    AppLog.debug("JC.DataClient", "disconnection request");

    synchronized (lock) {
      if (service != null) {
        try {
          // The listener is removed before unbinding so the service stops delivering to it; a
          // RemoteException is ignored because the client is leaving anyway.
          service.removeDataListener(listener);
        } catch (RemoteException e) {
          // ignored
        }
        service = null;
      }

      if (connection != null) {
        context.unbindService(connection);
        connection = null;
      }
      // Disconnecting during a pending bind sets cancelled, which makes a late onServiceConnected
      // skip registration.
      if (connecting) {
        connecting = false;
        cancelled = true;
      }
      else {
        cancelled = false;
      }
      if (connected) {
        connected = false;
      }
    }
  }
}
