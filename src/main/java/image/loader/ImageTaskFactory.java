package image.loader;

import requests.ImageRequest;

/**
 * Holds no state; every task comes from ImageEngine, so this stays a thin static entry point.
 */
public final class ImageTaskFactory extends TaskFactoryBase {

    /**
     * Static factory method used for creating tasks.
     *
     * @param request {@code ImageRequest}
     * @return the task created by {@link ImageEngine}
     */
    public static ImageTask create(ImageRequest request) {
        return ImageEngine.createTask(request);
    }
}
