package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.tok.user.User;

/** Shows a user's display name. */
public class UserDisplayNameView extends TextView {

    public UserDisplayNameView(Context context) {
        super(context);
    }

    public UserDisplayNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUser(User user) {
        setText(user != null ? user.getDisplayName() : null);
    }
}
