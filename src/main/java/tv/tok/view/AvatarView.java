package tv.tok.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tv.tok.R;
import tv.tok.user.User;

/**
 * A user's avatar: the initial of their display name on a round badge in the theme color.
 */
public class AvatarView extends View {

    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String initial = "";

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setColor(getResources().getColor(R.color.toktv_theme_color));
        letter.setColor(getResources().getColor(R.color.toktv_theme_color_over));
        letter.setTextAlign(Paint.Align.CENTER);
    }

    public void setUser(User user) {
        String name = user != null ? user.getDisplayName() : null;
        initial = name != null && name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
        setContentDescription(name);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        circle.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, circle);
        letter.setTextSize(size / 2f);
        canvas.drawText(initial, getWidth() / 2f, getHeight() / 2f - (letter.descent() + letter.ascent()) / 2f, letter);
    }
}
