/*
 * Shows the profile of a single chat user and lets the viewer send that user a friend request. The
 * user is resolved once in onCreate from the "jid" intent extra; the avatar, the display name and
 * the button's click handler all share that one User object. The add-friend button is shown only
 * when the user's subscription is NONE, and it hides itself again once a request succeeds.
 */
package tv.tok.ui.vfc;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import tv.tok.AppResources;
import tv.tok.Analytics;
import tv.tok.BaseActivity;
import tv.tok.LoadingDialog;
import tv.tok.util.StringUtils;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;
import tv.tok.xmpp.TokTvClient;

public class VFCUserInfoActivity extends BaseActivity {

    private User user;

    public VFCUserInfoActivity() {
        super(AppResources.layout.toktv_activity_vfc_user_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops here when the base activity reports an abort, so no view below is looked up or
        // bound.
        if (isAborted()) {
            return;
        }

        String jid = getIntent().getStringExtra("jid");
        // A missing or empty "jid" extra closes the screen with a generic error toast, because
        // there is no user to show.
        if (StringUtils.isEmpty(jid)) {
            Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        try {
            // A jid that UserManager rejects is handled the same way as a missing one: error
            // toast, then finish.
            user = UserManager.getUser(this, jid);
        } catch (InvalidJidException e) {
            e.printStackTrace();
            Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setBackEnabled(true);

        // The title string is passed through StringUtils.format with no extra arguments.
        setToolbarTitle(StringUtils.format(getString(AppResources.string.toktv_vfc_user_info_title)));

        AvatarView pic = (AvatarView) findViewById(AppResources.id.toktv_user_info_picture);
        pic.setUser(user);

        UserDisplayNameView name = (UserDisplayNameView) findViewById(AppResources.id.toktv_vfc_user_info_name);
        name.setUser(user);

        final View addFriendButton = findViewById(AppResources.id.toktv_user_info_add_as_friend);
        addFriendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The loading dialog stays up from the click until sendFriendRequest reports back
                // through one of the callbacks.
                final LoadingDialog dialog = new LoadingDialog(VFCUserInfoActivity.this);
                dialog.show();

                TokTvClient.getInstance().sendFriendRequest(user, new TokTvClient.Callback<Void, Exception>() {
                    @Override
                    public void onError(Exception e) {

                        // The dialog is dismissed only while the activity is not finishing; the
                        // error toast is shown either way.
                        if (!VFCUserInfoActivity.this.isFinishing()) {
                            dialog.dismiss();
                        }
                        Toast.makeText(VFCUserInfoActivity.this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess(Void v) {

                        if (!VFCUserInfoActivity.this.isFinishing()) {
                            dialog.dismiss();
                        }

                        // After a successful request the button is hidden, so a second request
                        // cannot be sent from this screen.
                        addFriendButton.setVisibility(View.GONE);
                        Toast.makeText(VFCUserInfoActivity.this, AppResources.string.toktv_addfriends_inviteuser_requestsent, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        // Every subscription state other than NONE hides the button, because a friend request only
        // makes sense when there is no existing relationship.
        switch (user.getSubscription()) {
            case NONE:
                addFriendButton.setVisibility(View.VISIBLE);
                break;
            default:
                addFriendButton.setVisibility(View.GONE);
                break;
        }

        // Records a screen view under this fixed analytics name.
        Analytics.trackScreen(this, "VFC - User Profile");
    }
}
