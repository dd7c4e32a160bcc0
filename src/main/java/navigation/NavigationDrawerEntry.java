/*
 * Immutable description of one drawer tab; sorting a list of entries puts them in id order.
 */
package navigation;

/**
 * One tab of the navigation drawer: its title, icon and activity. Entries sort by id, the tab's place
 * in the drawer.
 */
public class NavigationDrawerEntry implements Comparable<NavigationDrawerEntry> {

	private final String title;
	private final int icon;
	private final Class<?> activityClass;
	private final int id;

	public NavigationDrawerEntry(String title, int icon, Class<?> activityClass, int id) {
		this.title = title;
		this.icon = icon;
		this.activityClass = activityClass;
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	/** Drawable resource id of the tab's icon. */
	public int getIcon() {
		return icon;
	}

	public Class<?> getActivityClass() {
		return activityClass;
	}

	public int getId() {
		return id;
	}

	@Override
	public int compareTo(NavigationDrawerEntry other) {
		// Two entries with the same id compare equal whatever their titles. Comparing explicitly
		// avoids the overflow that id - other.id could give for ids far apart.
		return id < other.id ? -1 : (id == other.id ? 0 : 1);
	}
}
