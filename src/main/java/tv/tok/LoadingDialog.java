/*
 * A title-less dialog holding only a spinning ProgressBar. It cannot be cancelled by the back key,
 * so the caller must dismiss it, as BaseActivity.hideProgress does.
 */
package tv.tok;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal spinner shown while the SDK waits for the server.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
