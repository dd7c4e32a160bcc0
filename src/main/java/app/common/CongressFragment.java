/*
 * Base fragment that takes the current congress from a CongressProvider host on attach. It also
 * keeps an initialized flag that only the host sets and reads, to know whether the content has
 * been loaded.
 */
package app.common;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.prefs.CongressSelection;

/**
 * Base of the fragments that show a part of the current congress. When attached to a
 * {@link CongressProvider} activity it takes that congress into {@link #congress}; the host marks it
 * initialized once its content was loaded.
 */
public class CongressFragment extends Fragment {

	/** The congress shown, taken from the host activity on attach. */
	protected CongressSelection congress;

	/** Whether the content was already loaded. */
	private boolean initialized = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// On other hosts congress stays null, so subclasses must check it before use.
		if (context instanceof CongressProvider) {
			congress = ((CongressProvider) context).getCongress();
		}
	}

	public boolean getInitialized() {
		return initialized;
	}

	/**
	 * Never set inside this class; the flag changes only when a caller sets it.
	 */
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
}
