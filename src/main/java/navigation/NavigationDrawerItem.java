/*
 * Immutable name and logo pair that NavigationDrawerAdapter renders in its header row; both values
 * go straight into the header views.
 */
package navigation;

import android.graphics.drawable.Drawable;

/**
 * The congress shown at the top of the navigation drawer: its name and logo.
 */
public class NavigationDrawerItem {

	private final String name;
	private final Drawable icon;

	public NavigationDrawerItem(String name, Drawable icon) {
		this.name = name;
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		return icon;
	}
}
