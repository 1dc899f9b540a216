/*
 * Adds nothing to AppCompatTextView; the (Context, AttributeSet) constructor is the one that
 * layout inflation calls.
 */
package tv.tok.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** The SDK's text view. */
public class TextView extends AppCompatTextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
