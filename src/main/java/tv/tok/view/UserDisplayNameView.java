/*
 * Keeps the text equal to a user's display name. setUser shows the current name, moves the
 * follower listener to the new user and asks UserManager for a refresh, whose changes arrive
 * through follower; detaching stops them.
 */
package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.tok.user.User;
import tv.tok.user.UserManager;

/** Shows a user's display name (their vCard nickname once read). */
public class UserDisplayNameView extends TextView {

    private User user;
    private final UserManager.UserListener follower = new UserManager.UserListener() {
        @Override
        public void onUserChanged(User changed) {
            setText(changed.getDisplayName());
        }
    };

    public UserDisplayNameView(Context context) {
        super(context);
    }

    public UserDisplayNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the user's name, and follows its changes until it leaves the screen. */
    public void setUser(User user) {
        if (this.user != null) {
            UserManager.removeListener(this.user, follower);
        }
        this.user = user;
        // A null user clears the text, since TextView shows null as empty, and no listener is
        // added.
        setText(user != null ? user.getDisplayName() : null);
        if (user != null) {
            UserManager.addListener(user, follower);
            UserManager.refresh(getContext(), user);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (user != null) {
            UserManager.removeListener(user, follower);
        }
    }
}
