/*
 * Turns TokTvClient's connection status into calls on registered ConnectionListeners, and
 * remembers the last status for isConnected. The singleton subscribes to the client once, when it
 * is created, and every status then passes through onStatus. onStatus stores the status first and
 * then calls each listener.
 */
package tv.tok;

import java.util.ArrayList;
import java.util.List;

import tv.tok.xmpp.TokTvClient;

/**
 * Tells the SDK's screens how the chat server connection goes, from TokTvClient's status, on the
 * main thread.
 */
public class ConnectionManager {

    /** Override the events of interest. */
    public static class ConnectionListener {
        public void onConnecting() {
        }

        public void onConnected() {
        }

        public void onAuthenticated() {
        }

        public void onDisconnected() {
        }

        public void onConnectionFailed() {
        }
    }

    /**
     * Created lazily under the class lock. Its client subscription is added only once, together
     * with the instance.
     */
    private static ConnectionManager instance;
    private final List<ConnectionListener> listeners = new ArrayList<>();
    /**
     * Starts as DISCONNECTED, so isConnected is false until the client reports CONNECTED.
     */
    private TokTvClient.ConnectionStatus status = TokTvClient.ConnectionStatus.DISCONNECTED;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
            TokTvClient.getInstance().addConnectionListener(new TokTvClient.ConnectionListener() {
                @Override
                public void onConnectionStatusChanged(TokTvClient.ConnectionStatus status) {
                    instance.onStatus(status);
                }
            }, true);
        }
        return instance;
    }

    private void onStatus(TokTvClient.ConnectionStatus status) {
        this.status = status;
        // Iterates over a copy, so a listener may add or remove listeners from inside its callback
        // without disturbing the loop.
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            switch (status) {
                case CONNECTING:
                    listener.onConnecting();
                    break;
                // A single CONNECTED status fires both callbacks, onConnected first and then
                // onAuthenticated.
                case CONNECTED:
                    listener.onConnected();
                    listener.onAuthenticated();
                    break;
                case FAILED:
                    listener.onConnectionFailed();
                    break;
                // Covers DISCONNECTED and any other status the client reports besides the three
                // above.
                default:
                    listener.onDisconnected();
                    break;
            }
        }
    }

    public void addListener(ConnectionListener listener) {
        // Adding the same listener twice makes it hear each event twice; one removeListener call
        // drops one copy.
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return status == TokTvClient.ConnectionStatus.CONNECTED;
    }
}
