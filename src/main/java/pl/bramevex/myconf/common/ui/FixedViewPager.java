/*
 * ViewPager that turns an IllegalArgumentException from the base touch handling into "event not
 * handled" instead of letting it propagate. Both interception and touch handling do this.
 * Interception is also refused outright while a fake drag is in progress.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.common.AppLog;

/**
 * ViewPager that ignores IllegalArgumentException thrown while handling
 * touch events
 */
public class FixedViewPager extends ViewPager {

    public FixedViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	if (isFakeDragging()) {
    		return false;
		} else {
	    	try {
			    return super.onInterceptTouchEvent(event);
			} catch (IllegalArgumentException e) {
				String message = e.getMessage();
				// getMessage can be null, so a fixed text is logged in its place.
				if (message == null) {
					message = "Something wrong happend in onInterceptTouchEvent";
				}
				AppLog.debug("FixedViewPager", message);
			}
	    	return false;
		}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	try {
    		return super.onTouchEvent(event);
    	} catch (IllegalArgumentException e) {
    		// Unlike interception, this failure is printed as a stack trace rather than sent to
    		// AppLog.
    		e.printStackTrace();
    		return false;
    	}
    }

}
