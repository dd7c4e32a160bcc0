package app.common;

/**
 * One piece of a linked text: the text, the span set on it and the span's start and end in it.
 */
public class TextSpanData {

	/** The text the span is set on. */
	public CharSequence text;

	/** The span, usually a {@link NavigationSpan}. */
	public Object span;

	/** First character of the span in {@link #text}. */
	public int start;

	/** End (exclusive) of the span in {@link #text}. */
	public int end;
}
