/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 */
package com.lightstreamer.ls_client;

/** The session's events. */
public interface ConnectionListener {
    void onConnectionEstablished();
    void onSessionStarted(boolean isPolling);
    void onNewBytes(long bytes);
    void onDataError(PushServerException e);
    void onActivityWarning(boolean warningOn);
    void onClose();
    void onEnd(int cause);
    void onFailure(PushServerException e);
    void onFailure(PushConnException e);
}
