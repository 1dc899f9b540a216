/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 */
package com.lightstreamer.ls_client;

/** The push server could not be reached. */
public class PushConnException extends Exception {
    public PushConnException(String message, Throwable cause) {
        super(message, cause);
    }
}
