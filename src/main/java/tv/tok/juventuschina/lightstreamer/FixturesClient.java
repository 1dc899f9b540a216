/*
 * Keeps a FixturesListener registered with LightstreamerService while this client is connected.
 * connect starts and binds the service. The connection callback hands the listener over and marks
 * the client connected, unless disconnect cancelled the pending bind first. disconnect removes the
 * listener, unbinds and resets the state flags, which are shared with the callbacks under lock.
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

public class FixturesClient {

  private final Object lock = new Object();

  private Context context = null;
  private ServiceConnection connection = null;
  private LightstreamerServiceBinder service = null;
  private FixturesListener listener = null;

  /**
   * At most one of connecting and connected is true; cancelled is set only when disconnect
   * interrupts a bind that has not yet reported back.
   */
  private boolean connecting = false;
  private boolean connected = false;
  private boolean cancelled = false;

  public FixturesClient(Context context, FixturesListener listener) {
    this.context = context;
    this.listener = listener;

    connection = null;
    service = null;

    connecting = false;
    connected = false;
    cancelled = false;
  }


  public void connect() {
    AppLog.debug("JC.FixturesClient", "connection request");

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

        // The service is started as well as bound, so it is not destroyed when this binding is
        // released.
        context.startService(serviceIntent);

        connection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName component, IBinder binder) {
            AppLog.debug("JC.FixturesClient", "lightstreamerService connected");

            synchronized (lock) {
              // Skips registration if disconnect ran while the bind was outstanding, so a late
              // callback cannot re-register a listener that was meant to stop.
              if (!cancelled) {
                service = (LightstreamerServiceBinder) binder;
                try {
                  service.addFixturesListener(listener);
                } catch (RemoteException e) {
                  // Registration failure is logged only; the flags below still record the client
                  // as connected.
                  Log.e("JC.FixturesClient", "unable to register fixturelistener", e);
                }
                connecting = false;
                connected = true;
              }
            }
          }


          @Override
          public void onServiceDisconnected(ComponentName component) {
            AppLog.debug("JC.FixturesClient", "lightstreamerService disconnected");

            synchronized (lock) {
              // connection is left in place, so a later connect unbinds it before creating a fresh
              // binding.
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
    AppLog.debug("JC.FixturesClient", "disconnection request");

    synchronized (lock) {
      if (service != null) {
        try {
          // The listener is unregistered before unbinding; a RemoteException is ignored because
          // the client is disconnecting regardless.
          service.removeFixturesListener(listener);
        } catch (RemoteException re) {
          // ignored
        }

        service = null;
      }

      if (connection != null) {
        context.unbindService(connection);
        connection = null;
      }

      // Only a disconnect during a pending bind leaves cancelled set; otherwise it is cleared for
      // the next connect.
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
