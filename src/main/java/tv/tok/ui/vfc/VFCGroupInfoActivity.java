/*
 * Shows a chat's cover image, name, member count and description, looked up by the vfcId extra.
 * Views are filled in onStart and again on every onChatUpdated. The chat listener is added in
 * onStart and removed in onStop, so updates arrive only while the screen is started.
 */
package tv.tok.ui.vfc;

import android.os.Bundle;
import android.widget.Toast;

import tv.tok.Analytics;
import tv.tok.AppResources;
import tv.tok.BaseActivity;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.util.StringUtils;
import tv.tok.view.TextView;
import tv.tok.view.WebImageView;

public class VFCGroupInfoActivity extends BaseActivity implements ChatManager.ChatListener {

    /**
     * Replaced by the object passed to onChatUpdated, so later redraws use the latest copy.
     */
    private Chat chat;

    private WebImageView coverImage;
    private TextView nameView;
    private TextView membersView;
    private TextView descriptionView;

    public VFCGroupInfoActivity() {
        super(AppResources.layout.toktv_activity_vfc_group_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isAborted()) {
            return;
        }

        String vfcId = getIntent().getStringExtra("vfcId");

        // A missing id or an unknown chat both close the screen with an error toast.
        if (StringUtils.isEmpty(vfcId)) {
            Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        chat = ChatManager.getChat(this, vfcId, false);

        if (chat == null) {
            Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setBackEnabled(true);
        setToolbarTitle(StringUtils.nullToEmpty(getString(AppResources.string.toktv_vfc_group_info_title)));

        coverImage = (WebImageView) findViewById(AppResources.id.toktv_cover);
        nameView = (TextView) findViewById(AppResources.id.toktv_name);
        membersView = (TextView) findViewById(AppResources.id.toktv_members);
        descriptionView = (TextView) findViewById(AppResources.id.toktv_description);

        Analytics.trackScreen(this, "VFC - Group Details");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Views are refreshed on every start, so changes made while the screen was stopped, and
        // not delivered, still appear.
        if (!isAborted()) {
            updateViews();

            if (chat != null) {
                ChatManager.addChatListener(chat.getId(), this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!isAborted() && chat != null) {
            ChatManager.removeChatListener(chat.getId(), this);
        }
    }

    @Override
    public void onChatUpdated(Chat chat) {
        this.chat = chat;

        updateViews();
    }

    private void updateViews() {
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. For example, 1 member selects the singular text filled with "1".
        int members = chat.getMemberCount();

        coverImage.setImageUrl(StringUtils.emptyToNull(chat.getCoverUrl()));
        nameView.setText(StringUtils.nullToEmpty(chat.getName()));
        membersView.setText(getResources().getQuantityString(AppResources.plurals.toktv_vfc_members, members, members));
        descriptionView.setText(StringUtils.nullToEmpty(chat.getDescription()));
    }

}
