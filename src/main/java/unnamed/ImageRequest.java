/*
 * All the work in into() runs synchronously on the caller's thread. It tries the file as an image
 * first, then asks MediaMetadataRetriever for a video frame.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

/**
 * Shows the placeholder, then the image file itself or a frame of the video file, or the error
 * drawable when neither can be read.
 */
public class ImageRequest {
    private final String path;
    private int placeholderId;
    private int errorId;

    ImageRequest(String path) {
        this.path = path;
    }

    public ImageRequest placeholder(int drawableId) {
        placeholderId = drawableId;
        return this;
    }

    public ImageRequest error(int drawableId) {
        errorId = drawableId;
        return this;
    }

    public void into(ImageView view) {
        // 0 means no drawable was set, since int fields start at 0.
        if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
        // decodeFile returns null for files that aren't images, such as videos, which sends them
        // to the retriever.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // With no time given, the retriever picks the frame; it may return null.
                bitmap = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
            } finally {
                try {
                    // Releasing in finally frees the retriever even when setDataSource throws;
                    // errors from release itself are ignored.
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (errorId != 0) {
            view.setImageResource(errorId);
        }
    }
}
