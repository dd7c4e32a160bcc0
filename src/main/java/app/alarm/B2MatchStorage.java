/*
 * Keeps one text blob per preference name in the app's private files, stored under "b2match_"
 * followed by that name. One shared instance serves read, write and delete. All three methods are
 * synchronized on that instance, so calls from different threads run one at a time. A read returns
 * null instead of throwing when the file is absent or cannot be read; write and delete print any
 * failure and return.
 */
package app.alarm;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.common.AppLog;

public class B2MatchStorage {

    /**
     * Created on the first call to getInstance and kept for the life of the process.
     */
    private static B2MatchStorage instance = null;

    private B2MatchStorage() {

    }

    public static B2MatchStorage getInstance() {
        if (instance == null) {
            instance = new B2MatchStorage();
        }

        return instance;
    }

    public synchronized void delete(Context context, String prefsName) {
        try {
            String fName = "b2match_" + prefsName;
            context.deleteFile(fName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized String read(Context context, String prefsName) {
        String ret = null;

        try {
            String fName = "b2match_" + prefsName;

            // openFileInput throws when the file does not exist, and the outer catch turns that
            // into a null result.
            try (FileInputStream fis = context.openFileInput(fName)) {
            java.io.ByteArrayOutputStream fileContent = new java.io.ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int read;
            while ((read = fis.read(buffer)) != -1) {
                // The bytes are collected and decoded once at the end with the default charset, so a
                // character split across two chunks stays whole.
                fileContent.write(buffer, 0, read);
            }

            ret =  fileContent.toString();
            }
        } catch (Exception ex) {
            AppLog.debug("B2matchFileAccess","Can't find the b2match configuration");
        }

        return ret;
    }

    public synchronized void write(Context context, String prefsName, String content) {
        try {
            String fName = "b2match_" + prefsName;

            FileOutputStream fos = context.openFileOutput(fName, Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            fos.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
