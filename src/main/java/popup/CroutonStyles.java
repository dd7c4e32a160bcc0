package popup;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Styles of the text pop-ups, the Crouton library's styles.
 */
public final class CroutonStyles {

	/** Informational pop-up. */
	public static final Style INFO = Style.INFO;

	private CroutonStyles() {
	}
}
