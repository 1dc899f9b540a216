/*
 * Gives the SDK's screens a shared frame: a themed Toolbar on top and the subclass's layout
 * filling the rest, with the toolbar installed as the support action bar. When TokTv.init has not
 * run, onCreate finishes the activity at once instead of building views. The header, progress and
 * back helpers all rely on that frame. Permission results are passed on to PermissionUtils, so
 * pending permission requests hear of them.
 */
package tv.tok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tv.tok.permission.PermissionUtils;

/**
 * Base of the SDK's screens: the given layout under a toolbar. A screen opened before TokTv.init
 * finishes at once and reports isAborted(), and its subclass returns from onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The layout resource the subclass passes in; onCreate inflates it under the toolbar.
     */
    private final int layoutRes;
    private boolean aborted;
    private Toolbar toolbar;
    private LoadingDialog progressDialog;

    public BaseActivity(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without init, TokTv.getContext is null and the SDK cannot work, so no views are built.
        // The setters below call getSupportActionBar, which then has no bar, so they must not be
        // called on an aborted screen.
        if (!TokTv.isInitialized()) {
            aborted = true;
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The dark action-bar overlay gives the toolbar light title and icon colours to match the
        // theme colour set as its background.
        toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        toolbar.setBackgroundColor(getResources().getColor(R.color.toktv_theme_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.toktv_theme_color_over));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.toktv_theme_color_over));
        root.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout content = new FrameLayout(this);
        LayoutInflater.from(this).inflate(layoutRes, content, true);
        // A height of 0 with weight 1 makes the content take all the height the toolbar leaves.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // This must run after setContentView, because getSupportActionBar in setBackEnabled,
        // setToolbarTitle and setHeaderSubtitle returns this toolbar.
        setSupportActionBar(toolbar);
    }

    public boolean isAborted() {
        return aborted;
    }

    public void setBackEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    public void setToolbarTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    public void setHeaderSubtitle(CharSequence subtitle) {
        getSupportActionBar().setSubtitle(subtitle);
    }

    public void setHeaderClickListener(View.OnClickListener listener) {
        toolbar.setOnClickListener(listener);
    }

    public void showProgress() {
        // The dialog is created on first use and reused afterwards, so repeated show and hide
        // calls share one dialog.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key, so subclasses handle only
        // onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go on to PermissionUtils, which matches them to its own pending
        // requests.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
