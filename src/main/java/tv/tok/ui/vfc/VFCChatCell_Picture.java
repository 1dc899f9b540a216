/*
 * Renders one picture message in a chat list as a sender caption, the picture and a set of
 * transfer controls. bindData picks the user from the message direction and hands off to
 * updateContent, which builds the caption spans, chooses the picture size, derives an attachment
 * status and arms the picture tap once it loads. That status decides which of the cancel, upload
 * and download controls shows. It also decides whether the cell listens on the progress registry
 * under the key "cm-" plus the message id. unbind undoes the progress and user registrations so
 * the cell can be bound to another message, and onUserChanged redraws the content for the same
 * binding.
 */
package tv.tok.ui.vfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

import tv.tok.AppResources;
import tv.tok.LoadingDialog;
import tv.tok.auth.Session;
import tv.tok.chat.ChatManager;
import tv.tok.chat.Message;
import tv.tok.permission.PermissionUtils;
import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;
import tv.tok.ui.chat.ChatPictureView;
import tv.tok.ui.web.WebActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.StringUtils;
import tv.tok.util.ThemeColors;
import tv.tok.view.CircularProgressBar;

@SuppressLint("ViewConstructor")
class VFCChatCell_Picture extends ChatCellBase implements UserManager.UserListener {

    /**
     * OK means a local copy is present and no transfer is shown. SENDING and RECEIVING show the
     * cancel control. CAN_SEND and CAN_RECEIVE show the upload and download controls.
     */
    private enum AttachmentStatus {OK, RECEIVING, SENDING, CAN_RECEIVE, CAN_SEND}

    private TextView timestampView;
    private TextView messageView;
    private ChatPictureView pictureView;
    private DateFormat timeFormat;

    private User user;
    private Message.Direction direction;

    private CircularProgressBar progressBar;
    private View cancelView;
    private View uploadView;
    private View downloadView;

    /**
     * Null after unbind, so the first setAttachmentStatus of the next binding always differs from
     * it and takes effect.
     */
    private AttachmentStatus attachmentStatus;

    /**
     * One shared instance, so the add in startProgressListening and the remove in
     * stopProgressListening refer to the same listener. Each value is handed to post rather than
     * set directly, so the bar changes later from the cell's queue.
     */
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        protected void onProgress(final int progress) {
            post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });
        }
    };

    public VFCChatCell_Picture(Activity activity) {
        super(activity);
        // Follows the device's locale and 12/24-hour preference, resolved once per cell and reused
        // on every bind.
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    @Override
    protected View createView(ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and the caller attaches
        // the returned view.
        View view = LayoutInflater.from(activity).inflate(
                AppResources.layout.toktv_view_vfc_chat_cell_picture, parent, false);

        timestampView = (TextView) view.findViewById(AppResources.id.toktv_timestamp);
        messageView = (TextView) view.findViewById(AppResources.id.toktv_message);
        pictureView = (ChatPictureView) view.findViewById(AppResources.id.toktv_chat_cell_picture_pv);
        progressBar = (CircularProgressBar) view.findViewById(AppResources.id.toktv_chat_attachment_progress);
        cancelView = view.findViewById(AppResources.id.toktv_chat_attachment_cancel);
        uploadView = view.findViewById(AppResources.id.toktv_chat_attachment_upload);
        downloadView = view.findViewById(AppResources.id.toktv_chat_attachment_download);

        // Each control is wired once per inflated view; the handlers check attachmentStatus
        // themselves, so a click in a non-matching state does nothing.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUploadClicked();
            }
        });

        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClicked();
            }
        });

        return view;
    }

    @Override
    protected void bindData() {
        // A null date leaves the timestamp text untouched; unbind has already cleared it to "" for
        // a reused cell.
        Date timestamp = message.getDate();

        if (timestamp != null) {
            timestampView.setText(timeFormat.format(timestamp));
        }

        direction = message.getDirection();

        // IN shows the sender and OUT shows the signed-in user. Any other direction leaves user
        // null, so the caption falls back to the plain picture text.
        switch (direction) {
            case IN:
                user = message.getSender();
                break;
            case OUT:
                user = Session.getCurrentUser();
                break;
            default:
                user = null;
        }

        updateContent(user, message);
    }

    @Override
    protected void unbind() {
        // The progress listener is keyed by the message, so it is dropped before the message, and
        // the next binding starts from no status.
        stopProgressListening();
        attachmentStatus = null;
        message = null;

        // Removes the user listener that updateContent added, so a later profile change cannot
        // redraw this cell once it holds another message.
        if (user != null) {
            UserManager.removeListener(user, this);
            user = null;
        }

        if (timestampView != null) {
            timestampView.setText("");
        }

        if (messageView != null) {
            messageView.setText("");
        }
    }

    /**
     * Status is read from the field while content comes from the parameter; bindData and
     * onUserChanged both pass the field, so the two agree.
     */
    private void updateContent(final User user, final Message message) {
        final String caption;
        final int color;
        Message.Status status = this.message.getStatus();

        if (user != null) {
            caption = user.getDisplayName();
            color = UserColors.getDisplayNameColor(activity, user);

            // The refresh result arrives through onUserChanged, which runs this method again with
            // the updated user.
            UserManager.addListener(user, this);
            UserManager.refresh(activity, user);
        } else {
            caption = null;
            color = 0;
        }

        // With no user or an empty display name the caption is only the picture text, with no
        // spans and no click target.
        if (StringUtils.isEmpty(caption)) {
            messageView.setText(AppResources.string.toktv_vfc_message_picture_caption);
        } else {
            // Spans split at the name length. For name "Ann", [0,3) gets the click, name color and
            // bold. [3,end), starting with the space, gets the action color.
            final int captionLength = caption.length();
            final String fullCaption = caption + " " + activity.getString(AppResources.string.toktv_vfc_message_picture_caption);
            SpannableString spannableString = new SpannableString(fullCaption);

            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUserProfile(user);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            }, 0, captionLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(color),
                    0, captionLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    0, captionLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new ForegroundColorSpan(ThemeColors.getColor(activity, AppResources.color.toktv_vfc_action_fg)),
                    captionLength, fullCaption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            messageView.setText(spannableString);
            // Without this movement method the ClickableSpan would never receive taps.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The cast assumes the bound message carries picture content.
        Message.Content.Picture content = (Message.Content.Picture) message.getContent();
        final String link = content.getLink();
        Uri uri = null;
        int width = 0;
        int height = 0;
        int rotation = 0;

        // A local URI that cannot be parsed counts as absent, which sends an incoming message down
        // the download path below.
        if (content.getLocalUri() != null) {
            try {
                uri = Uri.parse(content.getLocalUri());
            } catch (Exception ex) {
                /* do nothing */
            }
        }

        // Full dimensions take precedence and bring their rotation. Preview dimensions carry no
        // rotation, so it stays 0 for them.
        if (content.getWidth() != null && content.getHeight() != null) {
            width = content.getWidth();
            height = content.getHeight();
            rotation = content.getRotation() != null ? content.getRotation() : 0;
        } else if (content.getPreviewWidth() != null && content.getPreviewHeight() != null) {
            width = content.getPreviewWidth();
            height = content.getPreviewHeight();
        }

        // Falls back to the maximum picture dimensions. For example, width 0 or rotation 45 both
        // end here with rotation reset to 0; rotation 270 passes because 270 % 90 is 0.
        if (width < 1 || height < 1 || rotation % 90 != 0) {
            width = Math.round(activity.getResources().getDimension(AppResources.dimen.toktv_chat_picture_max_width));
            height = Math.round(activity.getResources().getDimension(AppResources.dimen.toktv_chat_picture_max_height));
            rotation = 0;
        }

        // Drops the previous binding's listener and tap before the state and picture change. The
        // new listener is installed just before setPicture.
        pictureView.setListener(null);
        pictureView.setOnClickListener(null);
        // The bar is zeroed on every update, even when the status below turns out unchanged.
        progressBar.setProgress(0.0F);

        // Outgoing WIP and ERROR are checked before the local URI, so an outgoing picture still in
        // transfer shows SENDING even though a local file exists.
        if (direction == Message.Direction.OUT && status == Message.Status.WIP) {
            setAttachmentStatus(AttachmentStatus.SENDING);
        } else if (direction == Message.Direction.OUT && status == Message.Status.ERROR) {
            setAttachmentStatus(AttachmentStatus.CAN_SEND);
        } else if (uri == null) {
            // Incoming with no local copy: RECEIVING if ChatManager reports a download in flight
            // for this message, otherwise the download control.
            if (ChatManager.isDownloading(this.message)) {
                setAttachmentStatus(AttachmentStatus.RECEIVING);
            } else {
                setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
            }
        } else {
            setAttachmentStatus(AttachmentStatus.OK);
        }

        final Uri imageUri = uri;

        // The picture becomes tappable only after it loads. A link wins over opening the image,
        // and a failed load leaves no tap handler, since the old one was cleared above.
        pictureView.setListener(new ChatPictureView.PictureListener() {
            @Override
            public void onPictureLoaded() {
                pictureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (link == null) {
                            openImage(imageUri);
                        } else {
                            openLink(link);
                        }
                    }
                });
            }

            @Override
            public void onPictureFailed() {
                /* do nothing */
            }
        });

        pictureView.setPicture(uri, width, height, rotation, content.getThumbnail());
    }

    @Override
    public void onUserChanged(User user) {
        // Re-runs the whole update for the same message. setAttachmentStatus ignores the repeated
        // status, so a running bar and its listener are kept.
        this.user = user;
        updateContent(this.user, message);
    }

    private void openImage(final Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        Intent chooser = Intent.createChooser(intent, activity.getString(AppResources.string.toktv_chat_attachment_gallery));

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
    }

    private void openLink(final String link) {
        // Opens the link in the in-app web screen, passing the link also as the analytics label.
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", link);
        intent.putExtra("analytics_category", "ImageLink");
        intent.putExtra("analytics_action_loaded", "PageLoaded");
        intent.putExtra("analytics_action_failed", "PageFailed");
        intent.putExtra("analytics_label", link);

        ActivityLauncher.start(activity, intent);
    }

    /**
     * Does nothing when the status is unchanged, so a redraw of the same binding (onUserChanged)
     * neither adds the progress listener twice nor resets a running bar. Every state except OK
     * subscribes to progress and shows the bar at zero.
     */
    private void setAttachmentStatus(final AttachmentStatus attachmentStatus) {
        if (attachmentStatus != this.attachmentStatus) {
            this.attachmentStatus = attachmentStatus;

            if (this.attachmentStatus == AttachmentStatus.OK) {
                stopProgressListening();
                progressBar.setVisibility(View.GONE);
                // Passing null hides all three controls.
                showAttachmentView(null);
            } else if (this.attachmentStatus == AttachmentStatus.SENDING || this.attachmentStatus == AttachmentStatus.RECEIVING) {
                startProgressListening();
                progressBar.setProgress(0.0F);
                progressBar.setVisibility(View.VISIBLE);
                showAttachmentView(cancelView);
            } else if (this.attachmentStatus == AttachmentStatus.CAN_SEND) {
                startProgressListening();
                progressBar.setProgress(0.0F);
                progressBar.setVisibility(View.VISIBLE);
                showAttachmentView(uploadView);
            } else if (this.attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
                startProgressListening();
                progressBar.setProgress(0.0F);
                progressBar.setVisibility(View.VISIBLE);
                showAttachmentView(downloadView);
            }
        }
    }

    private void startProgressListening() {
        if (message != null) {
            // A null message skips both add and remove, which is why unbind stops listening before
            // it clears the message.
            ProgressRegistry.addListener("cm-" + message.getId(), progressListener);
        }
    }

    private void stopProgressListening() {
        if (message != null) {
            ProgressRegistry.removeListener("cm-" + message.getId(), progressListener);
        }
    }

    private void showAttachmentView(View view) {
        // Views are matched by reference, so at most one control ends up visible.
        cancelView.setVisibility(cancelView == view ? View.VISIBLE : View.GONE);
        uploadView.setVisibility(uploadView == view ? View.VISIBLE : View.GONE);
        downloadView.setVisibility(downloadView == view ? View.VISIBLE : View.GONE);
    }

    private void onCancelClicked() {
        // Sending: cancels the transfer and then deletes the message behind a loading dialog. The
        // dialog is dismissed on both outcomes, and an error also shows a toast.
        if (attachmentStatus == AttachmentStatus.SENDING) {
            progressBar.setProgress(0.0F);
            cancelView.setVisibility(View.GONE);

            final LoadingDialog dialog = new LoadingDialog(new ContextThemeWrapper(activity, AppResources.style.TokTv_Dialog));
            dialog.show();

            // Deletion waits for cancelTransfer's callback, so the message is not removed while
            // its transfer is still being stopped.
            ChatManager.cancelTransfer(message, new Runnable() {
                @Override
                public void run() {
                    ChatManager.deleteMessage(activity, chat, message, true, new ChatManager.ChatCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onError(Exception ex) {
                            dialog.dismiss();
                            Toast.makeText(activity, AppResources.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else if (attachmentStatus == AttachmentStatus.RECEIVING) {
            // Receiving: cancels and returns to the download control once the cancel completes;
            // the message itself is kept. Other statuses ignore the click.
            progressBar.setProgress(0.0F);
            cancelView.setVisibility(View.GONE);

            ChatManager.cancelTransfer(message, new Runnable() {
                @Override
                public void run() {
                    setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
                }
            });
        }
    }

    private void onUploadClicked() {
        if (attachmentStatus == AttachmentStatus.CAN_SEND) {
            PermissionUtils.requestStoragePermission(activity, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    // Rechecked after the grant because the status can change while the permission
                    // prompt is up.
                    if (attachmentStatus == AttachmentStatus.CAN_SEND) {
                        progressBar.setProgress(0.0F);
                        uploadView.setVisibility(View.GONE);

                        // The status stays CAN_SEND; the bar is driven by the listener registered
                        // on entering that state.
                        ChatManager.resendMessage(activity, chat, message);
                    }
                }

                @Override
                public void onDenied() {
                    /* do nothing */
                }
            });
        }
    }

    private void onDownloadClicked() {
        if (attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
            PermissionUtils.requestStoragePermission(activity, new PermissionUtils.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (attachmentStatus == AttachmentStatus.CAN_RECEIVE) {
                        // Switching to RECEIVING before the download starts swaps the download
                        // control for cancel, so the click cannot be repeated.
                        setAttachmentStatus(AttachmentStatus.RECEIVING);

                        ChatManager.downloadAttachment(activity, chat, message);
                    }
                }

                @Override
                public void onDenied() {
                    /* do nothing */
                }
            });
        }
    }

}
