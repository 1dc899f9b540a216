/*
 * Base of the screens MainActivity stacks in its container; MainActivity asks both methods again
 * after every back stack change, when it updates the toolbar and rebuilds the menu.
 */
package tv.tok.juventuschina.ui.fragments;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import tv.tok.juventuschina.ui.activities.actions.ActionItem;

/**
 * A screen of the app: the activity shows its title (null for the app's name) and its actions
 * (null for none) in the toolbar.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    public abstract String getTitle(Context context);

    @Nullable
    public abstract ActionItem[] getActions(Context context);
}
