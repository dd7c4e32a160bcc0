/*
 * Reads congress images from the app's private storage. A location of the form "dir/name" becomes
 * a file under Context.getDir(dir), and the file is then decoded to a bitmap or wrapped as a
 * drawable, returning null at any missing step.
 */
package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Reads the congress images that ImageUpdater saved from the database. An image location is the
 * stored image_location value "dir/name": the file {@code name} in the app's private directory
 * {@code dir} (Context.getDir).
 */
public final class ImageStore {

	private ImageStore() {
	}

	/** The absolute path of the saved image, or null when there is none. */
	public static String getCachedPath(String imageLocation, Context context) {
		if (imageLocation == null) {
			return null;
		}
		int slash = imageLocation.lastIndexOf('/');
		// Rejects locations with no slash, with the slash first (empty directory) or with the
		// slash last (empty file name); "maps/a.png" passes.
		if (slash <= 0 || slash == imageLocation.length() - 1) {
			return null;
		}
		// getDir creates the directory when it is missing, so a lookup can leave an empty
		// directory behind.
		File file = new File(context.getDir(imageLocation.substring(0, slash), Context.MODE_PRIVATE),
				imageLocation.substring(slash + 1));
		// Returns the path only for an existing regular file, so a missing image gives null rather
		// than a path to nothing.
		return file.isFile() ? file.getAbsolutePath() : null;
	}

	/** The saved image decoded, or null when there is none or it can't be decoded. */
	public static Bitmap loadBitmap(String imageLocation, Context context) {
		String path = getCachedPath(imageLocation, context);
		// decodeFile returns null on undecodable data, which this method passes on.
		return path != null ? BitmapFactory.decodeFile(path) : null;
	}

	/** The saved image as a drawable, or null when there is none or it can't be decoded. */
	public static Drawable loadDrawable(String imageLocation, Context context) {
		Bitmap bitmap = loadBitmap(imageLocation, context);
		// Wraps the bitmap with the context's resources so the drawable uses the display density.
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}
}
