/*
 * Static shortcuts that return the base provider's default instance and pass image sources to
 * ProviderHelper to adapt.
 */
package provider.base;

import media.ImageSource;

public final class StandProviderFacade extends BaseProvider{

    public static Object createDefault() {
        return defaultInstance();
    }

    public static ImageSource adapt(ImageSource imageSource) {
        return ProviderHelper.adaptImage(imageSource);
    }
}
