/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 */
package com.lightstreamer.ls_client;

/** Where the push server is: its base URL and the adapter (a folder of items there). */
public class ConnectionInfo {
    public String pushServerUrl;
    public String adapter;
}
