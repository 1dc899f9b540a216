/*
 * Adds nothing to AppCompatEditText; the (Context, AttributeSet) constructor is the one that
 * layout inflation calls.
 */
package tv.tok.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/** The SDK's text field. */
public class EditText extends AppCompatEditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
