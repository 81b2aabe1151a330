package unnamed;

import android.content.Context;

/**
 * The app's thumbnail loader: ImageLoader.load(context).load(path) gives a request for one file.
 */
public class ImageLoader {
    public static ImageLoader load(Context context) {
        return new ImageLoader();
    }

    public ImageRequest load(String path) {
        return new ImageRequest(path);
    }
}
