/*
 * Writes image-loading messages to the Android log under the ImageLoader tag, formatting optional
 * arguments and appending stack traces; debug output is dropped unless it is enabled.
 */
package image.util;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class AppLog {
   /**
    * volatile, so a change made by setDebugEnabled on one thread is seen by logging calls on
    * others.
    */
   private static volatile boolean debugEnabled;
   private static volatile boolean loggingEnabled = true;

   public static void debug(String message, Object... args) {
      if(debugEnabled) {
         print(3, (Throwable)null, message, args);
      }

   }

   private static void print(int priority, Throwable throwable, String message, Object... args) {
      if(loggingEnabled) {
         String formatted = message;
         // Arguments are applied only when present, so a message without them is printed as is,
         // even if it contains %.
         if(args.length > 0) {
            formatted = String.format(message, args);
         }

         String text = formatted;
         if(throwable != null) {
            // With no message, as from logError, the throwable's own message heads the stack
            // trace.
            if(formatted == null) {
               text = throwable.getMessage();
            }

            text = String.format("%1$s\n%2$s", new Object[]{text, Log.getStackTraceString(throwable)});
         }

         Log.println(priority, ImageLoader.TAG, text);
      }

   }

   public static void error(String message, Object... args) {
      print(6, (Throwable)null, message, args);
   }

   public static void logError(Throwable throwable) {
      print(6, throwable, (String)null);
   }

   public static void info(String message, Object... args) {
      print(4, (Throwable)null, message, args);
   }

   public static void warn(String message, Object... args) {
      print(5, (Throwable)null, message, args);
   }

   public static void setDebugEnabled(boolean enabled) {
      debugEnabled = enabled;
   }
}
