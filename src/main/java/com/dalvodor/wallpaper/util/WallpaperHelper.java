/*
 * App-wide static helpers that read settings through PreferenceHelper or system services and
 * mostly return a fallback such as false, null or an empty string instead of throwing. On the
 * image side, getImageLoader owns the disk cache and getCachedImageFile maps a URL to its cache
 * file. setWallpaperFromItem and saveAndApplyWallpaper only read files that are already there, so
 * callers must download first. Lock wallpapers are also copied into a private folder and named by
 * the URL's hash, and only the newest copy is kept.
 */
package com.dalvodor.wallpaper.util;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalvodor.launcher.R;
import com.dalvodor.lockscreen.preview.PreviewLoader;
import com.dalvodor.wallpaper.data.Card;
import com.dalvodor.wallpaper.prefs.PreferenceHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Static helpers of the wallpaper store that the whole app shares: screen, locale, packages,
 * network, the image loader and its disk cache, and the desktop and lock wallpaper files.
 */
public class WallpaperHelper {

	/** Where the file set as the lock screen wallpaper is kept, apart from the image cache. */
	private static final String LOCK_WALLPAPER_DIR = "lockscreen_wallpaper";

	/**
	 * The content server's base URL, without a trailing slash: the "server_url" setting, or
	 * server_base_url when it is not set.
	 */
	public static String getServerUrl(Context context) {
		// An empty "server_url" counts as unset, so the resource URL is used.
		String url = PreferenceHelper.getString(context, "server_url", null);
		if (TextUtils.isEmpty(url)) {
			url = context.getString(R.string.server_base_url);
		}
		// Strips every trailing slash, not just one, so appending "/wallpapers" never yields a
		// double slash; "host/api//" becomes "host/api".
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/** The body of a GET of the address; an answer other than 200 throws. */
	public static byte[] download(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(15000);
		InputStream in = null;
		try {
			// Only 200 is accepted; a redirect or a 204 also throws, with the code in the message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Reads 4 KB at a time until the end of the stream, so the whole body is held in
			// memory as one array.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			// Runs on both success and throw: it closes the stream first and then releases the
			// connection.
			CursorUtils.closeQuietly(in);
			connection.disconnect();
		}
	}

	/**
	 * The image loader, set up on first use with a disk cache in the app's own cache folder. Loads
	 * without options of their own are kept on disk too, so a wallpaper shown full-screen is a
	 * downloaded file that can be set.
	 */
	public static synchronized ImageLoader getImageLoader(Context context) {
		// Synchronized so that two first callers cannot both see an uninitialised loader and both
		// init it.
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// The application context is used so the singleton does not hold on to an activity.
			Context app = context.getApplicationContext();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(app)
					.diskCache(new UnlimitedDiskCache(StorageUtils.getIndividualCacheDirectory(app)))
					.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
							.cacheInMemory(true).cacheOnDisk(true).build())
					.threadPoolSize(3)
					.build();
			loader.init(config);
		}
		return loader;
	}

	public static Point getScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// Pixel size in the current orientation, so width and height swap when the screen rotates.
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getScreenWidth(Context context) {
		return getScreenSize(context).x;
	}

	public static int getScreenHeight(Context context) {
		return getScreenSize(context).y;
	}

	public static String getAppVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			// A lookup failure yields "" instead of an exception.
			return "";
		}
	}

	public static String getAppLabel(Context context) {
		try {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		} catch (Exception e) {
			// Falls back to the package name, so callers always get some label.
			return context.getPackageName();
		}
	}

	/** Chinese as spoken in mainland China (zh_CN). */
	public static boolean isChineseLocale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Both parts must match exactly, so zh_TW or a plain zh fails here while isChineseLanguage
		// accepts both.
		return "zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry());
	}

	/** Any Chinese language setting. */
	public static boolean isChineseLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return "zh".equals(locale.getLanguage());
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/** Whether the user has given this app notification access. */
	public static boolean isPackageWhitelisted(Context context) {
		// The secure setting is a colon-separated list of flattened component names such as
		// "pkg/.Listener:other/.Service"; any entry whose package is this one counts.
		String listeners = Settings.Secure.getString(context.getContentResolver(),
				"enabled_notification_listeners");
		if (TextUtils.isEmpty(listeners)) {
			return false;
		}
		String packageName = context.getPackageName();
		for (String name : listeners.split(":")) {
			// An entry that does not parse gives null and is skipped.
			ComponentName component = ComponentName.unflattenFromString(name);
			if (component != null && packageName.equals(component.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/** Switches the component off and on again, so the system binds it anew. */
	public static void resetComponentState(Context context, Class<?> cls) {
		PackageManager pm = context.getPackageManager();
		ComponentName component = new ComponentName(context, cls);
		// DONT_KILL_APP keeps this process alive through both the disable and the enable.
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20 on; older releases use the deprecated isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return pm.isInteractive();
		}
		return pm.isScreenOn();
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Only a network that is connected, not one still connecting, counts.
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isWifiConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Only an active network that is connected and of type Wi-Fi counts; with Wi-Fi on but
			// another network active, this gives false.
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The file that holds the image of a URL: the file itself for a file: URL, otherwise the
	 * image cache's file for it, which need not exist yet. Null when there is none.
	 */
	public static File getCachedImageFile(Context context, String url) {
		if (url == null) {
			return null;
		}
		try {
			// A file: URL already points at local storage, so its path is returned without a cache
			// lookup, even if the file is missing.
			if (url.startsWith("file:")) {
				return new File(Uri.parse(url).getPath());
			}
			// For a remote URL the disk cache names the file it uses for it, whether or not the
			// image has been downloaded.
			return getImageLoader(context).getDiskCache().get(url);
		} catch (Exception e) {
			return null;
		}
	}

	public static long getDirectorySize(File dir) {
		long size = 0;
		// A missing path counts as 0 and a plain file as its length, which ends the recursion at
		// the leaves.
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder; such a folder adds 0.
		if (files != null) {
			for (File file : files) {
				size += getDirectorySize(file);
			}
		}
		return size;
	}

	/** The downloaded file of a wallpaper URL, used to set the desktop wallpaper. */
	public static File getDeskWallpaper(Context context, String url) {
		return getCachedImageFile(context, url);
	}

	/**
	 * The file of a lock screen wallpaper URL: the copy stored when it was set, otherwise its
	 * downloaded file.
	 */
	public static File getLockWallpaper(Context context, String url) {
		if (url == null) {
			return null;
		}
		// Uses the same naming as saveAndApplyWallpaper: the decimal hashCode of the URL inside
		// the private lock folder.
		File stored = new File(new File(context.getFilesDir(), LOCK_WALLPAPER_DIR),
				String.valueOf(url.hashCode()));
		if (stored.exists()) {
			return stored;
		}
		return getCachedImageFile(context, url);
	}

	/**
	 * Sets the card's downloaded image as the desktop wallpaper; when remember is set its URL is
	 * kept as "desktop_wallpaper_url".
	 */
	public static boolean setWallpaperFromItem(Context context, Card card, boolean remember) {
		File file = getDeskWallpaper(context, card.getImageUrl());
		// Nothing is fetched here, so an image not yet downloaded gives false.
		if (file == null || !file.exists()) {
			return false;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The stream is closed in finally whether or not setStream succeeds, and the
			// preference is written only after a successful set.
			WallpaperManager.getInstance(context).setStream(in);
			if (remember) {
				PreferenceHelper.putString(context, "desktop_wallpaper_url", card.getImageUrl());
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			CursorUtils.closeQuietly(in);
		}
	}

	/**
	 * Keeps a copy of the card's downloaded image as the lock screen wallpaper (save) and makes it
	 * the one the lock screen shows (apply).
	 */
	public static boolean saveAndApplyWallpaper(Context context, Card card, boolean save, boolean apply) {
		String url = card.getImageUrl();
		// The stored copy is tried first, so a lock wallpaper whose cache entry was cleared can
		// still be applied again.
		File file = getLockWallpaper(context, url);
		if (file == null || !file.exists()) {
			return false;
		}
		if (save) {
			File dir = new File(context.getFilesDir(), LOCK_WALLPAPER_DIR);
			File stored = new File(dir, String.valueOf(url.hashCode()));
			// When the file found is already the stored copy, copying it onto itself is skipped.
			if (!stored.equals(file)) {
				dir.mkdirs();
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(file);
					out = new FileOutputStream(stored);
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} catch (Exception e) {
					// A partial copy is deleted so getLockWallpaper never returns a cut-off file;
					// the older copies survive because the return comes before the cleanup.
					stored.delete();
					return false;
				} finally {
					CursorUtils.closeQuietly(in);
					CursorUtils.closeQuietly(out);
				}
			}
			// Only the newest lock wallpaper is kept.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File old : files) {
					if (!old.equals(stored)) {
						old.delete();
					}
				}
			}
		}
		if (apply) {
			PreferenceHelper.putString(context, "lockscreen_wallpaper_url", url);
			PreviewLoader.refreshIfChanged(context);
		}
		return true;
	}

	/** Decodes a stream at 1/sampleSize of its size; 0 decodes it whole. */
	public static Bitmap decodeSampledBitmap(int sampleSize, InputStream in) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// An inSampleSize of 2 halves width and height and decodes a quarter of the pixels; 0 or a
		// negative value is raised to 1.
		options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
		return BitmapFactory.decodeStream(in, null, options);
	}

	/**
	 * Shows a blurred copy of the bitmap in the view; a larger radius blurs more.
	 */
	public static void showBlurredBitmap(Context context, Bitmap bitmap, ImageView view, int radius) {
		if (bitmap == null || view == null) {
			return;
		}
		try {
			// Blurring a copy at 1/8 of the size is quick and looks the same once scaled back up.
			int width = Math.max(1, bitmap.getWidth() / 8);
			int height = Math.max(1, bitmap.getHeight() / 8);
			// The copy is a mutable ARGB_8888 bitmap, so setPixels works and each pixel is one
			// packed int.
			Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true)
					.copy(Bitmap.Config.ARGB_8888, true);
			// The radius shrinks along with the image: a radius of 20 gives 5, and anything under
			// 8 gives 1.
			int r = Math.max(1, radius / 4);
			int[] pixels = new int[width * height];
			small.getPixels(pixels, 0, width, 0, 0, width, height);
			boxBlur(pixels, width, height, r);
			// Two box passes in a row give a smoother, tent-shaped falloff than one.
			boxBlur(pixels, width, height, r);
			small.setPixels(pixels, 0, width, 0, 0, width, height);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// CENTER_CROP scales the small bitmap up to fill the view, which also spreads the blur
			// further.
			view.setImageBitmap(small);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}
	}

	/** One horizontal and one vertical pass of a box blur of the given radius. */
	private static void boxBlur(int[] pixels, int width, int height, int radius) {
		// One buffer sized for the longer side serves both passes. Each row or column is copied
		// into it first, so the averages read the values from before this pass rather than ones
		// already blurred.
		int[] line = new int[Math.max(width, height)];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				line[x] = pixels[y * width + x];
			}
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = average(line, width, x, radius);
			}
		}
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				line[y] = pixels[y * width + x];
			}
			for (int y = 0; y < height; y++) {
				pixels[y * width + x] = average(line, height, y, radius);
			}
		}
	}

	private static int average(int[] line, int length, int center, int radius) {
		int a = 0, r = 0, g = 0, b = 0, n = 0;
		// The window is clamped to the line, so edge pixels average fewer neighbours: with radius
		// 2, pixel 0 uses pixels 0 to 2 (n = 3) while an inner pixel uses 5.
		for (int i = Math.max(0, center - radius); i <= Math.min(length - 1, center + radius); i++) {
			int c = line[i];
			// The unsigned shift keeps alpha non-negative; each channel is summed on its own so
			// one cannot carry into another.
			a += c >>> 24;
			r += (c >> 16) & 0xff;
			g += (c >> 8) & 0xff;
			b += c & 0xff;
			n++;
		}
		// Integer division truncates, and n is at least 1 because center always lies inside the
		// window.
		return ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
	}
}
