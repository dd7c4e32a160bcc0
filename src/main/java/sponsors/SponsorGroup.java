/*
 * Pairs the level name with its sponsor entries; the getter returns the very list the group was
 * built with, so changes to that list show in the group.
 */
package sponsors;

import java.util.ArrayList;

/**
 * A sponsor level of the congress (e.g. "Gold partners") with its sponsors in order.
 */
public class SponsorGroup {
	private String name;
	private ArrayList<SponsorItem> items;

	public SponsorGroup(String name, ArrayList<SponsorItem> items) {
		this.name = name;
		this.items = items;
	}

	public String getName() {
		return name;
	}

	public ArrayList<SponsorItem> getItems() {
		return items;
	}
}
