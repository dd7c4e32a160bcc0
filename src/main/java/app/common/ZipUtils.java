/*
 * Unpacks the compressed congress database download by reading only the first zip entry into
 * memory.
 */
package app.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the ".compress" congress database download: a zip archive whose first entry is the
 * SQLite file.
 */
public class ZipUtils {

    /**
     * Returns the entry's bytes in memory; any later entries in the archive are ignored.
     */
    public static ByteArrayOutputStream unzip(byte[] data) throws IOException {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            // An archive with no entry is rejected, not returned as empty output.
            if (zis.getNextEntry() == null) {
                throw new IOException("The archive holds no entry");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // ZipInputStream.read returns -1 at the end of the current entry, so the loop stops
            // after the first entry.
            while ((count = zis.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out;
        } finally {
            // Closes the stream even when reading throws.
            zis.close();
        }
    }
}
