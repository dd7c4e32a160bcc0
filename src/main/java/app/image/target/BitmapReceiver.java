/*
 * Contract for something that receives a decoded image, reports the size limits and scale type it
 * wants, and says whether it is still valid to receive.
 */
package app.image.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public interface BitmapReceiver {

    ViewScaleType getSize();

    boolean isValid();

    int getId();

    View getView();

    boolean setDrawable(Drawable drawable);

    boolean setBitmap(Bitmap bitmap);

    int getMaxHeight();

    int getMaxWidth();
}
