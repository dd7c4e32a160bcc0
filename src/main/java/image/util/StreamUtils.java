/*
 * Copies and drains byte streams and closes resources while ignoring close errors. copyStream
 * checks a ProgressCallback before the first read and after every chunk, and stops early only
 * through shouldAbort.
 */
package image.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
   public static boolean copyStream(InputStream input, OutputStream output, StreamUtils.ProgressCallback callback, int bufferSize) throws IOException {
      // When available() gives zero or less, 512000 bytes is assumed as the total, so reported
      // progress can pass 100%.
      int total = input.available();
      if(total <= 0) {
         total = 512000;
      }

      byte[] buffer = new byte[bufferSize];
      int current = 0;
      if(shouldAbort(callback, 0, total)) {
         return false;
      }

      while(true) {
         int read = input.read(buffer, 0, bufferSize);
         // The output is flushed but not closed; closing stays with the caller.
         if(read == -1) {
            output.flush();
            break;
         }

         output.write(buffer, 0, read);
         current += read;
         if(shouldAbort(callback, current, total)) {
            return false;
         }
      }

      return true;
   }

   public static void drainStream(InputStream input) {
      byte[] buffer = new byte[32768];

      int read;
      do {
         try {
            // An IOException ends the drain quietly; any other throwable is rethrown after the
            // input is closed.
            read = input.read(buffer, 0, 32768);
         } catch (IOException e) {
            closeQuietly(input);
            return;
         } catch (Throwable e) {
            closeQuietly(input);
            throw e;
         }
      } while(read != -1);

      closeQuietly(input);
   }

   private static boolean shouldAbort(StreamUtils.ProgressCallback callback, int current, int total) {
      if(callback != null) {
         if(!callback.allowProgress(current, total)) {
            // A refusal from the callback stops the copy only below 75%: with total 512000, a
            // refusal at 256000 bytes (50) aborts, while one at 400000 bytes (78) is ignored.
            if(current * 100 / total < 75) {
               return true;
            }

            return false;
         }

         return false;
      } else {
         return false;
      }
   }

    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    public interface ProgressCallback {
      boolean allowProgress(int current, int total);
   }
}
