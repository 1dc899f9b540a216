/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 */
package com.lightstreamer.ls_client;

import java.util.Map;

/** One row update: field name to its new value (null when the row has none). */
public class UpdateInfo {
    private final Map<String, String> values;

    UpdateInfo(Map<String, String> values) {
        this.values = values;
    }

    public String getNewValue(String field) {
        return values.get(field);
    }
}
