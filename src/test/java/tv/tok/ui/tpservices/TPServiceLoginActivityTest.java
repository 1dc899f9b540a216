/*
 * Drives the email sign-in activity against the ChatServer rule. open initialises the library on
 * the Robolectric application and starts the activity with a "topic" extra. The activity's outcome
 * is checked through a broadcast whose action is that topic and whose int "result" extra holds the
 * result code, which resultBroadcast looks for. The tests cover a new address that goes through
 * the privacy policy screen, an address already registered that needs its password, and a
 * malformed address. One test also builds a second activity with a "style" extra to check text
 * colours.
 */
package tv.tok.ui.tpservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.tok.ChatServer.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.tok.ChatServer;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.auth.Session;
import tv.tok.ui.login.PrivacyPolicyLoginActivity;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailResponse;

/**
 * The sign-in screen against the chat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TPServiceLoginActivityTest {
    /**
     * Each test gets its own rule instance, so registrations from one test do not reach another.
     */
    @Rule public ChatServer chatServer = new ChatServer();

    private Application app;
    private TPServiceLoginActivity activity;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // TokTv.init runs on each test's application before any activity is built.
        TokTv.init(app);
        Intent intent = new Intent(app, TPServiceLoginActivity.class).putExtra("topic", "test.login");
        activity = Robolectric.buildActivity(TPServiceLoginActivity.class, intent).setup().get();
    }

    @Test
    public void aStyleWithoutColoursShowsTheTextsInTheDefaultForeground() {
        // Passes a style resource as the "style" extra. The welcome text is expected in the
        // default foreground colour resource.
        Intent intent = new Intent(app, TPServiceLoginActivity.class).putExtra("style", R.style.TokTv_Dialog);
        TPServiceLoginActivity styled = Robolectric.buildActivity(TPServiceLoginActivity.class, intent).setup().get();
        assertEquals(app.getColor(R.color.toktv_tpservicelogin_def_fg),
                ((TextView) styled.findViewById(R.id.toktv_welcome_message)).getCurrentTextColor());
    }

    private void enterEmail(String email) {
        // Opens the register form, types the address and submits. Nothing here waits, so callers
        // await whatever outcome they expect.
        activity.findViewById(R.id.toktv_action_register).performClick();
        ((TextView) activity.findViewById(R.id.toktv_email_address)).setText(email);
        activity.findViewById(R.id.toktv_email_register).performClick();
    }

    private boolean resultBroadcast(int result) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Scans every broadcast sent so far rather than only the latest, so later broadcasts
            // cannot hide the result.
            if ("test.login".equals(intent.getAction()) && intent.getIntExtra("result", 0) == result) return true;
        }
        return false;
    }

    @Test
    public void aNewEmailRegistersLogsInAndBroadcastsTheResult() throws Exception {
        enterEmail("Ann.Lee@mail.example");
        // Registering a new address first starts the privacy policy screen for a result; await
        // returns that pending request's intent.
        Intent privacy = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        assertEquals(PrivacyPolicyLoginActivity.class.getName(), privacy.getComponent().getClassName());
        // Answers RESULT_OK with a "privacy" extra, which lets registration continue.
        shadowOf(activity).receiveResult(privacy, Activity.RESULT_OK, new Intent().putExtra("privacy", "policy-1;now"));

        await(() -> resultBroadcast(Activity.RESULT_OK));
        assertTrue(activity.isFinishing());
        assertTrue(Session.isRegistered());
        // The expected display name is the part of the address before @, in lower case.
        assertEquals("ann.lee", Session.getCurrentUser().getDisplayName());
        // Waits for exactly one entry in the server's registration log directory after this single
        // registration.
        final File log = new File(chatServer.data(), "toktv%2elocal/toktv_registration_log");
        await(() -> log.list() != null && log.list().length == 1);
    }

    @Test
    public void aTakenEmailAsksForThePasswordThatMustBeRight() throws Exception {
        final AtomicReference<Object> registered = new AtomicReference<>();
        // Registers the address straight through the client so the screen meets an address already
        // taken. Success and error share one reference, so await returns on either. The cast then
        // fails the test if it was an error.
        TokTvClient.getInstance().registerEmail("bo@mail.example", null, null,
                new TokTvClient.Callback<RegistrationEmailResponse, RegistrationEmailException>() {
                    @Override public void onSuccess(RegistrationEmailResponse result) { registered.set(result); }
                    @Override public void onError(RegistrationEmailException error) { registered.set(error); }
                });
        String password = ((RegistrationEmailResponse) await(registered::get)).getPassword();

        enterEmail("bo@mail.example");
        // A taken address reveals the password field and shows the conflict toast.
        await(() -> activity.findViewById(R.id.toktv_email_password).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.toktv_login_alert_registration_msg_conflict), ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.toktv_email_password)).setText("wrong");
        activity.findViewById(R.id.toktv_email_login).performClick();
        // Waits until the latest dialog is an AlertDialog, then checks its title is the login
        // failure one.
        AlertDialog failure = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(activity.getString(R.string.toktv_login_alert_login_failure_title), shadowOf(failure).getTitle());
        // Dismisses the failure dialog before the second attempt.
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((TextView) activity.findViewById(R.id.toktv_email_password)).setText(password);
        activity.findViewById(R.id.toktv_email_login).performClick();
        await(() -> resultBroadcast(Activity.RESULT_OK));
        assertTrue(activity.isFinishing());
        // the next sign-in screen offers the address as it was typed
        Intent again = new Intent(app, TPServiceLoginActivity.class).putExtra("topic", "test.login");
        // A fresh activity with the same topic; the address must come back with its original
        // letter case.
        activity = Robolectric.buildActivity(TPServiceLoginActivity.class, again).setup().get();
        assertEquals("bo@mail.example", ((TextView) activity.findViewById(R.id.toktv_email_address)).getText().toString());
    }

    @Test
    public void anInvalidEmailIsRefusedAtOnce() {
        // The refusal is synchronous: no await is needed before the toast appears, and the
        // password field stays hidden.
        enterEmail("not an address");
        assertEquals(activity.getString(R.string.toktv_login_toast_invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.toktv_email_password).getVisibility());
    }
}
