package popup;

import de.keyboardsurfer.android.widget.crouton.Configuration;

/**
 * How long a pop-up stays; hands on to the Crouton library's {@link Configuration}.
 */
public class PopupConfig {

	private final Configuration configuration;

	private PopupConfig(Configuration configuration) {
		this.configuration = configuration;
	}

	/** The Crouton configuration this stands for. */
	Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Builds a {@link PopupConfig}.
	 */
	public static class PopupConfigBuilder {

		private final Configuration.Builder builder = new Configuration.Builder();

		/** Display time in ms; -1 ({@link Configuration#DURATION_INFINITE}) keeps it until hidden. */
		public PopupConfigBuilder setDuration(int duration) {
			builder.setDuration(duration);
			return this;
		}

		public PopupConfig build() {
			return new PopupConfig(builder.build());
		}
	}
}
