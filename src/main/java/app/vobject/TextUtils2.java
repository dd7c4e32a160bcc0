package app.vobject;

/**
 * Various text parsing utilities.
 */
public final class TextUtils2 {
	
	/**
	 * Escape newline characters so that the text fits into a single line of vcard source.
	 * To be specific, {@code \r}, {@code \n} and {@code \r\n} sequences are all
	 * replaced with {@code \n}. 
	 * @return Input text with newlines escaped.
	 *         If no newlines were found the same string is returned.
	 */
	public static String escapeNewlines(String s) {
		StringBuilder sb = null; // only instantiated if we find newlines
		char sc = 0;
		for(int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if(ch == '\r' || ch == '\n') {
				if(sb == null) {
					// Each input character yields at most two output characters, so this capacity
					// always suffices.
					sb = new StringBuilder(s.length() * 2);
					sb.append(s, 0, i);
				}
				// sc holds the previous character, and a \n right after \r emits nothing. So
				// "a\r\nb" gives one escape while "a\n\rb" gives two.
				if(ch == '\n' && sc == '\r');
				else
					sb.append("\\n");
			} else
				if(sb != null) sb.append(ch);
			sc = ch;
		}
		return sb != null ? sb.toString() : s;
	}

	/**
	 * Remove all whitespace characters from the beginning of the string.
	 * @return Modified string or the same string if there was no whitespace
	 *         at the beginning.
	 */
	public static String trimLeading(String src) {
		int i;
		for(i = 0; i < src.length() && Character.isWhitespace(src.charAt(i)); i++)
			;
		// All-whitespace input leaves i at the length and returns an empty string.
		return src.substring(i);
	}

	/**
	 * Remove all whitespace characters from the end of the string.
	 * @return Modified string or the same string if there was no whitespace
	 *         at the end.
	 */
	public static String trimTrailing(String src) {
		int i;
		for(i = src.length() - 1; i >= 0 && Character.isWhitespace(src.charAt(i)); i--)
			;
		// All-whitespace input leaves i at -1 and returns an empty string.
		return src.substring(0, i + 1);
	}
}
