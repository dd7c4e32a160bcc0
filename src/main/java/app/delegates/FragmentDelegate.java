/*
 * Manages a fragment's view in three steps: inflate from the layout id in the arguments, keep the
 * created view, and drop it when released. Callers must call createView, then bindView, then
 * release when the view is destroyed.
 */
package app.delegates;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates, holds and releases the view of a ViewDelegateFragment. The layout to inflate is the
 * resource id under {@link #ARG_LAYOUT} in the fragment's arguments; without one the fragment has no
 * view.
 */
public class FragmentDelegate {

	/** Argument key of the layout resource id. */
	public static final String ARG_LAYOUT = "layout";

	/**
	 * Set only by bindView and cleared by release; createView does not store its result.
	 */
	private View view;

	/** Inflates the layout named in {@code args}, or returns null when none is named. */
	public View createView(Context context, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, Bundle args) {
		// With no arguments or no layout key the fragment gets no view, as the framework allows
		// for a null return.
		if (args == null || !args.containsKey(ARG_LAYOUT)) {
			return null;
		}
		// Cloning the inflater makes the inflated views use the given context, such as its theme,
		// instead of the inflater's own context.
		return inflater.cloneInContext(context).inflate(args.getInt(ARG_LAYOUT), container, false);
	}

	/** Takes the created view; its saved state is restored by the framework. */
	public void bindView(View view, Bundle savedInstanceState) {
		this.view = view;
	}

	/** Drops the view when the fragment's view is destroyed. */
	public void release() {
		// Drops the reference so the destroyed view can be collected while the fragment stays
		// alive.
		view = null;
	}
}
