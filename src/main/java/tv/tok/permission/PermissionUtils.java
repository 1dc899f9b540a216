/*
 * Keeps a static map from request code to callback. request gives each system request a fresh code
 * and stores its callback there. onRequestPermissionsResult looks the code up, removes it and
 * calls onGranted or onDenied. The three public request methods each ask for one permission
 * through request.
 */
package tv.tok.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Asks the system for runtime permissions and calls back once it answers. BaseActivity hands the
 * answers over through onRequestPermissionsResult.
 */
public class PermissionUtils {

    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * Shared by all callers and guarded by its own lock; an entry lives from its request until its
     * answer.
     */
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    /**
     * The first code is 0x4100, the next 0x4101, and so on.
     */
    private static int nextRequestCode = 0x4100;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity, PermissionCallback callback) {
        request(activity, callback, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestStoragePermission(Activity activity, PermissionCallback callback) {
        request(activity, callback, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestMediaPermissions(Activity activity, PermissionCallback callback) {
        request(activity, callback, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Answers at once when every permission is already granted; the callback may be null. */
    private static void request(Activity activity, PermissionCallback callback, String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= hasPermission(activity, permission);
        }
        // With everything granted no dialog shows, no code is used and onGranted runs at once on
        // this thread.
        if (granted) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        int requestCode;
        synchronized (pending) {
            // The mask keeps the code within 16 bits, the range the support library accepts for
            // permission requests; past 0xffff the codes start again at 0.
            requestCode = nextRequestCode++ & 0xffff;
            // A null callback is stored too, so its answer is still found and consumed.
            pending.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback;
        synchronized (pending) {
            // Codes not issued here are ignored; indexOfKey is used because a stored callback may
            // be null, which get alone cannot tell from a missing entry.
            if (pending.indexOfKey(requestCode) < 0) {
                return;
            }
            callback = pending.get(requestCode);
            // Removed so each code is answered once.
            pending.remove(requestCode);
        }
        // An empty result, as when the request is interrupted, counts as denied; otherwise one
        // denial is enough, e.g. [GRANTED, DENIED] calls onDenied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (callback != null) {
            if (granted) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }
}
