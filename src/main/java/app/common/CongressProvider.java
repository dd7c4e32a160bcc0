package app.common;

import app.prefs.CongressSelection;

/**
 * Implemented by the activities that know the congress being shown; congress fragments read their
 * congress from it.
 */
public interface CongressProvider {

	/** The congress being shown, with its dedicated flag. */
	CongressSelection getCongress();
}
