/*
 * Builds the SDK's simple information dialogs in its own dialog style.
 */
package tv.tok.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

import tv.tok.R;

public class DialogUtils {

    /** A dialog with a title, a message and a close button. */
    public static AlertDialog createMessageDialog(Context context, int titleRes, int messageRes) {
        // Wrapping the context applies TokTv_Dialog without changing the caller's theme. The close
        // button has no listener, so it only dismisses. The caller must show() the returned
        // dialog.
        return new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog))
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.toktv_close, null)
                .create();
    }
}
