/*
 * Runs the sign-in screen for a third-party service and reports the outcome as a broadcast whose
 * action is the "topic" extra, then finishes. onCreate themes the views and picks which entry
 * buttons to show: a registered LoginHandler goes through ConnectionManager, and otherwise
 * Facebook login or the email flow is offered. The email flow moves through the numbered states
 * kept in the state field: entering an address registers it, and a conflict on registration leads
 * to password entry and a normal login. Successful registrations may first pass through the
 * privacy policy activity, with the credentials parked in pendingUser and pendingPassword until
 * onActivityResult resumes with performLogin.
 */
package tv.tok.ui.tpservices;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import tv.tok.Analytics;
import tv.tok.AppConfig;
import tv.tok.BaseActivity;
import tv.tok.ConnectionManager;
import tv.tok.IdentityProvider;
import tv.tok.LoginHandler;
import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.auth.LoginRequest;
import tv.tok.auth.Session;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.ColorUtils;
import tv.tok.util.DialogUtils;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.StringUtils;
import tv.tok.util.ThemeColors;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.ui.login.PrivacyPolicyLoginActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.EditText;
import tv.tok.view.ImageView;
import tv.tok.view.TextView;
import tv.tok.view.anim.ViewFader;
import tv.tok.view.anim.ViewSlider;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationemail.RegistrationEmailResponse;

public class TPServiceLoginActivity extends BaseActivity {

    private static final String logTag = AppConfig.LOG_TAG + ".TPServiceLoginActivity";

    /**
     * Shared main-looper handler that the three show methods use to delay focusing a field and
     * opening the keyboard by 300 ms.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The two screens swap roles in showInitialScreen and showEmailEntry: the primary one holds
     * the entry buttons and the secondary one holds the email form.
     */
    private ViewGroup primaryScreen;
    private ViewGroup secondaryScreen;

    private View emailPlaceholder;
    private EditText emailAddress;
    private EditText emailPassword;
    private TextView emailRegister;
    private TextView emailLogin;
    private TextView emailForgotPassword;

    /**
     * Set only when an email registration succeeds while the privacy policy flag is on, and read
     * back when request code 20 returns; both must be non-null for the login to go ahead.
     */
    private User pendingUser;
    private String pendingPassword;

    /**
     * Action of the result broadcast sent by finishWithResult; when it is null or empty no
     * broadcast is sent and the activity just finishes.
     */
    private String topic;
    // the listener of the connection attempt under way, if any
    private ConnectionManager.ConnectionListener connectionListener;
    // 1: initial screen, 2: email entry, 3: password entry
    private int state;

    /**
     * Passes the layout resource to BaseActivity, which is expected to set up the content before
     * findViewById is used in onCreate.
     */
    public TPServiceLoginActivity() {
        super(R.layout.toktv_activity_tpservicelogin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAborted()) {
            return;
        }

        // Every session starts on the initial screen; onBackPressed and the show methods read and
        // update this value.
        state = 1;

        Intent intent = getIntent();
        topic = intent.getStringExtra("topic");

        // The "style" extra selects the theme resource that all styled lookups below read from;
        // each color lookup takes a default color that is used when the theme does not define the
        // attribute.
        int theme = intent.getIntExtra("style", R.style.TokTv_TPServiceLogin_View);

        int fgColor = ThemeColors.getStyledColor(this, theme, R.attr.toktvTPServiceLoginForegroundColor,
                ThemeColors.getColor(this, R.color.toktv_tpservicelogin_def_fg));
        int bgColor = ThemeColors.getStyledColor(this, theme, R.attr.toktvTPServiceLoginBackgroundColor,
                ThemeColors.getColor(this, R.color.toktv_tpservicelogin_def_bg));
        int backActionColor = ThemeColors.getStyledColor(this, theme, R.attr.toktvTPServiceLoginBackActionColor,
                ThemeColors.getColor(this, R.color.toktv_tpservicelogin_def_fg));

        // These lookups have no fallback and may return null; the null cases below hide the
        // matching views or use a default text.
        Drawable bgImage = ThemeColors.getStyledDrawable(this, theme, R.attr.toktvTPServiceLoginBackgroundImage);
        Drawable logoImage = ThemeColors.getStyledDrawable(this, theme, R.attr.toktvTPServiceLoginLogoImage);

        String message = ThemeColors.getStyledString(this, theme, R.attr.toktvTPServiceLoginWelcomeMessage);

        int buttonBgColor = ThemeColors.getStyledColor(this, theme, R.attr.toktvTPServiceLoginButtonBackgroundColor,
                ThemeColors.getColor(this, R.color.toktv_theme_color));
        int buttonFgColor = ThemeColors.getStyledColor(this, theme, R.attr.toktvTPServiceLoginButtonForegroundColor,
                ThemeColors.getColor(this, R.color.toktv_theme_color_over));

        // Two separate drawables are loaded so that each can get its own MULTIPLY filter: the
        // normal one is tinted with the button color, and the pressed one with that color shaded
        // by 0.2.
        Drawable buttonDrawable = ThemeColors.getDrawable(this, R.drawable.toktv_tpservicelogin_button_bg);
        buttonDrawable.setColorFilter(
                new PorterDuffColorFilter(buttonBgColor, PorterDuff.Mode.MULTIPLY));

        Drawable pressedButtonDrawable = ThemeColors.getDrawable(this, R.drawable.toktv_tpservicelogin_button_bg);
        pressedButtonDrawable.setColorFilter(
                new PorterDuffColorFilter(ColorUtils.shade(buttonBgColor, 0.2f), PorterDuff.Mode.MULTIPLY));

        // A StateListDrawable uses the first entry whose states match, so the empty state set,
        // which matches everything, has to be added last or the pressed and selected looks would
        // never show.
        StateListDrawable backgroundSelector = new StateListDrawable();
        backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, pressedButtonDrawable);
        backgroundSelector.addState(new int[]{android.R.attr.state_selected}, pressedButtonDrawable);
        backgroundSelector.addState(new int[]{}, buttonDrawable);

        View root = findViewById(R.id.toktv_root);

        primaryScreen = (ViewGroup) findViewById(R.id.toktv_login_screen1);
        secondaryScreen = (ViewGroup) findViewById(R.id.toktv_login_screen2);

        ImageView actionBack = (ImageView) findViewById(R.id.toktv_back);
        ImageView background = (ImageView) findViewById(R.id.toktv_background);
        ImageView logo1 = (ImageView) findViewById(R.id.toktv_welcome_logo);
        TextView message1 = (TextView) findViewById(R.id.toktv_welcome_message);
        TextView registerAction = (TextView) findViewById(R.id.toktv_action_register);
        TextView facebookAction = (TextView) findViewById(R.id.toktv_action_register_facebook);
        TextView emailRegisterAction = (TextView) findViewById(R.id.toktv_action_register_email);
        ImageView logo2 = (ImageView) findViewById(R.id.toktv_email_logo);
        emailPlaceholder = findViewById(R.id.toktv_email_placeholder);
        emailAddress = (EditText) findViewById(R.id.toktv_email_address);
        emailPassword = (EditText) findViewById(R.id.toktv_email_password);
        emailRegister = (TextView) findViewById(R.id.toktv_email_register);
        emailLogin = (TextView) findViewById(R.id.toktv_email_login);
        emailForgotPassword = (TextView) findViewById(R.id.toktv_email_forgot_password);

        root.setBackgroundColor(bgColor);

        actionBack.setTokTvColorFilter(backActionColor);

        if (bgImage != null) {
            background.setImageDrawable(bgImage);
        } else {
            background.setVisibility(View.GONE);
        }

        if (logoImage != null) {
            logo1.setImageDrawable(logoImage);
            logo2.setImageDrawable(logoImage);
        } else {
            logo1.setVisibility(View.GONE);
            logo2.setVisibility(View.GONE);
        }

        if (message != null) {
            message1.setText(message);
        } else {
            message1.setText(R.string.toktv_tpservicelogin_def_message);
        }
        message1.setTextColor(fgColor);

        registerAction.setBackground(backgroundSelector);
        registerAction.setTextColor(buttonFgColor);

        emailRegisterAction.setTextColor(fgColor);

        emailRegister.setBackground(backgroundSelector);
        emailLogin.setBackground(backgroundSelector);

        emailForgotPassword.setTextColor(fgColor);

        // Fills in the address from the last successful login for the current identity provider;
        // the key is built the same way performLogin builds it when it saves the username.
        String emailAddr = AppConfig.getPreferences(this)
                .getString("lastLoginUsername." + IdentityProvider.get(this).getId(), null);
        if (!StringUtils.isEmpty(emailAddr)) {
            emailAddress.setText(emailAddr);
        }

        actionBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }

        });

        // Read once here; its presence decides both the button layout below and what the register
        // button does.
        final LoginHandler loginHandler = TokTv.getLoginHandler();

        registerAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loginHandler != null) {
                    connectAndRegister();
                } else {
                    showEmailEntry();
                }
            }

        });

        facebookAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startFacebookLogin();
            }

        });

        emailRegisterAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEmailEntry();
            }

        });

        // Decides which entry actions are visible. With a LoginHandler only the register button
        // shows. Without one, Facebook login shows its own button plus the email link when email
        // login is on. With email login alone the register button shows and leads to email entry.
        // With neither, no action is shown.
        if (loginHandler != null) {
            registerAction.setVisibility(View.VISIBLE);
            facebookAction.setVisibility(View.GONE);
            emailRegisterAction.setVisibility(View.GONE);
        } else {
            if (AppConfig.facebookLoginEnabled) {
                registerAction.setVisibility(View.GONE);
                facebookAction.setVisibility(View.VISIBLE);
                if (TokTv.isEmailLoginEnabled()) {
                    emailRegisterAction.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the link's space in the layout, so the
                    // Facebook button does not move.
                    emailRegisterAction.setVisibility(View.INVISIBLE);
                }
            } else {
                if (TokTv.isEmailLoginEnabled()) {
                    registerAction.setVisibility(View.VISIBLE);
                    facebookAction.setVisibility(View.GONE);
                    emailRegisterAction.setVisibility(View.GONE);
                } else {
                    registerAction.setVisibility(View.GONE);
                    facebookAction.setVisibility(View.GONE);
                    emailRegisterAction.setVisibility(View.GONE);
                }
            }
        }

        emailRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                registerWithEmail();
            }

        });

        emailLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginWithEmail();
            }

        });

        emailForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recoverPassword();
            }

        });

    }

    /**
     * Back steps through the states: from password entry (3) it returns to email entry without
     * swapping screens, from email entry (2) it returns to the initial screen, and only from the
     * initial screen does it report RESULT_CANCELED and leave.
     */
    @Override
    public void onBackPressed() {
        if (state == 3) {
            showEmailEntryInstant();
        } else if (state == 2) {
            showInitialScreen();
        } else {
            finishWithResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Only the connection listener is detached here; pending email, login or reset callbacks are
     * not cancelled.
     */
    @Override
    protected void onDestroy() {
        // An attempt still under way must not act on this screen once it is gone.
        ConnectionManager.getInstance().removeListener(connectionListener);
        super.onDestroy();
    }

    /**
     * Code 10 comes from startFacebookLogin and code 20 from the privacy policy step in
     * registerWithEmail. A failed Facebook result leaves this screen open, with no message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            // facebook registration.
            if (resultCode == RESULT_OK) {
                // we came back from registration successfully
                finishWithResult(RESULT_OK);
            }
        } else if (requestCode == 20) {
            // The "privacy" extra becomes the token that performLogin later sends with
            // logEmailRegistration; in the other case the progress shown by registerWithEmail is
            // cleared and the user stays on the email form.
            if (resultCode == RESULT_OK && pendingUser != null && pendingPassword != null) {
                String token = data.getStringExtra("privacy");
                performLogin(pendingUser, pendingPassword, true, token);
            } else {
                hideProgress();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With RESULT_OK (-1) the receiver gets "result" = -1; with RESULT_CANCELED it gets 0.
     */
    private void finishWithResult(int result) {
        if (!StringUtils.isEmpty(topic)) {
            Intent intent = new Intent(topic);
            intent.putExtra("result", result);
            sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Hides the keyboard, then swaps the screens back by passing the secondary screen to
     * ViewSlider and the primary one to ViewFader, the reverse of showEmailEntry.
     */
    private void showInitialScreen() {

        state = 1;

        KeyboardUtils.hideKeyboard(emailAddress);

        ViewSlider.create(secondaryScreen, null, null).start();
        ViewFader.create(primaryScreen, null, null).start();

    }

    /**
     * Used when coming from the initial screen. The layout transition is cleared so the field
     * changes below happen at once while the screens are swapped, unlike showEmailEntryInstant,
     * which keeps the current screen and animates the changes.
     */
    private void showEmailEntry() {

        state = 2;

        secondaryScreen.setLayoutTransition(null);

        emailAddress.setEnabled(true);
        // In this state the Done action of the address field registers the address; the listener
        // ignores actionId and returns true, so any editor action counts.
        emailAddress.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailPassword.setImeOptions(EditorInfo.IME_ACTION_NONE);
        emailAddress.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                registerWithEmail();
                return true;
            }
        });

        // The placeholder stays INVISIBLE so it keeps its space while the password field is GONE;
        // showPasswordEntry reverses the two, which keeps the form at a similar height.
        emailPlaceholder.setVisibility(View.INVISIBLE);

        emailPassword.setVisibility(View.GONE);

        emailRegister.setVisibility(View.VISIBLE);
        emailLogin.setVisibility(View.INVISIBLE);
        emailForgotPassword.setVisibility(View.INVISIBLE);

        ViewSlider.create(primaryScreen, null, null).start();
        ViewFader.create(secondaryScreen, null, null).start();

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                emailAddress.requestFocus();
                KeyboardUtils.showKeyboard(emailAddress);
            }
        }, 300L);

    }

    /**
     * Used when going back from password entry: the email form is already on screen, so no screens
     * are swapped and a LayoutTransition animates the field changes instead.
     */
    private void showEmailEntryInstant() {

        state = 2;

        secondaryScreen.setLayoutTransition(new LayoutTransition());

        emailAddress.setEnabled(true);
        emailAddress.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailPassword.setImeOptions(EditorInfo.IME_ACTION_NONE);
        emailAddress.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                registerWithEmail();
                return true;
            }
        });

        emailPlaceholder.setVisibility(View.INVISIBLE);

        emailPassword.setVisibility(View.GONE);

        emailRegister.setVisibility(View.VISIBLE);
        emailLogin.setVisibility(View.INVISIBLE);
        emailForgotPassword.setVisibility(View.INVISIBLE);

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                emailAddress.requestFocus();
                KeyboardUtils.showKeyboard(emailAddress);
            }
        }, 300L);

    }

    /**
     * Reached only when registration reports a conflict, meaning the address already has an
     * account. The address is locked so it cannot change while the user types the password, and
     * Done on the password field starts loginWithEmail.
     */
    private void showPasswordEntry() {

        state = 3;

        secondaryScreen.setLayoutTransition(new LayoutTransition());

        emailAddress.setEnabled(false);
        emailAddress.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        emailPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Clears the register-on-Done listener so the locked address field can no longer start a
        // registration.
        emailAddress.setOnEditorActionListener(null);
        emailPassword.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                loginWithEmail();
                return true;
            }
        });

        emailPlaceholder.setVisibility(View.GONE);

        emailPassword.setVisibility(View.VISIBLE);

        emailRegister.setVisibility(View.INVISIBLE);
        emailLogin.setVisibility(View.VISIBLE);
        emailForgotPassword.setVisibility(View.VISIBLE);

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                emailPassword.requestFocus();
                KeyboardUtils.showKeyboard(emailPassword);
            }
        }, 300L);

    }

    /**
     * Request code 10 is matched in onActivityResult, which finishes with RESULT_OK when Facebook
     * login succeeds.
     */
    private void startFacebookLogin() {
        Intent intent = new Intent(this, FacebookLoginActivity.class);
        ActivityLauncher.startForResult(this, intent, 10);
    }

    private void connectAndRegister() {

        // The listener removes itself on success or failure, so it reacts to one connection
        // attempt only. It is added before login() so that no event is missed, and replaces the
        // one of an earlier tap.
        ConnectionManager.getInstance().removeListener(connectionListener);
        // While connecting, progress is shown. On success the screen finishes with RESULT_OK; on
        // failure a general error toast is shown and the user stays on the initial screen.
        connectionListener = new ConnectionManager.ConnectionListener() {

            @Override
            public void onConnecting() {
                showProgress();
            }

            @Override
            public void onConnected() {
                ConnectionManager.getInstance().removeListener(this);
                hideProgress();
                finishWithResult(RESULT_OK);
            }

            @Override
            public void onConnectionFailed() {
                ConnectionManager.getInstance().removeListener(this);
                hideProgress();
                showToast(R.string.toktv_toast_general_error);
            }

        };

        ConnectionManager.getInstance().addListener(connectionListener);

        TokTv.getLoginHandler().login();

    }

    /**
     * Trims the address but, unlike loginWithEmail and recoverPassword, does not lower-case it.
     * The server is asked to register it, and the response supplies the username and password used
     * for the login that follows.
     */
    private void registerWithEmail() {

        String emailAddr = emailAddress.getText().toString().trim();

        if (!StringUtils.isValidEmail(emailAddr)) {
            showToast(R.string.toktv_login_toast_invalid_email);
            emailAddress.requestFocus();
            KeyboardUtils.showKeyboard(emailAddress);
            return;
        }

        showProgress();

        // The two nulls are passed as they stand; the callback below handles both outcomes.
        TokTvClient.getInstance().registerEmail(emailAddr, null, null,

                new TokTvClient.Callback<RegistrationEmailResponse, RegistrationEmailException>() {

                    @Override
                    public void onSuccess(RegistrationEmailResponse response) {
                        KeyboardUtils.hideKeyboard(emailAddress);
                        try {

                            // Any exception thrown while handling the response is caught below and
                            // sent to onError as a non-conflict error, so the user sees the
                            // general error toast.
                            User user = UserManager.fromUsername(TPServiceLoginActivity.this, response.getUsername());
                            String pass = response.getPassword();

                            Analytics.trackEvent(TPServiceLoginActivity.this, "User",
                                    "Registration", "Email", 1L);

                            // When the privacy policy flag is on, the login waits for the policy
                            // activity (code 20) and onActivityResult picks up the stored
                            // credentials; otherwise the login starts at once, with no privacy
                            // token.
                            if (getResources().getBoolean(R.bool.toktv_privacy_policy)) {
                                pendingUser = user;
                                pendingPassword = pass;
                                ActivityLauncher.startForResult(TPServiceLoginActivity.this,
                                        new Intent(TPServiceLoginActivity.this, PrivacyPolicyLoginActivity.class), 20);
                            } else {
                                performLogin(user, pass, true, null);
                            }

                        } catch (Exception e) {
                            Log.e(logTag, "unable to handle success email registration response", e);
                            onError(new RegistrationEmailException(
                                    "unable to handle success email registration response", e));
                        }
                    }

                    @Override
                    public void onError(RegistrationEmailException e) {
                        hideProgress();
                        // A null exception counts as a general failure. A conflict hides the
                        // progress, shows the conflict message and moves to password entry (state
                        // 3), so the existing account can be signed in with its password.
                        if (e != null && e.isConflict()) {
                            showToast(R.string.toktv_login_alert_registration_msg_conflict);
                            showPasswordEntry();
                        } else {
                            Log.e(logTag, "unable to register with email", e);
                            // The final argument 0 records a failed registration; the success path
                            // records 1.
                            Analytics.trackEvent(TPServiceLoginActivity.this, "User",
                                    "Registration", "Email", 0L);
                            showToast(R.string.toktv_toast_general_error);
                        }
                    }

                });

    }

    private void loginWithEmail() {

        String emailAddr = emailAddress.getText().toString().trim().toLowerCase();
        String password = emailPassword.getText().toString();

        if (!StringUtils.isValidEmail(emailAddr)) {
            showToast(R.string.toktv_login_toast_invalid_email);
            emailAddress.requestFocus();
            KeyboardUtils.showKeyboard(emailAddress);
            return;
        }

        // A failed check returns before any network call, leaving focus and the keyboard on the
        // field that needs input.
        if (!StringUtils.isNotEmpty(password)) {
            showToast(R.string.toktv_login_toast_missing_password);
            emailPassword.requestFocus();
            KeyboardUtils.showKeyboard(emailPassword);
            return;
        }

        KeyboardUtils.hideKeyboard(emailPassword);

        User user = UserManager.fromEmail(this, emailAddr);

        performLogin(user, password, false, null);

    }

    /**
     * Shows progress and starts a session login for the user's username. Each of the three
     * outcomes hides the progress first. Success saves the username for prefilling, may log the
     * registration, and then finishes with RESULT_OK. Wrong credentials open a dialog, and other
     * errors show a toast, leaving the screen open in both cases.
     */
    private void performLogin(final User user, String password, final boolean logRegistration, final String privacy) {

        showProgress();

        Session.login(this, new LoginRequest(user.getUsername(), password, null, logRegistration, true), new Session.LoginCallback() {

                    @Override
                    public void onSuccess() {

                        // The key includes the identity provider id, so each provider keeps its
                        // own remembered username; onCreate reads this same key.
                        SharedPreferences.Editor editor = AppConfig.getPreferences(TPServiceLoginActivity.this).edit();
                        editor.putString("lastLoginUsername." +
                                IdentityProvider.get(TPServiceLoginActivity.this).getId(), user.getUsername());
                        editor.apply();

                        // Only registrations that went through the privacy policy carry a token.
                        // The log call is not awaited: the screen finishes right away, and a
                        // failure is only written to the log.
                        if (logRegistration && privacy != null) {
                            TokTvClient.getInstance().logEmailRegistration(privacy, new TokTvClient.Callback<Void, Exception>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // no-op.
                                }

                                @Override
                                public void onError(Exception e) {
                                    Log.e(logTag, "unable to log email registration", e);
                                }
                            });
                        }

                        hideProgress();
                        finishWithResult(RESULT_OK);

                    }

                    @Override
                    public void onInvalidCredentials() {

                        hideProgress();

                        // The dialog cannot be cancelled, so the user has to press close, which
                        // clears the password field and returns focus to it for another try.
                        AlertDialog.Builder b = new AlertDialog.Builder(
                                new ContextThemeWrapper(TPServiceLoginActivity.this, R.style.TokTv_Dialog));
                        b.setTitle(R.string.toktv_login_alert_login_failure_title);
                        b.setMessage(R.string.toktv_login_alert_login_failure_msg);
                        b.setPositiveButton(R.string.toktv_close, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                                emailPassword.setText("");
                                emailPassword.requestFocus();
                                KeyboardUtils.showKeyboard(emailPassword);
                            }
                        });
                        b.setCancelable(false);
                        b.show();

                    }

                    @Override
                    public void onError(Exception e) {
                        hideProgress();
                        // The username is written to the error log along with the exception.
                        Log.e(logTag, "unable to login with user: " + user.getUsername(), e);
                        showToast(R.string.toktv_toast_general_error);
                    }

                });

    }

    /**
     * An invalid address makes this method do nothing at all, with no message. For a valid one, a
     * reset is requested for the user built from the lower-cased address, and both outcomes are
     * reported in a dialog with the same title.
     */
    private void recoverPassword() {

        String emailAddr = emailAddress.getText().toString().trim().toLowerCase();

        if (StringUtils.isValidEmail(emailAddr)) {

            showProgress();

            User user = UserManager.fromEmail(this, emailAddr);

            TokTvClient.getInstance().resetPassword(user, new TokTvClient.Callback<Void, Exception>() {

                @Override
                public void onSuccess(Void result) {
                    hideProgress();
                    DialogUtils.createMessageDialog(TPServiceLoginActivity.this,
                            R.string.toktv_login_alert_password_reset_title,
                            R.string.toktv_login_alert_password_reset_success).show();
                }

                @Override
                public void onError(Exception error) {
                    hideProgress();
                    DialogUtils.createMessageDialog(TPServiceLoginActivity.this,
                            R.string.toktv_login_alert_password_reset_title,
                            R.string.toktv_login_alert_password_reset_failure).show();
                }

            });

            // The analytics event is recorded as soon as the request is sent, before its outcome
            // is known, so it counts reset attempts rather than successful resets.
            Analytics.trackEvent(this, "User", "Recover Password", null, null);

        }

    }

    /**
     * All toasts on this screen use the long duration and take a string resource id.
     */
    private void showToast(int resource) {
        Toast.makeText(this, resource, Toast.LENGTH_LONG).show();
    }

}
