/*
 * One static map from key to listener list, shared by all threads under its own lock; addListener
 * and removeListener edit it, and report works on a copy.
 */
package tv.tok.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transfers report their progress here under a key; the views that show it listen on that key.
 */
public class ProgressRegistry {

    private static final Map<String, List<ProgressListener>> listeners = new HashMap<>();

    public static void addListener(String key, ProgressListener listener) {
        synchronized (listeners) {
            List<ProgressListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            // The same listener added twice is called twice; removeListener takes one instance
            // away.
            list.add(listener);
        }
    }

    public static void removeListener(String key, ProgressListener listener) {
        synchronized (listeners) {
            List<ProgressListener> list = listeners.get(key);
            if (list != null && list.remove(listener) && list.isEmpty()) {
                // Drops the key with its last listener, so the map keeps no empty lists.
                listeners.remove(key);
            }
        }
    }

    /** Called by a transfer on its own thread; the listeners hear it on that thread. */
    public static void report(String key, int progress) {
        List<ProgressListener> current;
        synchronized (listeners) {
            List<ProgressListener> list = listeners.get(key);
            // Copies under the lock and calls outside it, so a listener may add or remove
            // listeners during onProgress; an unknown key calls no one.
            current = list != null ? new ArrayList<>(list) : new ArrayList<ProgressListener>();
        }
        for (ProgressListener listener : current) {
            listener.onProgress(progress);
        }
    }
}
