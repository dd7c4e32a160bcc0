package popup;

import android.app.Activity;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * A pop-up shown at the top of an activity's content; hands on to the Crouton library's
 * {@link Crouton}, which queues the pop-ups of each activity.
 */
public class ActivityTracker {

	private final Crouton crouton;

	private ActivityTracker(Crouton crouton) {
		this.crouton = crouton;
	}

	/** A pop-up showing {@code view} over {@code activity}. */
	public static ActivityTracker create(Activity activity, View view) {
		return new ActivityTracker(Crouton.make(activity, view));
	}

	/** Same as {@link #create(Activity, View)}. */
	public static ActivityTracker attach(Activity activity, View view) {
		return create(activity, view);
	}

	/** A pop-up showing {@code text} in {@code style} (see {@link CroutonStyles}). */
	public static ActivityTracker createWithText(Activity activity, String text, Style style) {
		return new ActivityTracker(Crouton.makeText(activity, text, style));
	}

	public ActivityTracker setConfig(PopupConfig config) {
		crouton.setConfiguration(config.getConfiguration());
		return this;
	}

	/** Same as {@link #setConfig(PopupConfig)}. */
	public ActivityTracker configure(PopupConfig config) {
		return setConfig(config);
	}

	public ActivityTracker setOnClickListener(View.OnClickListener listener) {
		crouton.setOnClickListener(listener);
		return this;
	}

	/** Queues the pop-up for display. */
	public void show() {
		crouton.show();
	}

	/** Same as {@link #show()}. */
	public void present() {
		show();
	}

	/** Hides {@code tracker} or takes it out of the queue. */
	public static void hide(ActivityTracker tracker) {
		Crouton.hide(tracker.crouton);
	}

	/** Same as {@link #hide(ActivityTracker)}. */
	public static void dismiss(ActivityTracker tracker) {
		hide(tracker);
	}

	/** Removes every pop-up of {@code activity}, shown or queued. */
	public static void cancelAll(Activity activity) {
		Crouton.clearCroutonsForActivity(activity);
	}

	/** Same as {@link #cancelAll(Activity)}, called when the activity pauses. */
	public static void onActivityPaused(Activity activity) {
		cancelAll(activity);
	}
}
