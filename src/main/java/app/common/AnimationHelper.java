/*
 * Starts entry animations on views: a fade from transparent to opaque, combined with a short
 * upward slide for the slide type.
 */
package app.common;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * Entry animations of the content views: lists and pages slide up while fading in, progress bars and
 * placeholders fade in.
 */
public final class AnimationHelper {

	/** Slide up from a little below while fading in (lists, pages). */
	public static final int SLIDE_IN = 1;

	/** Fade in only (progress bars, placeholders). */
	public static final int FADE_IN = 2;

	private AnimationHelper() {
	}

	/**
	 * Starts the entry animation {@code type} ({@link #SLIDE_IN} or {@link #FADE_IN}) on
	 * {@code view}, lasting {@code duration} ms.
	 */
	public static void startAnimation(View view, int type, int duration) {
		// A null view is ignored, so callers can pass a view that may not have been found.
		if (view == null) {
			return;
		}
		// Every type fades in; any type other than SLIDE_IN, including unknown values, gets only
		// this fade.
		Animation animation = new AlphaAnimation(0f, 1f);
		if (type == SLIDE_IN) {
			// The true argument makes the fade and the slide share one interpolator.
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(animation);
			// Moves from 10% of the view's own height below its place up to its place, while x
			// stays at 0.
			set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.1f,
					Animation.RELATIVE_TO_SELF, 0f));
			animation = set;
		}
		// Set on the whole animation, so in a set both the fade and the slide last this long.
		animation.setDuration(duration);
		view.startAnimation(animation);
	}
}
