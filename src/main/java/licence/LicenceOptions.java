package licence;

import com.mikepenz.aboutlibraries.Libs;

/**
 * Options of the open-source licences screen, handed on to the AboutLibraries library.
 */
public final class LicenceOptions {

	private LicenceOptions() {
	}

	/**
	 * Look of the licences screen; each stands for one {@link Libs.ActivityStyle}.
	 */
	public enum ToolbarStyle {
		/** Light list under a dark toolbar. */
		LIGHT_DARK_TOOLBAR(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR);

		private final Libs.ActivityStyle activityStyle;

		ToolbarStyle(Libs.ActivityStyle activityStyle) {
			this.activityStyle = activityStyle;
		}

		/** The library's style this stands for. */
		Libs.ActivityStyle getActivityStyle() {
			return activityStyle;
		}
	}
}
