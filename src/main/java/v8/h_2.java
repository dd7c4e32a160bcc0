package v8;

import android.widget.ImageView;

/**
 * Choose how loaded image is scaled
 */
public enum h_2 {
    /**
     * Fit the entire image into the given bounds, without any clipping
     */
    FIT_INSIDE,
    /**
     * Crop image to cover bounds, not distorting the image entirely
     */
    CROP;


    public static h_2 d(ImageView view) {

        // Only scale types that keep the whole image visible map to FIT_INSIDE. Every other type
        // becomes CROP. A null view throws.
        switch (view.getScaleType()) {

            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;

            default:
                return CROP;
        }

    }
}
