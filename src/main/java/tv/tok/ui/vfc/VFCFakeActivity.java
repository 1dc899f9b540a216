package tv.tok.ui.vfc;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tv.tok.AppConfig;
import tv.tok.AppResources;
import tv.tok.Analytics;
import tv.tok.BaseActivity;
import tv.tok.ConnectionManager;
import tv.tok.LoginHandler;
import tv.tok.TokTv;
import tv.tok.auth.Session;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.permission.PermissionUtils;
import tv.tok.ui.chat.ChatSoundView;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.ui.tpservices.TPServiceLoginActivity;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.StringUtils;
import tv.tok.util.ThemeColors;
import tv.tok.xmpp.TokTvClient;

public class VFCFakeActivity extends BaseActivity {

    /**
     * Stays null when onCreate returns early, so onResume and onPause skip the connection
     * listener.
     */
    private enum Type {LOCATION, LOGIN}

    private Chat chat = null;
    private Type type = null;

    /**
     * Finishes on connect or authentication; a disconnect only calls through to the base listener.
     */
    private final ConnectionManager.ConnectionListener connectionListener = new ConnectionManager.ConnectionListener() {
        @Override
        public void onConnected() {
            super.onConnected();
            finish();
        }

        @Override
        public void onAuthenticated() {
            super.onAuthenticated();
            finish();
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
        }
    };

    public VFCFakeActivity() {
        super(AppResources.layout.toktv_activity_vfc_fake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base activity may abort during onCreate; the later lifecycle methods check isAborted
        // for the same reason.
        if (isAborted()) {
            return;
        }

        // A missing or empty id and an id with no matching chat both end with a toast and finish.
        String vfcId = getIntent().getStringExtra("vfcId");

        if (StringUtils.isEmpty(vfcId)) {
            Log.e(AppConfig.LOG_TAG, "VFCActivity launched without vfcId parameter");
            Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();

            return;
        }

        chat = ChatManager.getChat(this, vfcId, false);

        if (chat == null) {
            Log.e(AppConfig.LOG_TAG, "VFCActivity launched with invalid vfcId parameter (" + vfcId + ")");
            Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();

            return;
        }

        setToolbarTitle(StringUtils.nullToEmpty(chat.getName()));
        setBackEnabled(true);

        // Location is checked first, so an unregistered user without the permission sees the
        // location prompt until it is granted.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            type = Type.LOCATION;
            ((TextView) findViewById(AppResources.id.toktv_vfc_fake_welcome)).setText(AppResources.string.toktv_vfc_welcome_location_header);
            findViewById(AppResources.id.toktv_vfc_location_gears).setVisibility(View.VISIBLE);

            findViewById(AppResources.id.toktv_action_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestLocationPermission();
                }
            });

            Analytics.trackScreen(this, "VFC - Fake screen missing location permission");
        } else {
            // Permission granted and already registered leaves nothing to ask for, so the screen
            // closes with an error toast.
            if (Session.isRegistered()) {
                Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();

                return;
            }

            type = Type.LOGIN;
            ((TextView) findViewById(AppResources.id.toktv_vfc_fake_welcome)).setText(AppResources.string.toktv_vfc_welcome_registration_header);
            findViewById(AppResources.id.toktv_vfc_registration_gears).setVisibility(View.VISIBLE);

            final TextView registerView = (TextView) findViewById(AppResources.id.toktv_action_register);
            final View registerFacebookView = findViewById(AppResources.id.toktv_action_register_facebook);
            final TextView registerEmailView = (TextView) findViewById(AppResources.id.toktv_action_register_email);

            final LoginHandler loginHandler = TokTv.getLoginHandler();

            // Login choices in priority order: the host's login handler, then Facebook with email
            // as a secondary option, then email alone. With none available the screen closes.
            if (loginHandler != null) {
                registerView.setVisibility(View.VISIBLE);
                registerFacebookView.setVisibility(View.GONE);
                registerEmailView.setVisibility(View.GONE);

                registerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginHandler.onLoginRequested();
                    }
                });
            } else if (AppConfig.facebookLoginEnabled) {
                registerView.setVisibility(View.GONE);

                registerFacebookView.setVisibility(View.VISIBLE);
                registerFacebookView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.start(VFCFakeActivity.this, new Intent(VFCFakeActivity.this, FacebookLoginActivity.class));
                    }
                });

                if (TokTv.isEmailLoginEnabled()) {
                    registerEmailView.setVisibility(View.VISIBLE);
                    registerEmailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityLauncher.start(VFCFakeActivity.this, new Intent(VFCFakeActivity.this, TPServiceLoginActivity.class));
                        }
                    });
                } else {
                    // INVISIBLE rather than GONE keeps the email button's space in this layout.
                    registerEmailView.setVisibility(View.INVISIBLE);
                }
            } else if (TokTv.isEmailLoginEnabled()) {
                registerView.setVisibility(View.VISIBLE);
                registerFacebookView.setVisibility(View.GONE);
                registerEmailView.setVisibility(View.GONE);

                registerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.start(VFCFakeActivity.this, new Intent(VFCFakeActivity.this, TPServiceLoginActivity.class));
                    }
                });
            } else {
                Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();

                return;
            }

            Analytics.trackScreen(this, "VFC - Fake screen anonymous user");
        }

        // Sample conversation shown behind the prompt; each line is built the same way by
        // appendWelcomeText.
        TextView messageOne = (TextView) findViewById(AppResources.id.toktv_message_one);
        TextView messageTwo = (TextView) findViewById(AppResources.id.toktv_message_two);
        TextView messageThree = (TextView) findViewById(AppResources.id.toktv_message_three);
        TextView messageFour = (TextView) findViewById(AppResources.id.toktv_message_four);
        TextView messageFive = (TextView) findViewById(AppResources.id.toktv_message_five);

        // Lines one to five are attributed to username1, username2, username2, username3 and
        // username1.
        String userName1 = getString(AppResources.string.toktv_vfc_welcome_username1);
        String userName3 = getString(AppResources.string.toktv_vfc_welcome_username3);
        String userName2 = getString(AppResources.string.toktv_vfc_welcome_username2);
        String message1 = getString(AppResources.string.toktv_vfc_welcome_message1);
        String message2 = getString(AppResources.string.toktv_vfc_welcome_message2);
        String message3 = getString(AppResources.string.toktv_vfc_welcome_message3);

        appendWelcomeText(userName1, message1, messageOne, AppResources.color.toktv_vfc_display_name_fg_04, AppResources.color.toktv_vfc_fg);
        appendWelcomeText(userName2, message2, messageTwo, AppResources.color.toktv_vfc_display_name_fg_02, AppResources.color.toktv_vfc_fg);
        // The third line uses the sound caption in the action color, mimicking a sound message
        // beneath it.
        appendWelcomeText(userName2, getString(AppResources.string.toktv_vfc_message_sound_caption), messageThree, AppResources.color.toktv_vfc_display_name_fg_02, AppResources.color.toktv_vfc_action_fg);

        // Any failure while setting up the sample sound is swallowed, so the remaining lines are
        // still filled.
        try {
            ChatSoundView soundView = (ChatSoundView) findViewById(AppResources.id.toktv_chat_sound_view);
            soundView.setSound("https://media.example/goal.png", "https://media.example/goal.mp3");
        } catch (Throwable t) {}

        appendWelcomeText(userName3, message3, messageFour, AppResources.color.toktv_vfc_display_name_fg_07, AppResources.color.toktv_vfc_fg);
        // The fifth line mimics a picture message caption in the action color.
        appendWelcomeText(userName1, getString(AppResources.string.toktv_vfc_message_picture_caption), messageFive, AppResources.color.toktv_vfc_display_name_fg_04, AppResources.color.toktv_vfc_action_fg);
    }

    @Override
    protected void onResume() {
        // Only LOGIN mode waits for sign-in. Registered users finish here; otherwise the listener
        // is added, and a connection that is already up finishes at once instead of waiting for a
        // callback.
        super.onResume();

        if (!isAborted() && Type.LOGIN.equals(type)) {
            if (Session.isRegistered()) {
                finish();
            } else {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                connectionManager.addListener(connectionListener);

                if (connectionManager.isConnected()) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!isAborted() && Type.LOGIN.equals(type)) {
            // Same condition as in onResume, so the listener is removed in every case where
            // onResume may have added it.
            ConnectionManager.getInstance().removeListener(connectionListener);
        }
    }

    /**
     * Same span layout as a chat caption: the name is bold in color nameColor over [0, name length)
     * and the rest is in color textColor. For example, "Bob" covers 0..3. The name span does
     * nothing when clicked.
     */
    private void appendWelcomeText(final String username, final String message,
                                   final TextView textView, int nameColor, int textColor) {
        final int userNameLength = username.length();
        final String fullMessage = username + " " + message;
        SpannableString spannableString = new SpannableString(fullMessage);

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                /* do nothing */
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, userNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The name color is resolved with ContextCompat, while the body color goes through
        // ThemeColors.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, nameColor)),
                0, userNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                0, userNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(ThemeColors.getColor(this, textColor)),
                userNameLength, fullMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
    }

    private void requestLocationPermission() {
        // A grant only acts in LOCATION mode. It finishes the screen, refreshes the chat when its
        // type is "vfc.location.permission" and then reconnects the client. A denial keeps the
        // screen open.
        PermissionUtils.requestLocationPermission(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                if (Type.LOCATION.equals(type)) {
                    finish();

                    if ("vfc.location.permission".equals(chat.getType())) {
                        ChatManager.refreshChat(VFCFakeActivity.this, chat, false, null);
                    }

                    TokTvClient.getInstance().reconnect();
                }
            }

            @Override
            public void onDenied() {
                /* do nothing */
            }
        });
    }

}
