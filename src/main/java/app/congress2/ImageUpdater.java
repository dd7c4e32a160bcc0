/*
 * Writes the image of each image_data row to a file in an app-private directory and records its
 * relative path in image_location. Bytes come from the Base64 text in image_bytes when it decodes;
 * otherwise they are downloaded from image_link. After all rows are handled, every link and every
 * inline byte value in the database is cleared. deleteImageDir removes the directory's files and
 * then the directory itself.
 */
package app.congress2;

import android.content.ContentValues;
import android.util.Base64;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageUpdater {
    /**
     * Used both as the getDir name and as the prefix of each stored image_location.
     */
    private String imageDir;
    private Context mContext;
    private SQLiteDatabase mDb;

    public ImageUpdater(String dbVersion, Context context, SQLiteDatabase db) {
        this.imageDir = dbVersion;
        this.mContext = context;
        this.mDb = db;
    }

    /**
     * Decodes with default flags. Returns null on failure, which makes refreshImages fall back to
     * the download link.
     */
    private byte[] decodeImage(String string) {
        byte[] bytes = null;
        try {
            bytes = Base64.decode(string, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Reads the whole response into memory in 1024-byte chunks. Any failure returns null and the
     * image is skipped.
     */
    private byte[] downloadImage(String urlString) {
        try {
            InputStream is = new URL(urlString).openConnection().getInputStream();
            BufferedInputStream in = new BufferedInputStream(is, 128);
            ByteArrayOutputStream bo = new ByteArrayOutputStream(128);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    return bo.toByteArray();
                }
                bo.write(buffer, 0, read);
                buffer = new byte[1024];
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the file, then sets image_location to "<imageDir>/<imageName>"; for example, id 17 in
     * "abc_images" gives "abc_images/17". Returns true only when a database row was updated.
     */
    private boolean saveImage(int id, byte[] image, String imageName, File directory) {
        try {
            FileOutputStream fileOutPut = new FileOutputStream(directory.getAbsoluteFile() + File.separator + imageName);
            fileOutPut.write(image);
            fileOutPut.flush();
            fileOutPut.close();
            String imageLocation = this.imageDir + "/" + imageName;
            ContentValues args = new ContentValues();
            args.put("image_location", imageLocation);
            return this.mDb.update("image_data", args, "id=?", new String[]{String.valueOf(id)}) > 0;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes only direct children, because directory.delete succeeds only on an empty directory.
     */
    public boolean deleteImageDir() {
        File directory = this.mContext.getDir(this.imageDir, Context.MODE_PRIVATE);
        String[] filenames = directory.list();
        for (String file : filenames) {
            new File(directory, file).delete();
        }
        return directory.delete();
    }

    /**
     * Returns the number of images saved. If an exception occurs, it returns the count so far and,
     * if the exception came before the clearing statements, they are skipped.
     */
    public int refreshImages() {
        byte[] imageBytes;
        int totalImagesSaved = 0;
        try {
            String queryStatic1 = "select imd.id from image_data imd";
            AppLog.verbose("ImageUpdate", "QUERY1 = " + queryStatic1);
            Cursor res2 = this.mDb.rawQuery(queryStatic1, null);
            // An empty table returns 0 without clearing anything.
            if (res2.getCount() == 0) {
                res2.close();
                return 0;
            }
            ArrayList<Integer> imageIds = null;
            if (res2.getCount() != 0) {
                imageIds = new ArrayList<>();
                for (res2.moveToFirst(); !res2.isAfterLast(); res2.moveToNext()) {
                    imageIds.add(Integer.valueOf(res2.getInt(0)));
                }
            }
            res2.close();
            Iterator<Integer> it = imageIds.iterator();
            while (it.hasNext()) {
                String queryStatic2 = "SELECT imd.id, imd.image_link, imd.image_location, imb.image_bytes, imb.image_name from image_data imd left outer join image_bytes imb on (imd.id=imb.id) where imd.id=?";
                AppLog.verbose("ImageUpdate", "QUERY2 = " + queryStatic2);
                // The left outer join still returns ids that have no image_bytes row, with column
                // 3 null.
                Cursor res = this.mDb.rawQuery(queryStatic2, new String[]{String.valueOf(it.next())});
                // An id that yields no row ends the whole refresh with 0 and skips the clearing of
                // links and bytes.
                if (res.getCount() == 0) {
                    res.close();
                    return 0;
                } else if (res.getCount() == 0) {
                    res.close();
                } else {
                    res.moveToFirst();
                    File directory = this.mContext.getDir(this.imageDir, Context.MODE_PRIVATE);
                    for (; !res.isAfterLast(); res.moveToNext()) {
                        boolean savedImage = false;
                        if (!res.isNull(3)) {
                            // stored image data carries escaped line breaks
                            imageBytes = decodeImage(res.getString(3).replaceAll("\\\\n", "\\\n"));
                            if (imageBytes != null) {
                                savedImage = true;
                            }
                        } else {
                            imageBytes = null;
                        }
                        // The download is tried only when no inline image decoded and a non-empty
                        // link exists.
                        if (!savedImage && !res.isNull(1)) {
                            String url = res.getString(1);
                            if (url.length() > 0) {
                                imageBytes = downloadImage(url);
                            }
                        }
                        boolean updateOK = false;
                        if (imageBytes != null) {
                            // The row id, read as a string, becomes the file name.
                            updateOK = saveImage(res.getInt(0), imageBytes, res.getString(0), directory);
                        }
                        if (updateOK) {
                            totalImagesSaved++;
                        }
                    }
                    res.close();
                }
            }
            // Clearing runs after every row has been tried, whether each save succeeded or not.
            String queryStatic3 = "update image_data set image_link=null";
            AppLog.verbose("ImageUpdate", "QUERY3 = " + queryStatic3);
            this.mDb.execSQL(queryStatic3);
            String queryStatic4 = "update image_bytes set image_bytes=null";
            AppLog.verbose("ImageUpdate", "QUERY4 = " + queryStatic4);
            this.mDb.execSQL(queryStatic4);
            return totalImagesSaved;
        } catch (Exception e) {
            AppLog.debug("ImageUpdate", e.getMessage());
            return totalImagesSaved;
        }
    }
}
