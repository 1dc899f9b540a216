/*
 * Stand-in for the Lightstreamer push client (com.lightstreamer.ls_client), which no registry
 * serves: a small replacement that polls the push server's items as JSON files over HTTP.
 *
 * Each item is a document at <pushServerUrl>/<adapter>/<item> holding an array of rows, each an
 * object of field -> value (a missing document is an empty table). The first read of a table is
 * its snapshot (every row, then onSnapshotEnd); later reads are compared with the one before: in
 * COMMAND mode rows are keyed by their "key" field and come as ADD, UPDATE or DELETE in the
 * "command" field, in MERGE mode the one row comes again when it changes.
 */
package com.lightstreamer.ls_client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LSClient {
    /**
     * Tables are re-read every half second here, so a change shows only on the next poll.
     * Lightstreamer's client has updates pushed to it over its session as the server sends them.
     */
    private static final long POLL_INTERVAL_MS = 500;

    private final List<Table> tables = new ArrayList<>();
    private String baseUrl;
    private ConnectionListener connectionListener;
    private volatile boolean open;
    private boolean subscribed;

    private static class Table {
        final SubscribedTableKey key = new SubscribedTableKey();
        final ExtendedTableInfo info;
        final HandyTableListener listener;
        final List<Map<String, Map<String, String>>> previous = new ArrayList<>();

        Table(ExtendedTableInfo info, HandyTableListener listener) {
            this.info = info;
            this.listener = listener;
            for (String ignored : info.items) {
                previous.add(null);
            }
        }
    }

    /**
     * Fails with PushConnException when the server does not answer at all.
     */
    public void openConnection(ConnectionInfo info, ConnectionListener listener) throws PushConnException, PushServerException {
        baseUrl = info.pushServerUrl + "/" + info.adapter + "/";
        try {
            read(baseUrl);
        } catch (IOException e) {
            throw new PushConnException("push server unreachable: " + baseUrl, e);
        }
        connectionListener = listener;
        open = true;
        listener.onConnectionEstablished();
        // onNewBytes and onActivityWarning never come from this class. Lightstreamer's client uses
        // them to report received bytes and a stalled stream.
        listener.onSessionStarted(true);
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, "LSClient poller");
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * commandLogic is ignored here, and whether rows are keyed follows info.mode alone.
     * Lightstreamer's client takes this flag into account.
     */
    public synchronized SubscribedTableKey subscribeTable(ExtendedTableInfo info, HandyTableListener listener, boolean commandLogic) {
        Table table = new Table(info, listener);
        tables.add(table);
        subscribed = true;
        notifyAll();
        return table.key;
    }

    public void unsubscribeTable(SubscribedTableKey key) {
        Table removed = null;
        synchronized (this) {
            for (Table table : tables) {
                if (table.key == key) {
                    removed = table;
                }
            }
            tables.remove(removed);
        }
        if (removed != null) {
            for (int i = 0; i < removed.info.items.length; i++) {
                removed.listener.onUnsubscr(i + 1, removed.info.items[i]);
            }
        }
    }

    public void closeConnection() {
        if (end()) {
            connectionListener.onClose();
        }
    }

    /** Stops the session once; true for the call that stopped it. */
    private boolean end() {
        List<Table> ended;
        synchronized (this) {
            if (!open) {
                return false;
            }
            open = false;
            ended = new ArrayList<>(tables);
            tables.clear();
            notifyAll();
        }
        for (Table table : ended) {
            table.listener.onUnsubscrAll();
        }
        return true;
    }

    private void poll() {
        while (open) {
            List<Table> current;
            synchronized (this) {
                current = new ArrayList<>(tables);
                subscribed = false;
            }
            try {
                for (Table table : current) {
                    try {
                        poll(table);
                    } catch (JSONException e) {
                        // a body that can't be read is skipped: the table keeps its rows
                    }
                }
            } catch (IOException e) {
                connectionListener.onFailure(new PushServerException("poll failed", e));
                closeConnection();
                return;
            }
            synchronized (this) {
                if (open && !subscribed) {
                    try {
                        wait(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void poll(Table table) throws IOException, JSONException {
        ExtendedTableInfo info = table.info;
        boolean command = "COMMAND".equals(info.mode);
        for (int i = 0; i < info.items.length; i++) {
            String body = read(baseUrl + info.items[i]);
            JSONArray json = new JSONArray(body != null ? body : "[]");
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            for (int r = 0; r < json.length() && (command || r < 1); r++) {
                JSONObject row = json.getJSONObject(r);
                Map<String, String> values = new HashMap<>();
                for (String field : info.fields) {
                    values.put(field, row.has(field) && !row.isNull(field) ? String.valueOf(row.get(field)) : null);
                }
                rows.put(command ? values.get("key") : "", values);
            }
            Map<String, Map<String, String>> previous = table.previous.get(i);
            table.previous.set(i, rows);
            if (!stillSubscribed(table) || (previous == null && !info.snapshot)) {
                continue;
            }
            Map<String, Map<String, String>> before = previous != null ? previous : new HashMap<String, Map<String, String>>();
            for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
                Map<String, String> old = before.get(row.getKey());
                if (!row.getValue().equals(old)) {
                    deliver(table, i, command, old == null ? "ADD" : "UPDATE", row.getKey(), row.getValue());
                }
            }
            if (command) {
                for (String key : before.keySet()) {
                    if (!rows.containsKey(key)) {
                        deliver(table, i, true, "DELETE", key, new HashMap<String, String>());
                    }
                }
            }
            if (previous == null) {
                table.listener.onSnapshotEnd(i + 1, info.items[i]);
            }
        }
    }

    private synchronized boolean stillSubscribed(Table table) {
        return open && tables.contains(table);
    }

    private void deliver(Table table, int index, boolean command, String what, String key, Map<String, String> row) {
        Map<String, String> values = new HashMap<>(row);
        if (command) {
            values.put("key", key);
            values.put("command", what);
        }
        try {
            table.listener.onUpdate(index + 1, table.info.items[index], new UpdateInfo(values));
        } catch (RuntimeException e) {
            // a listener that throws loses that update only
        }
    }

    /** The document's text, or null when the server has none (404). */
    private static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) >= 0; ) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
