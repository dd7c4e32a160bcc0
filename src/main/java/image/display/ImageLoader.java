package image.display;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's image loader under the names its screens call; every call hands on to the one
 * Universal Image Loader instance, set up once by the application.
 */
public class ImageLoader {

    public static final String TAG = com.nostra13.universalimageloader.core.ImageLoader.TAG;

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    private com.nostra13.universalimageloader.core.ImageLoader loader() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    public void init(ImageLoaderConfiguration configuration) {
        loader().init(configuration);
    }

    public void display(String url, ImageView view) {
        loader().displayImage(url, view);
    }

    public void display(String url, ImageView view, DisplayImageOptions options) {
        loader().displayImage(url, view, options);
    }

    public void load(String url, ImageView view) {
        loader().displayImage(url, view);
    }

    public void displayImage(String url, ImageView view) {
        loader().displayImage(url, view);
    }

    public void cancelDisplayTask(ImageView view) {
        loader().cancelDisplayTask(view);
    }
}
