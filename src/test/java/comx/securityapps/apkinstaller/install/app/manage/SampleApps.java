/*
 * Sets up Robolectric's package manager with sample apps that carry real package files and size
 * stats, and starts AppsActivity through the app's launch intent. install() writes the file and
 * registers the package; start() launches and then waits with sized() until the progress bar
 * hides. idle() lets worker threads run and then drains the main looper, and the tests call it in
 * their polling loops. row() and rows() lay the ListView out at a fixed size so its row views
 * exist and can be read.
 */
package comx.securityapps.apkinstaller.install.app.manage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import comx.securityapps.apkinstaller.install.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Puts sample apps on Robolectric's device and starts the app as the launcher does. */
final class SampleApps {

	/** Installs an app whose package file, of size bytes, was last changed at modified. */
	static File install(String packageName, String label, String fileName, int size,
			long modified) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		// A folder per package lets two apps both use base.apk without overwriting each other.
		File apk = new File(context.getCacheDir(), packageName + "/" + fileName);
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			// A zeroed file of exactly size bytes, so a backup copy can be checked by length.
			out.write(new byte[size]);
		}
		// The date shown in a row comes from this time, e.g. 1700049600000 gives "Nov 15 2023,
		// Wed" in AppsActivityTest.
		apk.setLastModified(modified);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// The version shows in the row as "(1.2048)" for a 2048-byte sample.
		info.versionName = "1." + size;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		addWithStats(info, size);
		return apk;
	}

	private static void addWithStats(PackageInfo info, long size) {
		PackageStats stats = new PackageStats(info.packageName);
		stats.codeSize = size;
		// The 1000 + 24 bytes are added to codeSize in the expected sizes, e.g. 4096 + 1024 = 5120
		// shows as "5.12 kB".
		stats.dataSize = 1000;
		stats.cacheSize = 24;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
	}

	/** Starts the launcher's activity and waits until the loader has put in the sizes. */
	static AppsActivity start() throws Exception {
		return sized(launch());
	}

	/** Waits until the loader has put in the sizes. */
	static AppsActivity sized(AppsActivity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progressBar1);
		// At most 500 rounds of about 20 ms, so a loader that never hides the bar ends the wait
		// after roughly 10 s instead of hanging.
		for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
			idle();
		}
		// One more round after the bar hides takes anything posted along with or after it.
		idle();
		return activity;
	}

	/** Starts the launcher's activity, as the launcher does. */
	static AppsActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// The launch intent names the activity declared for launching, so the tests start whatever
		// class the manifest names, not a class they choose.
		Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
		// The app itself is installed too and is listed, so it needs size stats as well.
		addWithStats(pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES), 0);
		return (AppsActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(AppsActivity.class),
				launch).setup().get();
	}

	/** Lets the worker threads run and the main thread take what they posted. */
	static void idle() throws InterruptedException {
		// The short sleep gives background threads time to post before the main looper runs its
		// queue.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row at position, as the list lays it out. */
	static View row(AppsActivity activity, int position) {
		return laidOut(activity).getChildAt(position);
	}

	private static ListView laidOut(AppsActivity activity) {
		ListView list = activity.findViewById(R.id.listView1);
		// Without a measure and layout the ListView has no child rows; a 2000-pixel height holds
		// all rows here, so child index equals adapter position.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/** The rows as the list shows them: label, package (version), date, size. */
	static String rows(AppsActivity activity) {
		ListView list = laidOut(activity);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.append(text(row, R.id.tvAppName)).append(" | ").append(text(row, R.id.tvPackage))
					.append(" | ").append(text(row, R.id.tvDate)).append(" | ")
					.append(text(row, R.id.tvSize)).append('\n');
		}
		return rows.toString();
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
