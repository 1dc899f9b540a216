/*
 * MainActivity calls onAction from the menu item's click listener and then consumes the click.
 */
package tv.tok.juventuschina.ui.activities.actions;

/** Runs when its toolbar action is tapped. */
public interface ActionCallback {
    void onAction();
}
