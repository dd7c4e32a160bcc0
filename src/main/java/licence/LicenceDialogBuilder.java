package licence;

import android.content.Context;

import com.mikepenz.aboutlibraries.LibsBuilder;

import java.lang.reflect.Field;

/**
 * Builds and opens the open-source licences screen of the AboutLibraries library
 * ({@link LibsBuilder}). The menus of the congress screens call it under two sets of names: the
 * set... / show form and the with... / start form; both hand on to the same builder.
 */
public class LicenceDialogBuilder {

	private final LibsBuilder builder = new LibsBuilder();

	/** Whether the libraries used by the app are detected from its class path. */
	public LicenceDialogBuilder setAutoDetect(boolean autoDetect) {
		builder.withAutoDetect(autoDetect);
		return this;
	}

	/** Same as {@link #setAutoDetect(boolean)}. */
	public LicenceDialogBuilder setShowHeader(boolean autoDetect) {
		return setAutoDetect(autoDetect);
	}

	/** Same as {@link #setAutoDetect(boolean)}. */
	public LicenceDialogBuilder withAutoDetect(boolean autoDetect) {
		return setAutoDetect(autoDetect);
	}

	/** Whether each library shows its licence. */
	public LicenceDialogBuilder setLicenseShown(boolean shown) {
		builder.withLicenseShown(shown);
		return this;
	}

	/** Same as {@link #setLicenseShown(boolean)}. */
	public LicenceDialogBuilder setShowFooter(boolean shown) {
		return setLicenseShown(shown);
	}

	/** Same as {@link #setLicenseShown(boolean)}. */
	public LicenceDialogBuilder setLicenceShown(boolean shown) {
		return setLicenseShown(shown);
	}

	/** Same as {@link #setLicenseShown(boolean)}. */
	public LicenceDialogBuilder withLicenseShown(boolean shown) {
		return setLicenseShown(shown);
	}

	/** Same as {@link #setLicenseShown(boolean)}. */
	public LicenceDialogBuilder withLicenceShown(boolean shown) {
		return setLicenseShown(shown);
	}

	/** The look of the screen. */
	public LicenceDialogBuilder setToolbarStyle(LicenceOptions.ToolbarStyle style) {
		builder.withActivityStyle(style.getActivityStyle());
		return this;
	}

	/** Same as {@link #setToolbarStyle(LicenceOptions.ToolbarStyle)}. */
	public LicenceDialogBuilder withActivityStyle(LicenceOptions.ToolbarStyle style) {
		return setToolbarStyle(style);
	}

	/** The string resources (R.string fields) that describe the libraries. */
	public LicenceDialogBuilder setFields(Field[] fields) {
		builder.withFields(fields);
		return this;
	}

	/** Same as {@link #setFields(Field[])}. */
	public LicenceDialogBuilder withFields(Field[] fields) {
		return setFields(fields);
	}

	/** Opens the licences screen. */
	public void show(Context context) {
		builder.start(context);
	}

	/** Same as {@link #show(Context)}. */
	public void start(Context context) {
		show(context);
	}
}
