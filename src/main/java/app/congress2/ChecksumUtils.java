/*
 * Encodes bytes as Base64 text for sending. Option bits select gzip compression before encoding
 * and a line break after every 76 characters of the result.
 */
package app.congress2;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Base64 encoding of data sent to the servers (the stand vote code), with the options the callers
 * pass: {@link #GZIP} compresses the bytes first, {@link #DO_BREAK_LINES} breaks the text after
 * every 76 characters.
 */
public final class ChecksumUtils {

	/** Compress the bytes with gzip before encoding them. */
	public static final int GZIP = 2;

	/** Break the encoded text into lines of 76 characters. */
	public static final int DO_BREAK_LINES = 8;

	/**
	 * With 160 encoded characters the text splits into lines of 76, 76 and 8.
	 */
	private static final int LINE_LENGTH = 76;

	private ChecksumUtils() {
	}

	/** The Base64 text of the bytes, with the given options (a sum of GZIP and DO_BREAK_LINES). */
	public static String encodeBytes(byte[] source, int options) throws IOException {
		byte[] bytes = source;
		// Options are bit flags tested with &, so passing both constants compresses and breaks
		// lines.
		if ((options & GZIP) != 0) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(source);
			// The gzip stream must be closed before reading out, or the trailer bytes would be
			// missing from the output.
			gzip.close();
			bytes = out.toByteArray();
		}
		// NO_WRAP gives one unbroken line, so line breaking is controlled only by this method's
		// loop.
		String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
		if ((options & DO_BREAK_LINES) == 0) {
			return encoded;
		}
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < encoded.length(); i += LINE_LENGTH) {
			// A newline goes before every line but the first, so the text has no trailing newline.
			if (i > 0)
				lines.append('\n');
			lines.append(encoded, i, Math.min(encoded.length(), i + LINE_LENGTH));
		}
		return lines.toString();
	}
}
