/*
 * A display strategy for Universal Image Loader that hands the loaded bitmap straight to the
 * receiver and ignores where it was loaded from.
 */
package image.callback;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class BitmapDeliverer implements BitmapDisplayer {

    /**
     * Provide {@link Bitmap} to {@link ImageAware}.
     */
    @Override
    public void display(Bitmap bitmap, ImageAware receiver, LoadedFrom loadedFrom) {
        receiver.setImageBitmap(bitmap);
    }

}
