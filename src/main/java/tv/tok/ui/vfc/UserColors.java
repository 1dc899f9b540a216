/*
 * Gives each username one of eight name colours by hashing it, so a member's name looks the same
 * in every message.
 */
package tv.tok.ui.vfc;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import tv.tok.R;
import tv.tok.user.User;

/**
 * Each member's name has one of the chat's name colours, the same for them every time.
 */
class UserColors {
    private static final int[] COLORS = {R.color.toktv_vfc_display_name_fg_01, R.color.toktv_vfc_display_name_fg_02,
            R.color.toktv_vfc_display_name_fg_03, R.color.toktv_vfc_display_name_fg_04, R.color.toktv_vfc_display_name_fg_05,
            R.color.toktv_vfc_display_name_fg_06, R.color.toktv_vfc_display_name_fg_07, R.color.toktv_vfc_display_name_fg_08};

    static int getDisplayNameColor(Context context, User user) {
        // Clearing the sign bit keeps the hash non-negative before the modulo, e.g. hash -1
        // becomes 2147483647, and 2147483647 % 8 = 7.
        return ContextCompat.getColor(context, COLORS[(user.getUsername().hashCode() & 0x7fffffff) % COLORS.length]);
    }
}
