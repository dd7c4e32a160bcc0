/*
 * Runs the request's configured post-processor on a bitmap, then wraps the result in a
 * DisplayBitmapTask and hands it to ImageLoadTask.runTask along with the request's sync-loading
 * flag, the handler and the display options.
 */
package image.display;

import android.graphics.Bitmap;
import android.os.Handler;

import logging.DebugLog;

import imagesource.LoadedFrom;

final class PostProcessTask implements Runnable {
    private final DisplayOptions options;

    private final Bitmap bitmap;

    private final LoadingInfo request;

    private final Handler handler;

    public PostProcessTask(DisplayOptions options, Bitmap bitmap, LoadingInfo request, Handler handler) {
        this.options = options;
        this.bitmap = bitmap;
        this.request = request;
        this.handler = handler;
    }

    @Override // java.lang.Runnable
    public void run() {
        DebugLog.debug("PostProcess image before displaying [%s]", request.key);
        Bitmap processedBitmap = request.config.getPostProcessor().process(bitmap);
        // The processed bitmap is always labelled as loaded from the memory cache, whatever source
        // the original bitmap came from.
        ImageLoadTask.runTask(new DisplayBitmapTask(processedBitmap, request, options, LoadedFrom.MEMORY_CACHE), request.config.isSyncLoading(), handler, options);
    }
}
