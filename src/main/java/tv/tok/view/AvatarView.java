/*
 * Draws a user's avatar in the largest centered square: show() turns the User into a decoded photo
 * or an uppercase initial, and onDraw paints whichever it has. setUser moves the one follower
 * listener from the old user to the new one, so UserManager changes rerun show() until the view is
 * detached.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * A user's avatar: their vCard photo in a circle, or else the initial of their display name on a
 * round badge in the theme color.
 */
public class AvatarView extends View {

    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initial = "";
    private Bitmap photo;
    private User user;
    private final UserManager.UserListener follower = new UserManager.UserListener() {
        @Override
        public void onUserChanged(User changed) {
            show(changed);
        }
    };

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setColor(getResources().getColor(R.color.toktv_theme_color));
        letter.setColor(getResources().getColor(R.color.toktv_theme_color_over));
        letter.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows the user, and follows their changes until it leaves the screen. */
    public void setUser(User user) {
        if (this.user != null) {
            UserManager.removeListener(this.user, follower);
        }
        this.user = user;
        // The view shows what the User holds now right away, and the listener is registered before
        // the refresh is asked for, so a change it reports is not missed.
        show(user);
        if (user != null) {
            UserManager.addListener(user, follower);
            UserManager.refresh(getContext(), user);
        }
    }

    private void show(User user) {
        String name = user != null ? user.getDisplayName() : null;
        // Only the first char is taken, uppercased in the default locale: "maria" gives "M". A
        // null or empty name leaves an empty badge.
        initial = name != null && name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
        byte[] avatar = user != null ? user.getAvatar() : null;
        // A null avatar, or bytes that BitmapFactory cannot decode (it then returns null), falls
        // back to the initial badge.
        photo = avatar != null ? BitmapFactory.decodeByteArray(avatar, 0, avatar.length) : null;
        setContentDescription(name);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (user != null) {
            UserManager.removeListener(user, follower);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A 200x100 view gives size 100, a circle at (100, 50) of radius 50, and the whole bitmap
        // scaled into the square 50..150 by 0..100.
        float size = Math.min(getWidth(), getHeight());
        if (photo != null) {
            Path round = new Path();
            round.addCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, Path.Direction.CW);
            canvas.clipPath(round);
            canvas.drawBitmap(photo, null, new RectF((getWidth() - size) / 2f, (getHeight() - size) / 2f,
                    (getWidth() + size) / 2f, (getHeight() + size) / 2f), null);
            return;
        }
        circle.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, circle);
        letter.setTextSize(size / 2f);
        // The text size is half the square. Subtracting the mean of descent and ascent (ascent is
        // negative) centers the glyphs vertically on the middle.
        canvas.drawText(initial, getWidth() / 2f, getHeight() / 2f - (letter.descent() + letter.ascent()) / 2f, letter);
    }
}
