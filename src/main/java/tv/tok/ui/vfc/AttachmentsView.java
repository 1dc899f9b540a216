/*
 * Panel for attaching a picture or a sound. Its buttons launch the system content picker with this
 * panel's request code. The hosting activity must forward onActivityResult to
 * handleActivityResult, which reads the picked content and reports it to the listener. A picture
 * is reported by URI with its pixel size from a bounds-only decode. A sound is first copied into
 * the app's cache directory and reported by file path; cancel just tells the listener.
 */
package tv.tok.ui.vfc;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tv.tok.AppResources;

/**
 * The attachments panel: pick a picture or a sound from the device (through the system's picker,
 * whose answer the activity hands to handleActivityResult), or cancel.
 */
class AttachmentsView extends LinearLayout {
    /**
     * Request codes that mark a result as this panel's; they must not clash with other request
     * codes the same activity uses.
     */
    private static final int PICK_PICTURE = 31;
    private static final int PICK_SOUND = 32;

    interface Listener {
        void onSoundSelected(String path, String fileName, String mimeType, String vfcId);

        void onPictureSelected(Uri uri, int width, int height, int difficulty);

        void onCancel();
    }

    /**
     * The activity starts the picker, receives its result, and supplies the content resolver,
     * cache directory and intent extras used below.
     */
    private final Activity activity;
    /**
     * Null until setListener is called; cancel taps and picker results are dropped while it is
     * null.
     */
    private Listener listener;

    AttachmentsView(final Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater.from(activity).inflate(AppResources.layout.toktv_view_vfc_attachments, this, true);
        findViewById(AppResources.id.toktv_attach_picture).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pick("image/*", PICK_PICTURE);
            }
        });
        findViewById(AppResources.id.toktv_attach_sound).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pick("audio/*", PICK_SOUND);
            }
        });
        findViewById(AppResources.id.toktv_attach_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE asks only for content that can be opened as a
     * stream, which handleActivityResult relies on.
     */
    private void pick(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /** True when the result was the picker's answer to this panel. */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other code returns false, so the caller can hand it to other code.
        if (requestCode != PICK_PICTURE && requestCode != PICK_SOUND) {
            return false;
        }
        // A cancelled pick, a missing URI or no listener still counts as handled (true) but
        // reports nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || listener == null) {
            return true;
        }
        Uri uri = data.getData();
        try {
            if (requestCode == PICK_PICTURE) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Only the image header is read: outWidth and outHeight are filled and no bitmap
                // is allocated. If the stream cannot be decoded, both are set to -1.
                bounds.inJustDecodeBounds = true;
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                // The difficulty argument is always 0 from this panel.
                listener.onPictureSelected(uri, bounds.outWidth, bounds.outHeight, 0);
            } else {
                String fileName = displayName(uri);
                // The millisecond prefix keeps copies of files with the same display name apart
                // across picks.
                File copy = new File(activity.getCacheDir(), "sound-" + System.currentTimeMillis() + "-" + fileName);
                try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
                    byte[] buf = new byte[8192];
                    // read returns -1 only at end of stream, so every chunk, including a short
                    // last one, is written.
                    for (int n; (n = in.read(buf)) >= 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                String mimeType = activity.getContentResolver().getType(uri);
                // The resolver's type is used when known, else "audio/mpeg". vfcId comes from the
                // hosting activity's intent and is null when that extra is absent.
                listener.onSoundSelected(copy.getPath(), fileName, mimeType != null ? mimeType : "audio/mpeg",
                        activity.getIntent().getStringExtra("vfcId"));
            }
        } catch (Exception e) {
            // Any failure while opening, decoding or copying shows a general error toast; the
            // result still counts as handled.
            Toast.makeText(activity, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Takes OpenableColumns.DISPLAY_NAME from the provider; when the query finds no row or throws,
     * it uses the URI's last path segment, e.g. ".../music/a.mp3" gives "a.mp3".
     */
    private String displayName(Uri uri) {
        try (Cursor c = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (RuntimeException ignored) {
            // not a content provider's: the name is in the path
        }
        return uri.getLastPathSegment();
    }
}
