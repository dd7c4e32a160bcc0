/*
 * Normalizes query text so it matches the folded search columns, by replacing a fixed list of
 * accented letters with their plain forms.
 */
package app.common;

/**
 * Helpers for matching user queries against congress data the way the search SQL does.
 */
public final class QueryUtils {

	/** Accented letters and their plain forms, in the order the search SQL replaces them. */
	private static final char[][] FOLDS = {
			{'\u017a', 'z'}, {'\u017c', 'z'}, {'\u0142', 'l'}, {'\u0144', 'n'}, {'\u00f3', 'o'},
			{'\u0119', 'e'}, {'\u0107', 'c'}, {'\u0105', 'a'}, {'\u015b', 's'}, {'\u00e1', 'a'},
			{'\u00e3', 'a'}, {'\u00e2', 'a'}, {'\u00e9', 'e'}, {'\u00ea', 'e'}, {'\u00ed', 'i'},
			{'\u00f5', 'o'}, {'\u00f4', 'o'}, {'\u00fa', 'u'}, {'\u00e7', 'c'}, {'\u00f6', 'o'},
			{'\u00e4', 'a'}, {'\u00fc', 'u'}
	};

	private QueryUtils() {
	}

	/**
	 * Replaces the accented lower-case letters the search SQL folds by their plain letters, so a
	 * query matches the folded columns; null stays null.
	 */
	public static String normalize(String text) {
		// Null is passed through so callers can normalize optional query parts without checking.
		if (text == null) {
			return null;
		}
		String result = text;
		for (char[] fold : FOLDS) {
			// String.replace with chars replaces every occurrence, so repeated accented letters
			// are all folded in one pass per pair.
			result = result.replace(fold[0], fold[1]);
		}
		return result;
	}
}
