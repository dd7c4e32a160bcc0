/*
 * Application subclass whose onCreate runs once when the process starts, before any activity or
 * service. It subscribes the device to the "android" push topic, sets up the shared image loader a
 * single time, and keeps the app's Resources in a static field. That field lets code without a
 * Context read resources through getAppResources.
 */
package pl.bramevex.myconf.app;

import android.app.Application;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;

import pl.bramevex.euromit2023.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import com.nostra13.universalimageloader.core.ImageLoader;

public class C4meApp extends Application {

	private static C4meApp appInstance;
	private static Resources appResources;

	@Override
	public void onCreate() {
		super.onCreate();

		FirebaseMessaging.getInstance().subscribeToTopic("android");
		
		/*
		 * below initialisation is needed by the ImageLoader library, which
		 * displays images and caches them in memory and on disc
		 */		
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().displayer(new SimpleBitmapDisplayer()).cacheInMemory(true).showStubImage(R.drawable.unknown)
                .cacheOnDisc(true).considerExifParams(true).build();
        // These options apply to every display call that passes none of its own: a stub drawable
        // while loading, memory and disk caching, and EXIF-based rotation.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(imageOptions).threadPoolSize(100).build();

        ImageLoader.getInstance().init(config);
		
		appInstance = this;
		// getAppResources returns null until this line has run.
		appResources = this.getResources();
	}
	
	public static Resources getAppResources() {
		return appResources;
	}

	
}
