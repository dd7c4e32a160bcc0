/*
 * Dialog fragment that copies the host's congress into appState on attach, when the host
 * implements CongressProvider.
 */
package app.common;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import app.prefs.CongressSelection;

/**
 * Dialog twin of {@link CongressFragment}: a dialog fragment that, when attached to a
 * {@link CongressProvider} activity, takes that congress into {@link #appState}.
 */
public class BaseCongressFragment extends DialogFragment {

	/** The congress shown, taken from the host activity on attach. */
	protected CongressSelection appState;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that isn't a CongressProvider leaves appState unchanged, null when nothing set
		// it.
		if (context instanceof CongressProvider) {
			appState = ((CongressProvider) context).getCongress();
		}
	}
}
