/*
 * Fixed description of one toolbar action, built by a screen's getActions and turned into a menu
 * item by MainActivity.
 */
package tv.tok.juventuschina.ui.activities.actions;

/**
 * A toolbar action of a screen: icon, title, whether it shows as an icon in the bar (else in the
 * overflow menu), and what it does.
 */
public class ActionItem {
    public final int iconRes;
    public final int titleRes;
    /**
     * true maps to SHOW_AS_ACTION_IF_ROOM, false to SHOW_AS_ACTION_NEVER.
     */
    public final boolean showAsAction;
    public final ActionCallback callback;

    public ActionItem(int iconRes, int titleRes, boolean showAsAction, ActionCallback callback) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.showAsAction = showAsAction;
        this.callback = callback;
    }
}
