/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 */
package com.lightstreamer.ls_client;

/** A table subscription's events; itemPos counts the table's items from 1. */
public interface HandyTableListener {
    void onUpdate(int itemPos, String itemName, UpdateInfo update);
    void onSnapshotEnd(int itemPos, String itemName);
    void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates);
    void onUnsubscr(int itemPos, String itemName);
    void onUnsubscrAll();
}
