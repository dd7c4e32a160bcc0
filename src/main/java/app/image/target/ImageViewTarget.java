/*
 * Adapts the generic view target to an ImageView. Size limits come from the base class first. When
 * the base class has none, they are read by reflection from the ImageView's own max-height and
 * max-width fields. The scale mode is taken from the live view. Drawables and bitmaps are set
 * straight on the view, and animated drawables are started as soon as they are set. Every method
 * looks up the view through viewRef, so a view that has been released makes each call fall back to
 * the base class.
 */
package app.image.target;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

import imageutil.ErrorLog;
import app.imaging.ScaleMode;

public class ImageViewTarget extends ViewTarget {

    /**
     * Reads a private int field declared on ImageView itself, so inherited fields cannot be found
     * this way. Missing or inaccessible fields, non-positive values and Integer.MAX_VALUE all give
     * 0, so callers can treat 0 as "no limit". For example, 300 gives 300, while MAX_VALUE gives
     * 0.
     */
    private static int getFieldValue(Object object, String fieldName) {

        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (int) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception exc) {
            ErrorLog.logError(exc);
        }
        return value;
    }

    @Override
    public int getMaxHeight() {

        int maxHeight = super.getMaxHeight();
        // Only a non-positive base value sends the lookup to the view. If the view is gone, the
        // base value is returned unchanged.
        if (maxHeight <= 0) {
            ImageView imageView = (ImageView) viewRef.get();
            if (imageView != null) {
                return getFieldValue(imageView, "mMaxHeight");
            }
        }
        return maxHeight;
    }

    @Override
    public int getMaxWidth() {

        int maxWidth = super.getMaxWidth();
        if (maxWidth <= 0) {
            ImageView imageView = (ImageView) viewRef.get();
            if (imageView != null) {
                return getFieldValue(imageView, "mMaxWidth");
            }
        }
        return maxWidth;
    }

    /**
     * The scale mode is taken from the view while it exists, so it follows the view's current
     * scale type. Once the view is gone, the base class decides.
     */
    @Override
    public ScaleMode getSize() {
        ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            return ScaleMode.fromView(imageView);
        } else {
            return super.getSize();
        }
    }

    @Override
    protected void applyDrawable(Drawable drawable, View view) {
        ((ImageView) view).setImageDrawable(drawable);
        // An AnimationDrawable does not animate on its own, so it is started right after it is
        // attached.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    public ImageViewTarget(ImageView imageView) {
        super(imageView);
    }

    @Override
    protected void applyBitmap(Bitmap bitmap, View view) {
        ((ImageView) view).setImageBitmap(bitmap);
    }

    @Override
    public ImageView getView() {
        return (ImageView) super.getView();
    }

}
