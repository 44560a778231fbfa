package comx.securityapps.apkinstaller.install.app.manage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.lang.Thread.State;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Provides a cache between for fast access to the information shown in the
 * programs list.
 * 
 */
public class AppInfoCache {

	private static final String LOG_TAG = AppInfoCache.class.getName();
	static AppInfoCache instance = null;

	/**
	 * The handler in the main UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * A second handler, currently unused.
	 */
	private final Handler handler = new Handler();

	/**
	 * The runnable responsible for loading icons outside of the UI thread.
	 */
	private final IconLoaderTask iconLoader = new IconLoaderTask();

	/**
	 * The runnable responsible for loading details outside of the UI thread.
	 */
	private final DetailsLoaderTask detailsLoader = new DetailsLoaderTask();

	/**
	 * Workaround to reuse a Thread instance - once it interrupts, you can't run
	 * it again.
	 */
	private Thread iconThread = new Thread(iconLoader);

	/**
	 * Workaround to reuse a Thread instance - once it interrupts, you can't run
	 * it again.
	 */
	private Thread detailsThread = new Thread(detailsLoader);

	/**
	 * The storage of loaded application icons.
	 */
	private final IconStorage iconStorage;

	/**
	 * The storage of loaded application details.
	 */
	private final DetailsStorage detailsStorage;

	/**
	 * The context to retrieve application details and preferences from.
	 */
	private final Context context;

	/**
	 * The queue of not loaded images.
	 */
	private final List<IconRequest> iconRequests;

	/**
	 * The queue of not loaded details.
	 */
	private final List<DetailsRequest> detailsRequests;

	public interface IconListener {
		public void onIconLoaded(Drawable icon);
	}

	public interface DetailsListener {
		public void onDetailsLoaded(AppDetails details);
	}

	/**
	 * Both storages are in memory and keyed by package name. The packageManager argument is passed
	 * through but the storages do not read it.
	 */
	private AppInfoCache(final IconStorage iconStorage, DetailsStorage detStorage,
			final Context context) {

		// Initialize members.
		this.iconStorage = iconStorage;
		this.detailsStorage = detStorage;
		this.context = context;
		this.iconRequests = Collections.synchronizedList(new ArrayList<IconRequest>());
		this.detailsRequests = Collections.synchronizedList(new ArrayList<DetailsRequest>());
	}

	/**
	 * The context is kept only from the first call after a reset. Calls are not synchronized, so
	 * they are expected on one thread.
	 */
	public static AppInfoCache getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfoCache(new MemoryIconStorage(),
					new MemoryDetailsStorage(), context);
		}

		return instance;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * Retrieves the icon of the application, passed as <tt>appInfo</tt>
	 * argument.<br/>
	 * For fast results, there is an internal storage used, so the main thread
	 * is not blocked for long times when most of the applications are already
	 * cached.<br/>
	 * 
	 * @param appInfo
	 *            the information holder about the application
	 * @param packageManager
	 *            the manager of the application packages
	 * @param callback
	 *            the callback object notified on the main thread when the
	 *            icon is loaded.
	 * @return the already loaded icon or <tt>null</tt> if the icon is not yet
	 *         loaded.
	 */
	public Drawable getIcon(final ApplicationInfo appInfo,
			PackageManager packageManager, final IconListener callback) {

		// If we already loaded the icon - return it.
		if (iconStorage.hasIcon(appInfo, packageManager)) {
			Drawable image = iconStorage.getIcon(appInfo, packageManager);
			if (image != null) {
				return image;
			}
		}

		// Add the request in the collection.
		final IconRequest request = new IconRequest();
		request.appInfo = appInfo;
		request.packageManager = packageManager;
		request.callback = callback;
		// The request lists are synchronized, as they are filled here on the caller's thread and
		// drained by the loader thread.
		iconRequests.add(request);

		// Start the loader.
		if (this.iconThread.getState() == State.NEW) {
			try {
				this.iconThread.start();
			} catch (IllegalThreadStateException e) {
			}
		} else if (this.iconThread.getState() == State.TERMINATED) {
			this.iconThread = new Thread(this.iconLoader);
			this.iconThread.start();
		}

		return null;
	}

	/**
	 * Retrieves the details of the application, passed as <tt>appInfo</tt>
	 * argument.<br/>
	 * For fast results, there is an internal storage used, so the main thread
	 * is not blocked for long times when most of the applications are already
	 * cached.<br/>
	 * 
	 * @param appInfo
	 *            the information holder about the application
	 * @param packageManager
	 *            the manager of the application packages
	 * @param callback
	 *            the callback object notified on the main thread when the
	 *            details are loaded.
	 * @return the already loaded details or <tt>null</tt> if the details are
	 *         not yet loaded.
	 */
	public AppDetails getDetails(final ApplicationInfo appInfo,
			PackageManager packageManager, final DetailsListener callback) {

		// If we already loaded the details - return them.
		if (detailsStorage.hasDetails(appInfo, packageManager)) {
			AppDetails details = detailsStorage.getDetails(appInfo,
					packageManager);
			if (details != null) {
				return details;
			}
		}

		// Add the request in the collection.
		final DetailsRequest request = new DetailsRequest();
		request.appInfo = appInfo;
		request.packageManager = packageManager;
		request.callback = callback;
		detailsRequests.add(request);

		// Start the loader.
		if (this.detailsThread.getState() == State.NEW) {
			try {
				this.detailsThread.start();
			} catch (IllegalThreadStateException e) {
			}
		} else if (this.detailsThread.getState() == State.TERMINATED) {
			this.detailsThread = new Thread(this.detailsLoader);
			this.detailsThread.start();
		}

		return null;
	}

	/**
	 * The runnable responsible for loading icons outside of the UI thread.
	 */
	private class IconLoaderTask implements Runnable {

		public void run() {

			// This locks on the task itself, so it only keeps two runs of the same loader apart.
			// The request lists guard themselves.
			synchronized (this) {
				while (iconRequests.size() > 0) {

					// Retrieve the first request in collection.
					IconRequest request = iconRequests.remove(0);

					// If the icon does not exist, load it.
					if (!iconStorage.hasIcon(request.appInfo,
							request.packageManager)
							|| iconStorage.getIcon(request.appInfo,
									request.packageManager) == null) {
						loadIcon(request);
					} else {
						// Deliver an existing icon.
						deliverCachedIcon(request);
					}
				}
			}
		}

		/**
		 * Loads the icon described by the request and stores it in the cache.
		 * 
		 * @param request
		 *            specifies the icon to be loaded.
		 */
		private void loadIcon(IconRequest request) {

			final Drawable icon = request.packageManager.getApplicationIcon(request.appInfo);
			if (icon != null) {
				iconStorage.putIcon(request.appInfo, request.packageManager,
						icon);

				// Callbacks are posted to the handler created with the cache, so they run on that
				// thread, the UI thread when the cache is built there.
				mainHandler.post(new Runnable() {

					public void run() {
						if (request.callback != null) {
							request.callback.onIconLoaded(icon);
						}
					}
				});
			} else {
				Log.e(LOG_TAG, "Image from <" + request.appInfo.packageName
						+ "> was null!");
			}
		}

		/**
		 * Fires up the listener of the icon found in the cache.
		 * 
		 * @param request
		 *            describes the icon to be fired up.
		 */
		private void deliverCachedIcon(final IconRequest request) {

			mainHandler.post(new Runnable() {

				public void run() {
					if (request.callback != null) {
						Drawable image = iconStorage.getIcon(
								request.appInfo, request.packageManager);
						// An LRU eviction between the check and this post leaves no icon; the
						// callback is then skipped.
						if (image != null) {
							request.callback.onIconLoaded(image);
						} else {
							Log.w(LOG_TAG,
									"Image loader lost the image to GC.");
						}
					}
				}
			});
		}
	}

	/**
	 * The runnable responsible for loading details outside of the UI thread.
	 */
	private class DetailsLoaderTask implements Runnable {

		public void run() {
			synchronized (this) {
				while (detailsRequests.size() > 0) {

					// Retrieve the first request in collection.
					DetailsRequest request = detailsRequests.remove(0);

					// If the details does not exist, load it.
					if (!detailsStorage.hasDetails(request.appInfo,
							request.packageManager)
							|| detailsStorage.getDetails(request.appInfo,
									request.packageManager) == null) {
						loadDetails(request);
					} else {
						// Deliver an existing details.
						deliverCachedDetails(request);
					}
				}
			}
		}

		/**
		 * Loads the details described by the request and stores it in the
		 * cache.
		 * 
		 * @param request
		 *            specifies the details to be loaded.
		 */
		private void loadDetails(DetailsRequest request) {
			final AppDetails details = new AppDetails();

			// Calculate "recently modified" label.
			Date installDate = new Date(new File(request.appInfo.sourceDir)
					.lastModified());
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MMM d yyyy, EEE", Locale.getDefault());
			details.date = dateFormat.format(installDate);

			// Calculate version.
			try {
				details.version = request.packageManager.getPackageInfo(
						request.appInfo.packageName, 0).versionName;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			if (details != null) {
				detailsStorage.putDetails(request.appInfo,
						request.packageManager, details);

				mainHandler.post(new Runnable() {

					public void run() {
						if (request.callback != null) {
							request.callback.onDetailsLoaded(details);
						}
					}
				});
			} else {
				Log.e(LOG_TAG, "Image from <" + request.appInfo.packageName
						+ "> was null!");
			}
		}

		/**
		 * Fires up the listener of the details found in the cache.
		 * 
		 * @param request
		 *            describes the details to be fired up.
		 */
		private void deliverCachedDetails(final DetailsRequest request) {

			mainHandler.post(new Runnable() {

				public void run() {
					if (request.callback != null) {
						AppDetails details = detailsStorage.getDetails(
								request.appInfo,
								request.packageManager);

						if (details != null) {
							request.callback.onDetailsLoaded(details);
						} else {
							Log.w(LOG_TAG,
									"Image loader lost the image to GC.");
						}
					}
				}
			});
		}
	}

	/**
	 * The data related to an picture, sent for loading.
	 * 
	 */
	private final class IconRequest {
		public ApplicationInfo appInfo;
		public PackageManager packageManager;
		public IconListener callback;
	}

	/**
	 * The data related to an details sent for loading.
	 * 
	 */
	private final class DetailsRequest {
		public ApplicationInfo appInfo;
		public PackageManager packageManager;
		public DetailsListener callback;
	}

	/**
	 * The interface for different mechanisms of storing icons.
	 * 
	 */
	protected interface IconStorage {

		/**
		 * Adds an icon in the storage, associated with the specified instance
		 * of a program.
		 * 
		 * @param appInfo
		 *            the object, holding the application information.
		 * @param packageManager
		 *            the manager of application packages.
		 * @param icon
		 *            the image to be stored.
		 */
		public void putIcon(ApplicationInfo appInfo,
				PackageManager packageManager, Drawable icon);

		/**
		 * Finds and returns the icon, stored for the specified program.
		 * 
		 * @param appInfo
		 *            the object, holding the application information.
		 * @param packageManager
		 *            the manager of application packages.
		 * @return an instance of the icon found or <tt>null</tt> if there is no
		 *         icon stored.
		 */
		public Drawable getIcon(ApplicationInfo appInfo,
				PackageManager packageManager);

		/**
		 * Executes a check for existing icon in the storage ant return the
		 * answer.
		 * 
		 * @param appInfo
		 *            the object, holding the application information.
		 * @param packageManager
		 *            the manager of application packages.
		 * @return <tt>true</tt> if there is an icon stored for the specified
		 *         program and <tt>false</tt> otherwise.
		 */
		boolean hasIcon(ApplicationInfo appInfo, PackageManager packageManager);

	}

	/**
	 * The interface for different mechanisms of storing details.
	 * 
	 */
	protected interface DetailsStorage {

		/**
		 * Adds an details in the storage, associated with the specified
		 * instance of a program.
		 * 
		 * @param appInfo
		 *            the object, holding the application information.
		 * @param packageManager
		 *            the manager of application packages.
		 * @param details
		 *            the details to be stored.
		 */
		public void putDetails(ApplicationInfo appInfo,
				PackageManager packageManager, AppDetails details);

		/**
		 * Finds and returns the details, stored for the specified program.
		 * 
		 * @param appInfo
		 *            the object, holding the application information.
		 * @param packageManager
		 *            the manager of application packages.
		 * @return an instance of the details found or <tt>null</tt> if there
		 *         are no details stored.
		 */
		public AppDetails getDetails(ApplicationInfo appInfo,
				PackageManager packageManager);

		/**
		 * Executes a check for existing details in the storage ant return the
		 * answer.
		 * 
		 * @param appInfo
		 *            the object, holding the application information.
		 * @param packageManager
		 *            the manager of application packages.
		 * @return <tt>true</tt> if there are details stored for the specified
		 *         program and <tt>false</tt> otherwise.
		 */
		boolean hasDetails(ApplicationInfo appInfo,
				PackageManager packageManager);
	}

	/**
	 * Class for storing icons into the memory of the device.
	 * 
	 * 
	 */
	protected static class MemoryIconStorage implements IconStorage {

		LruCache<String, Drawable> icons = null;

		public MemoryIconStorage() {
			// TODO Choose a reasonable value! Also, why we use 1M?
			this.icons = new LruCache<String, Drawable>(1024 * 1024);
		}

		/**
		 * @see AppInfoCache.IconStorage#getIcon(ApplicationInfo, PackageManager)
		 */
		public Drawable getIcon(ApplicationInfo appInfo,
				PackageManager packageManager) {
			return this.icons.get(appInfo.packageName);
		}

		/**
		 * @see AppInfoCache.IconStorage#hasIcon(ApplicationInfo, PackageManager)
		 */
		public boolean hasIcon(ApplicationInfo appInfo,
				PackageManager packageManager) {
			// LruCache does not accept null values, so checking for a non-null get is the same as
			// checking for presence.
			return this.icons.get(appInfo.packageName) != null;
		}

		/**
		 * @see AppInfoCache.IconStorage#putIcon(ApplicationInfo, PackageManager,
		 *      Drawable)
		 */
		public void putIcon(ApplicationInfo appInfo,
				PackageManager packageManager, Drawable icon) {
			this.icons.put(appInfo.packageName, icon);
		}

	}

	/**
	 * Class for storing details into the memory of the device.
	 * 
	 * 
	 */
	protected static class MemoryDetailsStorage implements DetailsStorage {

		LruCache<String, AppDetails> details = null;

		public MemoryDetailsStorage() {
			// TODO Choose a reasonable value! Also, why we use 1M?
			this.details = new LruCache<String, AppDetails>(1024 * 1024);
		}

		/**
		 * @see AppInfoCache.DetailsStorage#getDetails(ApplicationInfo, PackageManager)
		 */
		public AppDetails getDetails(ApplicationInfo appInfo,
				PackageManager packageManager) {
			return this.details.get(appInfo.packageName);
		}

		/**
		 * @see AppInfoCache.DetailsStorage#hasDetails(ApplicationInfo, PackageManager)
		 */
		public boolean hasDetails(ApplicationInfo appInfo,
				PackageManager packageManager) {
			return this.details.get(appInfo.packageName) != null;
		}

		/**
		 * @see AppInfoCache.DetailsStorage#putDetails(ApplicationInfo, PackageManager,
		 *      AppDetails)
		 */
		public void putDetails(ApplicationInfo appInfo,
				PackageManager packageManager, AppDetails appDetails) {
			this.details.put(appInfo.packageName, appDetails);
		}

	}

}
