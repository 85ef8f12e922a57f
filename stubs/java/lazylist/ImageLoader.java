package lazylist;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Stand-in for the app's lazy image loader: hands each picture on to Universal Image Loader,
 * which fetches, caches and shows it off the UI thread.
 */
public class ImageLoader {

	private final com.nostra13.universalimageloader.core.ImageLoader loader;

	/** The int the callers pass is not used. */
	public ImageLoader(Context context, int option) {
		loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		if (!loader.isInited())
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
	}

	public void DisplayImage(String url, ImageView imageView) {
		loader.displayImage(url, imageView);
	}
}
