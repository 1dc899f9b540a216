/*
 * Screen that only ever reports a cancelled login: after the base activity's setup it presets
 * RESULT_CANCELED, enables back and finishes when the close view is tapped, so the caller always
 * receives a cancel.
 */
package tv.tok.ui.login;

import android.os.Bundle;
import android.view.View;

import tv.tok.BaseActivity;
import tv.tok.R;

/**
 * Stand-in for the Facebook sign-in service, which can't be had here: it says so and returns
 * RESULT_CANCELED.
 */
public class FacebookLoginActivity extends BaseActivity {

    public FacebookLoginActivity() {
        super(R.layout.toktv_activity_facebook_login);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports an aborted start, none of the setup below runs.
        if (isAborted()) {
            return;
        }
        // Set before any exit path, so back, close or the system finishing the screen all return
        // the same cancel.
        setResult(RESULT_CANCELED);
        setBackEnabled(true);
        findViewById(R.id.toktv_facebook_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
