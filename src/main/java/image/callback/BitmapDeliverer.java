package image.callback;

import android.graphics.Bitmap;

import display.BitmapReceiver;
import loader.LoadedFrom;

public final class BitmapDeliverer implements BitmapCallback {

    /**
     * Provide {@link Bitmap} to {@link BitmapReceiver}.
     */
    @Override
    public void deliver(Bitmap bitmap, BitmapReceiver receiver, LoadedFrom loadedFrom) {
        // The load source is ignored; the bitmap is set directly with no animation or transform.
        receiver.setBitmap(bitmap);
    }

}
