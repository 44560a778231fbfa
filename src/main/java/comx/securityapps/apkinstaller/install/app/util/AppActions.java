package comx.securityapps.apkinstaller.install.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;

/**
 * The actions of the row menu that hand one app over to another screen.
 */
public class AppActions {

	/** Opens the system's details screen of the package. */
	public static void showDetails(Context context, String packageName) {
		context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName)));
	}

	/** Sends the package file through a chooser, with the app's label as subject. */
	public static void shareApp(Context context, String apkPath, String label) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/vnd.android.package-archive");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));
		intent.putExtra(Intent.EXTRA_SUBJECT, label);
		// The chooser wraps the send intent, so a caller sees ACTION_CHOOSER with the send intent
		// in EXTRA_INTENT, and the label serves as both subject and chooser title.
		context.startActivity(Intent.createChooser(intent, label));
	}

	/** Opens the store's page of the package. */
	public static void openInMarket(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName)));
	}
}
