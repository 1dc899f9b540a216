/*
 * Runs the chat screen for one VFC chat: it resolves the chat from the "vfcId" extra, shows its
 * messages from a cursor loader, and lets the user send text, an emoji-edited text, a sound or a
 * picture. A small editor state machine (EditorStatus) chooses which input view and which left
 * button are shown, using cancellable animations tracked in a shared list. The send button's click
 * handler is swapped when a sound or picture is staged and restored by resetEditor, and it is
 * enabled only while there is input and the client reports a CONNECTED status. Chat and connection
 * listeners are registered in onResume and removed in onPause, and the attachments panel slides in
 * over a dimmer once media permissions are granted.
 */
package tv.tok.ui.vfc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.AppConfig;
import tv.tok.AppResources;
import tv.tok.Analytics;
import tv.tok.BaseActivity;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager;
import tv.tok.chat.ChatMediaUtils;
import tv.tok.emojicon.EmojiGrid;
import tv.tok.emojicon.EmojiPopup;
import tv.tok.emojicon.emoji.Emojicon;
import tv.tok.lifecycle.ScreenLifecycle;
import tv.tok.permission.PermissionUtils;
import tv.tok.auth.Session;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.ui.chat.ChatSoundView;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.StringUtils;
import tv.tok.view.ImageView;
import tv.tok.view.anim.SlideDirection;
import tv.tok.view.anim.ViewAnimation;
import tv.tok.view.anim.ViewFader;
import tv.tok.view.anim.ViewSlideIn;
import tv.tok.view.anim.ViewSlideOut;
import tv.tok.view.anim.ViewSlider;
import tv.tok.xmpp.TokTvClient;

public class VFCActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    private enum EditorStatus {
        EMPTY, TEXT, PICTURE, SOUND
    }

    /**
     * Shared by the UI thread and animation callbacks; every add, remove and cancel happens while
     * holding this list's monitor.
     */
    private final List<ViewAnimation> animations = new ArrayList<ViewAnimation>();
    /**
     * Replaced whenever the chat listener reports an update, so closures read the newest chat
     * through this field.
     */
    private Chat chat;
    private MessageAdapter messageAdapter;
    private ListView messageList;
    private EditText messageEdit;
    private ImageView emojiButton;
    private ImageView attachmentButton;
    private ImageView sendButton;
    private ImageView cancelButton;
    private AttachmentsView attachmentsView;
    private FrameLayout bottomArea;
    private ChatManager.ChatListener chatListener;
    private TokTvClient.ConnectionListener connectionListener;
    private View dimmer;
    private EmojiPopup emojiPopup;
    private ChatPictureView pictureView;
    private ChatSoundView soundView;
    /**
     * Kept apart from chat so the listener added in onResume and removed in onPause use the same
     * key even after chat is replaced.
     */
    private int chatId;
    private boolean attachmentsOpen;
    private boolean messagesLoaded;
    private boolean hasInput;
    private boolean connected;
    /**
     * Starts as EMPTY in onCreate; setEditorStatus does nothing when asked for the status already
     * held.
     */
    private EditorStatus editorStatus;

    private class ConnectionListener implements TokTvClient.ConnectionListener {

        @Override
        public void onConnectionStatusChanged(TokTvClient.ConnectionStatus status) {
            // Any status other than CONNECTED, including a disconnect in progress, disables
            // sending.
            connected = TokTvClient.ConnectionStatus.CONNECTED == status;
            updateSendButton();
        }
    }

    public VFCActivity() {
        super(AppResources.layout.toktv_activity_vfc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When aborted, no fields are set up, so onResume and onPause repeat this check before
        // touching listeners.
        if (isAborted()) {
            return;
        }

        final String vfcId = getIntent().getStringExtra("vfcId");
        if (StringUtils.isEmpty(vfcId)) {
            Log.e(AppConfig.LOG_TAG, "VFCActivity launched without vfcId parameter");
            Toast.makeText(this, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            // Calling finish() in onCreate makes Android go straight to onDestroy, so onResume
            // never runs with a null chat.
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

        chatId = chat.getId();
        setBackEnabled(true);

        chatListener = new ChatManager.ChatListener() {

            @Override
            public void onChatUpdated(Chat newChat) {
                // A missing chat or one whose type is no longer VFC closes the screen instead of
                // showing stale data.
                if (newChat == null || !Chat.Type.VFC.equals(newChat.getType())) {
                    finish();
                } else {
                    chat = newChat;
                    messageAdapter.setChat(chat);
                    VFCActivity.this.setToolbarTitle(StringUtils.toDisplayText(chat.getName()));
                    int memberCount = chat.getMemberCount();
                    // memberCount is both the plural selector and the format argument, so 3 picks
                    // the plural form and fills in "3".
                    String membersStr = getResources().getQuantityString(AppResources.plurals.toktv_vfc_members, memberCount, memberCount);
                    VFCActivity.this.setHeaderSubtitle(membersStr);
                    // Reinstalled on every update so the group info screen opens with the current
                    // chat's vfcId.
                    VFCActivity.this.setHeaderClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent vfcGroupInfo = new Intent(VFCActivity.this, VFCGroupInfoActivity.class);
                            vfcGroupInfo.putExtra("vfcId", chat.getVfcId());
                            ActivityLauncher.start(VFCActivity.this, vfcGroupInfo);
                        }
                    });
                }
            }
        };

        connectionListener = new ConnectionListener();

        dimmer = findViewById(AppResources.id.toktv_vfc_dimmer);
        messageAdapter = new MessageAdapter(this, chat);
        messageList = (ListView) findViewById(AppResources.id.toktv_vfc_messages);
        // Normal transcript mode scrolls to new items only while the list is already at the
        // bottom, and stacking from the bottom keeps short chats next to the editor.
        messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setStackFromBottom(true);
        messageList.setAdapter(messageAdapter);

        messageEdit = (EditText) findViewById(AppResources.id.toktv_chat_message_edit);
        messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for empty or over-long text lets the editor fall back to its
                // default action handling.
                return sendText();
            }
        });
        messageEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as EMPTY, so it never enables the send button.
                setEditorStatus(s.toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
            }
        });

        pictureView = (ChatPictureView) findViewById(AppResources.id.toktv_chat_attach_picture);
        soundView = (ChatSoundView) findViewById(AppResources.id.toktv_chat_attach_sound);

        bottomArea = (FrameLayout) findViewById(AppResources.id.toktv_chat_bottomarea);

        emojiButton = (ImageView) findViewById(AppResources.id.toktv_chat_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleEmojiPopup();
            }
        });
        emojiButton.setVisibility(View.VISIBLE);

        // The popup is anchored to the window's content root so it can measure the soft keyboard
        // height.
        emojiPopup = new EmojiPopup(getWindow().getDecorView().findViewById(android.R.id.content), this);
        emojiPopup.init();
        emojiPopup.setListener(new EmojiPopup.Listener() {

            @Override
            public void onKeyboardOpen(int height) {
            }

            @Override
            public void onKeyboardClose() {
                // When the keyboard closes, the popup goes with it and the button icon returns
                // from the keyboard glyph to the emoji glyph.
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                    emojiButton.setImageResource(AppResources.drawable.toktv_chat_emoji);
                }
            }
        });
        emojiPopup.setEmojiClickListener(new EmojiGrid.EmojiClickListener() {

            @Override
            public void onEmojiClick(Emojicon emojicon) {
                if (messageEdit == null || emojicon == null) {
                    return;
                }

                int start = messageEdit.getSelectionStart();
                int end = messageEdit.getSelectionEnd();
                // A negative selection start means the field has no cursor, so the emoji goes at
                // the end.
                if (start < 0) {
                    messageEdit.append(emojicon.getEmoji());
                } else {
                    // Selections can run backwards, so min and max order the range; a selection
                    // from 5 back to 2 replaces characters 2 to 5.
                    messageEdit.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0,
                            emojicon.getEmoji().length());
                }
            }
        });
        emojiPopup.setBackspaceListener(new EmojiPopup.BackspaceListener() {

            @Override
            public void onBackspace(View v) {
                // A synthetic soft-keyboard DEL event lets the field delete exactly as a keyboard
                // backspace would, including multi-char emoji handled by the field.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                messageEdit.dispatchKeyEvent(event);
            }
        });

        attachmentButton = (ImageView) findViewById(AppResources.id.toktv_chat_attachment);
        attachmentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAttachments();
            }
        });

        sendButton = (ImageView) findViewById(AppResources.id.toktv_chat_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        // Has no listener until a sound or picture is staged; sendSound and attachPicture install
        // one.
        cancelButton = (ImageView) findViewById(AppResources.id.toktv_chat_cancel);

        // Reset here so the first cursor delivery scrolls to the newest message and the panel
        // starts closed.
        messagesLoaded = false;
        attachmentsOpen = false;
        attachmentsView = null;

        hasInput = false;
        connected = false;
        editorStatus = EditorStatus.EMPTY;

        // Loader id 0 is the only loader; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);

        // Chat details and messages are fetched only when the chat is not loaded yet; otherwise
        // the loader's cursor is used as is.
        if (!chat.isLoaded()) {
            ChatManager.fetchChat(this, chat);
            ChatManager.fetchMessages(this, chat);
        }

        // Location access is asked for once per screen creation unless already granted or disabled
        // by configuration; the outcome is not acted on here.
        if (!PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && !AppConfig.skipLocationPermissionRequest) {
            PermissionUtils.requestLocationPermission(this, null);
        }

        Analytics.trackScreen(this, "VFC - Chat");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isAborted()) {
            return;
        }

        // Called by hand first so the title, subtitle and header click are set before any update
        // arrives.
        chatListener.onChatUpdated(chat);
        ChatManager.setActiveChat(chat);
        ChatManager.addChatListener(chatId, chatListener);
        TokTvClient.getInstance().addConnectionListener(connectionListener, true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (isAborted()) {
            return;
        }

        ScreenLifecycle.onScreenPaused(4);

        // Removal runs in reverse order of the registration in onResume.
        TokTvClient.getInstance().removeConnectionListener(connectionListener);
        ChatManager.removeChatListener(chatId, chatListener);
        ChatManager.clearActiveChat(chat);
    }

    @Override
    public void onBackPressed() {
        if (attachmentsOpen) {
            closeAttachments();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Short-circuit keeps attachmentsView from being read while the panel is closed, when
        // closeAttachments has set it to null.
        if (!attachmentsOpen || !attachmentsView.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The loader id and bundle are ignored; the loader always targets this chatId.
        return ChatManager.createMessagesLoader(this, chatId, 100);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Keeps the reader's place across reloads: the first load jumps to the last message, later
     * loads shift the first visible index by the number of rows added.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        int beforeCount = messageList.getCount();
        int index = messageList.getFirstVisiblePosition();

        messageAdapter.swapCursor(data);

        int afterCount = messageList.getCount();
        if (!messagesLoaded) {
            messagesLoaded = true;
            if (afterCount > 0) {
                messageList.setSelection(messageList.getCount() - 1);
            }
        } else {
            // For example, with 50 rows and row 10 at the top, a new cursor with 55 rows moves the
            // selection to 15, keeping the same message on top.
            index += afterCount - beforeCount;
            // Out-of-range targets, such as after rows shrink below zero offset, leave the scroll
            // position as it is.
            if (index >= 0 && index < afterCount) {
                messageList.setSelection(index);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        messageAdapter.swapCursor(null);
    }

    private void setEditorStatus(EditorStatus newStatus) {
        if (editorStatus != newStatus) {
            editorStatus = newStatus;
            switch (editorStatus) {
            case TEXT:
                // Running transitions are cancelled first; a cancelled hide leaves its view
                // VISIBLE, so the new transitions below start from real visibility.
                clearAnimators();

                // TEXT and EMPTY both show the text field and emoji button and differ only in the
                // attachment button and whether send may be enabled.
                setAttachmentButtonVisible(false);
                setHasInput(true);

                updateInputViews(messageEdit);
                updateLeftButtons(emojiButton);

                break;
            case PICTURE:
                clearAnimators();

                setAttachmentButtonVisible(false);
                setHasInput(true);

                // Staged media replaces the text field, and the cancel button takes the emoji
                // button's place.
                updateInputViews(pictureView);
                updateLeftButtons(cancelButton);

                break;
            case SOUND:
                clearAnimators();

                setAttachmentButtonVisible(false);
                setHasInput(true);

                updateInputViews(soundView);
                updateLeftButtons(cancelButton);

                break;
            case EMPTY:
                clearAnimators();

                setAttachmentButtonVisible(true);
                setHasInput(false);

                updateInputViews(messageEdit);
                updateLeftButtons(emojiButton);

                break;
            default:
                // nothing
            }
        }
    }

    /**
     * Each candidate is hidden unless it is the active view, which is shown if it was hidden.
     */
    private void updateLeftButtons(View active) {
        transitionView(emojiButton, active);
        transitionView(cancelButton, active);
    }

    private void updateInputViews(View active) {
        transitionView(messageEdit, active);
        transitionView(pictureView, active);
        transitionView(soundView, active);
    }

    private void setHasInput(boolean pHasInput) {
        // Send state depends on both hasInput and connected, so it is recomputed whenever either
        // changes.
        hasInput = pHasInput;
        updateSendButton();
    }

    private void setAttachmentButtonVisible(boolean visible) {
        attachmentButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void clearAnimators() {
        synchronized (animations) {
            while (animations.size() > 0) {
                // Cancelling may trigger a listener that removes the same entry again; removing an
                // absent entry has no effect.
                animations.remove(0).cancel();
            }
        }
    }

    // Hides the view if it is visible and not the active one, shows it if it is the hidden active one.
    private void transitionView(final View hide, final View show) {
        // Only two cases start an animation: a visible non-active view slides away, and a hidden
        // active view fades in; other cases leave the view as is.
        synchronized (animations) {

            if (hide.getVisibility() == View.VISIBLE) {
                if (hide != show) {
                    final ViewAnimation animation = ViewSlider.create(hide, null, new ViewAnimation.Listener() {

                        @Override
                        public void onAnimationEnd(ViewAnimation va, boolean canceled) {
                            synchronized (animations) {
                                animations.remove(va);
                            }

                            // A cancelled hide keeps the view visible so the next transition,
                            // which may want it shown, starts from the right state.
                            if (!canceled) {
                                hide.setVisibility(View.GONE);
                            }
                        }
                    });

                    animations.add(animation);
                    animation.start();
                }
            } else {
                if (hide == show) {
                    final ViewAnimation animation = ViewFader.create(hide, null, new ViewAnimation.Listener() {

                        @Override
                        public void onAnimationEnd(ViewAnimation va, boolean canceled) {
                            synchronized (animations) {
                                animations.remove(va);
                            }
                        }
                    });

                    animations.add(animation);
                    animation.start();
                }
            }
        }
    }

    private void updateSendButton() {
        // For example, text typed while disconnected leaves the button disabled at a quarter alpha
        // until CONNECTED arrives.
        sendButton.setEnabled(hasInput && connected);
        sendButton.setAlpha(hasInput && connected ? 1f : 0.25f);
    }

    private void toggleEmojiPopup() {
        if (!emojiPopup.isShowing()) {
            // With the keyboard up the popup replaces it at once; otherwise the field gets focus
            // and the popup waits for the keyboard to open.
            if (emojiPopup.isKeyboardOpen()) {
                emojiPopup.showNow();
            } else {
                messageEdit.setFocusableInTouchMode(true);
                messageEdit.requestFocus();
                emojiPopup.showWhenKeyboardOpens();
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            // While the popup shows, the button offers a way back to the keyboard.
            emojiButton.setImageResource(AppResources.drawable.toktv_chat_keyboard);
        } else {
            emojiPopup.dismiss();
            emojiButton.setImageResource(AppResources.drawable.toktv_chat_emoji);
        }
    }

    /**
     * Stages a sound: the send handler captures the sound's arguments, so clearing soundView
     * afterwards does not change what is sent.
     */
    private void sendSound(final String path, final String fileName, final String mimeType, final String vfcId) {
        soundView.setSound(path, fileName);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetSoundAttachment();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChatManager.sendSound(VFCActivity.this, chat, path, fileName, mimeType, vfcId);
                resetSoundAttachment();
            }
        });

        // The status change comes last, after both handlers are in place, so the send button never
        // shows for a sound with the text handler attached.
        setEditorStatus(EditorStatus.SOUND);
    }

    private void resetEditor() {
        // Recomputes status from the remaining text, so any text typed before staging an
        // attachment comes back as TEXT.
        setEditorStatus(messageEdit.getText().toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendText();
            }
        });
    }

    private void resetSoundAttachment() {
        // Editor reset runs before clearing the view so the status switches away from SOUND first.
        resetEditor();
        soundView.clear();
    }

    private boolean sendText() {
        final String text = messageEdit.getText().toString().trim();
        // Text over 1000 characters after trimming is neither sent nor cleared, so the user can
        // shorten it.
        if (text.length() == 0 || text.length() > 1000) {
            return false;
        }

        // Clearing the field fires the text watcher, which moves the editor to EMPTY and disables
        // send before the message is handed off.
        messageEdit.setText("");
        ChatManager.sendText(this, chat, text);
        return true;
    }

    private void attachPicture(final Uri uri, final int width, final int height, final int difficulty) {
        pictureView.setPicture(uri, width, height, difficulty);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPictureAttachment();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Thumbnail creation runs off the UI thread; the editor is reset at once without
                // waiting for it, using the captured values.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        final byte[] thumbnailData = ChatMediaUtils.createThumbnail(VFCActivity.this, uri, width, height,
                                difficulty);
                        // The picture is passed as its URI string along with its size, difficulty
                        // and generated thumbnail bytes.
                        ChatManager.sendPicture(VFCActivity.this, chat, uri.toString(), width, height, difficulty, thumbnailData);
                    }
                }).start();

                resetPictureAttachment();
            }
        });

        setEditorStatus(EditorStatus.PICTURE);
    }

    private void resetPictureAttachment() {
        resetEditor();
        pictureView.clear();
    }

    private void openAttachments() {
        // Nothing happens when permissions are denied; the panel only opens from onGranted.
        PermissionUtils.requestMediaPermissions(this, new PermissionUtils.PermissionCallback() {

            @Override
            public void onGranted() {
                // Guards against opening twice, for example from a second tap before the first
                // panel closes.
                if (!attachmentsOpen) {
                    attachmentsOpen = true;

                    KeyboardUtils.hideKeyboard(messageEdit);

                    // A new panel is built on each open, and closeAttachments removes it from
                    // bottomArea when its slide-out ends.
                    attachmentsView = new AttachmentsView(VFCActivity.this);
                    attachmentsView.setListener(new AttachmentListener());
                    bottomArea.addView(attachmentsView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    dimmer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            closeAttachments();
                        }
                    });

                    // Dimmer and panel animate together over 300 ms so tapping the dimmer can
                    // close the panel.
                    ViewFader.create(dimmer, 300L, new DecelerateInterpolator(), null, null).start();
                    ViewSlideIn.create(bottomArea, SlideDirection.BOTTOM, 300L, new DecelerateInterpolator(), null, null).start();

                    Analytics.trackScreen(VFCActivity.this, "VFC - Chat Attachments");
                }
            }

            @Override
            public void onDenied() {
            }
        });
    }

    private void closeAttachments() {
        if (attachmentsOpen) {
            // State is cleared at once so back presses and activity results act as closed while
            // the 300 ms slide-out still runs.
            attachmentsOpen = false;
            attachmentsView = null;

            dimmer.setOnClickListener(null);

            ViewSlider.create(dimmer, 300L, new AccelerateInterpolator(), null, null).start();
            ViewSlideOut.create(bottomArea, SlideDirection.BOTTOM, 300L, new AccelerateInterpolator(), null, new ViewAnimation.Listener() {

                @Override
                public void onAnimationEnd(ViewAnimation animation, boolean canceled) {
                    bottomArea.setVisibility(View.GONE);
                    bottomArea.removeAllViews();
                }
            }).start();
        }
    }

    private class AttachmentListener implements AttachmentsView.Listener {

        @Override
        public void onSoundSelected(String path, String fileName, String mimeType, String vfcId) {
            // A selection stages the media in the editor and closes the panel; sending waits for
            // the send button.
            sendSound(path, fileName, mimeType, vfcId);
            closeAttachments();
        }

        @Override
        public void onPictureSelected(Uri uri, int width, int height, int difficulty) {
            attachPicture(uri, width, height, difficulty);
            closeAttachments();
        }

        @Override
        public void onCancel() {
            closeAttachments();
        }
    }

    public static void launch(Activity activity, String vfcId) {
        // The real chat screen opens only with an active session and an id other than the
        // location-permission marker; both paths pass the same vfcId extra.
        if (Session.isActive() && !"vfc.location.permission".equals(vfcId)) {
            final Intent intent = new Intent(activity, VFCActivity.class);
            intent.putExtra("vfcId", vfcId);
            ActivityLauncher.start(activity, intent);
        } else {
            final Intent intent = new Intent(activity, VFCFakeActivity.class);
            intent.putExtra("vfcId", vfcId);
            ActivityLauncher.start(activity, intent);
        }
    }
}
