package navigation;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the congress activities that show detail fragments: fragments hand the fragment to
 * open to their activity, which places it in the given container.
 */
public interface FragmentHost {

	/**
	 * Shows {@code fragment} in the container {@code containerId}.
	 *
	 * @param transition fragment transition to use, 0 for none
	 * @param tag back stack name, or null
	 */
	void replaceFragment(int containerId, Fragment fragment, Integer transition, String tag);
}
