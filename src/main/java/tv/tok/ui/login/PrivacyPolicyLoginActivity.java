/*
 * Shows the privacy policy and reports whether it was accepted. The result starts as
 * RESULT_CANCELED, so leaving any other way counts as a refusal. The accept button replaces that
 * result with RESULT_OK plus an acceptance record, then finishes.
 */
package tv.tok.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tv.tok.BaseActivity;
import tv.tok.R;

/**
 * The privacy policy a new account accepts. Accepting returns RESULT_OK with "privacy": the
 * policy's version and the time it was accepted; going back returns RESULT_CANCELED.
 */
public class PrivacyPolicyLoginActivity extends BaseActivity {

    public PrivacyPolicyLoginActivity() {
        super(R.layout.toktv_activity_privacy_policy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports an aborted start, the title, result and button are left
        // unset.
        if (isAborted()) {
            return;
        }
        setToolbarTitle(getString(R.string.toktv_privacy_policy_title));
        setResult(RESULT_CANCELED);
        findViewById(R.id.toktv_privacy_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US keeps the digits ASCII whatever the device language; the 'Z' is a
                // literal character, not a zone, so the UTC zone set on the next line is what
                // makes it true.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Intent result = new Intent();
                // The extra reads "<version>;<timestamp>": the version string from resources, a
                // semicolon, then the UTC time of the tap.
                result.putExtra("privacy", getString(R.string.toktv_privacy_policy_version) + ";" + format.format(new Date()));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
