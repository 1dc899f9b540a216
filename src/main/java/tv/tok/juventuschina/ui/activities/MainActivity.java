/*
 * Hosts every screen as a fragment in R.id.container. HomeFragment sits at the bottom and is added
 * once under the tag "home". A MatchFragment or ArticlePagerFragment goes over it on the back
 * stack when HomeFragment reports a choice through HomeListener. Each back stack change runs
 * updateToolbar, which reads the top fragment's title and actions through BaseFragment and
 * rebuilds the options menu, so the toolbar follows the top screen. The up arrow uses the same
 * back press that pops the stack.
 */
package tv.tok.juventuschina.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import tv.tok.TokTv;
import tv.tok.juventuschina.R;
import tv.tok.juventuschina.lightstreamer.NewsArticle;
import tv.tok.juventuschina.ui.activities.actions.ActionItem;
import tv.tok.juventuschina.ui.fragments.BaseFragment;
import tv.tok.juventuschina.ui.fragments.home.HomeFragment;
import tv.tok.juventuschina.ui.fragments.match.MatchFragment;
import tv.tok.juventuschina.ui.fragments.news.ArticlePagerFragment;

/**
 * The app's start: the home screen, and the article pager or the match screen over it. The
 * toolbar shows the current screen's title and actions.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.HomeListener {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TokTv.init(this);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fragments = getSupportFragmentManager();
        // After recreation the FragmentManager restores the home fragment itself, so it is found
        // by tag here and not added a second time.
        HomeFragment home = (HomeFragment) fragments.findFragmentByTag("home");
        if (home == null) {
            home = new HomeFragment();
            fragments.beginTransaction().add(R.id.container, home, "home").commit();
        }
        // Set on every creation, for a new or a restored fragment alike, because the listener is
        // this activity instance.
        home.setListener(this);
        fragments.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateToolbar();
            }
        });
        // Runs the add at once, so currentScreen finds the home fragment in the first toolbar
        // update below.
        fragments.executePendingTransactions();
        updateToolbar();
    }

    /**
     * The top screen is whatever fragment the container holds now; a fragment that is not a
     * BaseFragment counts as none.
     */
    private BaseFragment currentScreen() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    private void updateToolbar() {
        BaseFragment screen = currentScreen();
        String title = screen != null ? screen.getTitle(this) : null;
        // A null title, or no screen at all, falls back to the app name.
        toolbar.setTitle(title != null ? title : getString(R.string.app_name));
        // The up arrow shows only while a match or article screen is on the back stack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        // Makes the system call onCreateOptionsMenu again, so the menu holds the new screen's
        // actions.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        BaseFragment screen = currentScreen();
        ActionItem[] actions = screen != null ? screen.getActions(this) : null;
        if (actions != null) {
            for (final ActionItem action : actions) {
                // Items are added without ids, so a click reaches the item's own listener and
                // never the home check in onOptionsItemSelected.
                MenuItem item = menu.add(action.titleRes).setIcon(action.iconRes);
                item.setShowAsAction(action.showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        action.callback.onAction();
                        return true;
                    }
                });
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Pops the screen on top, just as the device's back key would.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMatchSelected(String dataId) {
        MatchFragment match = new MatchFragment();
        match.setMatchId(dataId);
        // replace takes the current screen out of the container, and addToBackStack lets back
        // restore it; the back stack listener then updates the toolbar.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, match)
                .addToBackStack("match")
                .commit();
    }

    @Override
    public void onArticlesSelected(NewsArticle[] articles, int selectedIndex) {
        ArticlePagerFragment pager = new ArticlePagerFragment();
        pager.setArticles(articles, selectedIndex);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, pager)
                .addToBackStack("articles")
                .commit();
    }
}
