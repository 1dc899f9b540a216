/*
 * setPicture stores the URI and the picture's size as shown (after rotation), clears the view and
 * shows the thumbnail if one is given. It then starts a thread that decodes a subsampled bitmap
 * from the URI, rotates it and posts it back. The post checks that the URI still matches, so a
 * result for an earlier picture, or one outlived by clear, is dropped. onMeasure sizes the view
 * from the stored width and height, so the box has its final shape before any bitmap arrives.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

import tv.tok.R;

/**
 * A chat picture, sized to its proportions within the chat's largest picture box: the thumbnail
 * first, then the picture itself once read from its URI (off the main thread). The listener hears
 * when the picture itself shows, or that it could not (a thumbnail alone is not the picture).
 */
public class ChatPictureView extends ImageView {

    public interface PictureListener {
        void onPictureLoaded();

        void onPictureFailed();
    }

    private PictureListener listener;
    private int pictureWidth;
    private int pictureHeight;
    /**
     * The picture being loaded, compared in the posted result; null after clear.
     */
    private Uri uri;

    public ChatPictureView(Context context) {
        this(context, null);
    }

    public ChatPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setListener(PictureListener listener) {
        this.listener = listener;
    }

    /** A picture the user is about to send, turned by difficulty degrees. */
    public void setPicture(Uri uri, int width, int height, int difficulty) {
        // Without a thumbnail the view stays empty until the decode finishes.
        setPicture(uri, width, height, difficulty, null);
    }

    public void setPicture(final Uri uri, int width, int height, final int rotation, byte[] thumbnail) {
        this.uri = uri;
        // A quarter turn swaps width and height: 90, 270 and -90 swap, while 0 and 180 do not.
        boolean sideways = rotation % 180 != 0;
        pictureWidth = sideways ? height : width;
        pictureHeight = sideways ? width : height;
        setImageBitmap(null);
        // The new size changes the measured box, so layout must run again.
        requestLayout();
        if (thumbnail != null) {
            setImageBitmap(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
        }
        if (uri == null) {
            if (listener != null) {
                // Without a URI no picture can come, so the listener hears of failure at once,
                // even when a thumbnail shows.
                listener.onPictureFailed();
            }
            return;
        }
        // Decode target: the largest box width in pixels, read on the main thread before the
        // worker starts.
        final int target = Math.round(getResources().getDimension(R.dimen.toktv_chat_picture_max_width));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // Doubles the sample size while the decoded picture would still reach the
                    // target: a 4000×3000 picture with a 300 px target tries 2000, 1000 and 500
                    // and stops at 8, decoding about 500×375.
                    while (Math.max(pictureWidth, pictureHeight) / (options.inSampleSize * 2) >= target) {
                        options.inSampleSize *= 2;
                    }
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                    if (bitmap != null && rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        // Rotates the decoded bitmap, with filtering so the turned picture stays
                        // smooth.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                } catch (Exception e) {
                    // Any failure, an unreadable URI included, ends as a null bitmap and so as
                    // onPictureFailed.
                    bitmap = null;
                }
                final Bitmap loaded = bitmap;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result when setPicture or clear changed the URI meanwhile; the
                        // listener is then not told.
                        if (uri.equals(ChatPictureView.this.uri)) {
                            if (loaded != null) {
                                setImageBitmap(loaded);
                            }
                            if (listener != null) {
                                if (loaded != null) {
                                    listener.onPictureLoaded();
                                } else {
                                    listener.onPictureFailed();
                                }
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public void clear() {
        uri = null;
        pictureWidth = 0;
        pictureHeight = 0;
        // Zero sizes send onMeasure back to ordinary ImageView measuring.
        setImageBitmap(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a known picture size the view measures like a plain ImageView.
        if (pictureWidth < 1 || pictureHeight < 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float maxWidth = getResources().getDimension(R.dimen.toktv_chat_picture_max_width);
        float maxHeight = getResources().getDimension(R.dimen.toktv_chat_picture_max_height);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // A bounded width from the parent can only shrink the box, never widen it.
            maxWidth = Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec));
        }
        // The smaller scale keeps the proportions: an 800×600 picture in a 240×320 box scales by
        // 0.3 to 240×180. Only the width spec is consulted; the height follows from the
        // proportions.
        float scale = Math.min(maxWidth / pictureWidth, maxHeight / pictureHeight);
        setMeasuredDimension(Math.round(pictureWidth * scale), Math.round(pictureHeight * scale));
    }
}
