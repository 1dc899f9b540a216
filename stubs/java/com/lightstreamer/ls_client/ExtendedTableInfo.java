/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 */
package com.lightstreamer.ls_client;

/** What to subscribe: the items, the mode ("MERGE" or "COMMAND"), the fields, and whether to send the snapshot. */
public class ExtendedTableInfo {
    final String[] items;
    final String mode;
    final String[] fields;
    final boolean snapshot;

    public ExtendedTableInfo(String[] items, String mode, String[] fields, boolean snapshot) {
        this.items = items;
        this.mode = mode;
        this.fields = fields;
        this.snapshot = snapshot;
    }
}
