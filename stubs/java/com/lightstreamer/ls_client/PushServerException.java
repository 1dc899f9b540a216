/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 */
package com.lightstreamer.ls_client;

/** The push server answered with something that can't be used. */
public class PushServerException extends Exception {
    public PushServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
