/*
 * Drives AppsActivity through its buttons, sort menu, row menu and dialogs, as a user would, and
 * checks the rows, started intents, toasts and backup files. Before each test, three sample apps
 * and a system app are installed, and the activity is started with SampleApps.start(), which waits
 * until sizes are in. Rows are found by position in the initial label order: 0 App Manager (the
 * app itself), 1 Browser, 2 camera, 3 Notes. The helpers click menu items by their text and poll
 * the main looper until the background work has posted its results.
 */
package comx.securityapps.apkinstaller.install.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import comx.securityapps.apkinstaller.install.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The jobs of the app, run as a user runs them on the started AppsActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

	/**
	 * Kept so the backup and share checks can compare against the real package files.
	 */
	private File camera;
	private File browser;
	private AppsActivity activity;

	@Before
	public void installAndStart() throws Exception {
		// Each sample gets a code size and a last-modified time; SampleApps adds 1024 bytes of
		// data and cache, so Notes shows 2048 + 1024 = 3072 bytes as "3.07 kB".
		SampleApps.install("org.example.notes", "Notes", "base.apk", 2048, 1700049600000L);
		camera = SampleApps.install("org.example.camera", "camera", "Camera.apk", 4096, 1599998400000L);
		browser = SampleApps.install("com.example.browser", "Browser", "base.apk", 1024, 1650024000000L);
		PackageInfo system = new PackageInfo();
		system.packageName = "android.example.system";
		system.applicationInfo = new ApplicationInfo();
		system.applicationInfo.packageName = system.packageName;
		// FLAG_SYSTEM keeps this app off the list, which is why the rows hold only four apps and
		// it needs no size stats.
		system.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_SYSTEM;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(system);
		activity = SampleApps.start();
	}

	@Test
	public void listsTheInstalledAppsThatAreNotSystemAppsByLabel() {
		assertEquals("App Manager - Installed Apps", activity.getTitle().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		String rows = SampleApps.rows(activity);
		// The app's own row has a date the test does not set, so only its start and its end (size
		// 0 + 1024 = "1.02 kB") are checked.
		assertTrue(rows, rows.startsWith("App Manager | comx.securityapps.apkinstaller.install.app (1.0) | "));
		assertTrue(rows, rows.endsWith(" | 1.02 kB\n"
				+ "Browser | com.example.browser (1.1024) | Apr 15 2022, Fri | 2.05 kB\n"
				+ "camera | org.example.camera (1.4096) | Sep 13 2020, Sun | 5.12 kB\n"
				+ "Notes | org.example.notes (1.2048) | Nov 15 2023, Wed | 3.07 kB\n"));
	}

	/** A device that refuses the hidden size query, as Android 8 and later do. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class SizeQueryRefused extends ShadowApplicationPackageManager {
		/**
		 * Throwing here makes every size query fail, so the activity must still finish loading and
		 * hide its progress bar.
		 */
		@Override
		protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
			throw new UnsupportedOperationException();
		}
	}

	@Test
	@Config(shadows = SizeQueryRefused.class)
	public void listLoadsWithoutSizesWhenTheDeviceRefusesTheSizeQuery() {
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		String rows = SampleApps.rows(activity);
		// The size column is left empty when the query fails, while label, version and date still
		// show.
		assertTrue(rows, rows.endsWith("Notes | org.example.notes (1.2048) | Nov 15 2023, Wed | \n"));
	}

	@Test
	public void sizesStayWithTheirAppsWhenSortedBeforeTheyArrive() throws Exception {
		// Launched without waiting for sizes, so the sort below runs while they may still be
		// arriving.
		activity = SampleApps.launch();
		// Four means the loader has listed all apps but the system one, though sizes may not be in
		// yet.
		while (activity.getApps().size() < 4) {
			SampleApps.idle();
		}
		Thread.sleep(300);
		sortBy("Name");
		// Sorting by name from the initial ascending order reverses it, so Notes comes first, and
		// its 3.07 kB shows the size went to the app, not to the row position.
		String rows = SampleApps.rows(SampleApps.sized(activity));
		assertTrue(rows, rows.startsWith("Notes | org.example.notes (1.2048) | Nov 15 2023, Wed | 3.07 kB\n"));
	}

	@Test
	public void sortMenuSortsByNameDateAndSizeAndReversesTheColumnInUse() throws Exception {
		activity.findViewById(R.id.button_sort).performClick();
		assertEquals("Sort by", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Name is the column already in use (ascending), so choosing it reverses to Notes, camera,
		// Browser, App Manager.
		choose("Name");
		assertEquals("Notes camera Browser App Manager", labels());
		// A new column starts newest first; App Manager's own package file is newer than the 2023
		// sample.
		sortBy("Date");
		assertEquals("App Manager Notes Browser camera", labels());
		sortBy("Date");
		assertEquals("camera Browser Notes App Manager", labels());
		// Size starts largest first: camera 5120, Notes 3072, Browser 2048, App Manager 1024
		// bytes.
		sortBy("Size");
		assertEquals("camera Notes Browser App Manager", labels());
	}

	@Test
	public void backupCopiesTheCheckedAppsPackageFiles() throws Exception {
		// Rows 1 and 2 are Browser and camera.
		check(1);
		check(2);
		activity.findViewById(R.id.button_backup).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String dir = Environment.getExternalStorageDirectory() + "/ApkBackup/";
		// Browser's file is named base.apk, so its backup is named after the package; camera's
		// Camera.apk keeps its own name.
		assertEquals("Browser => " + dir + "com.example.browser.apk\n"
				+ "camera => " + dir + "Camera.apk\nFinished.", finish(dialog));
		assertEquals("Close", ((Button) dialog.findViewById(R.id.dialogButtonCancel)).getText().toString());
		// Equal lengths show the whole package file was copied.
		assertEquals(browser.length(), new File(dir + "com.example.browser.apk").length());
		assertEquals(camera.length(), new File(dir + "Camera.apk").length());
	}

	@Test
	public void backupWithNothingCheckedOnlyFinishesAndCancelClosesTheDialog() throws Exception {
		activity.findViewById(R.id.button_backup).performClick();
		// With nothing checked, the backup task still runs and only reports that it finished.
		assertEquals("Finished.", finish(ShadowDialog.getLatestDialog()));

		// Cancel pressed while the task's progress is still on its way to the dialog.
		check(3);
		activity.findViewById(R.id.button_backup).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives the backup of row 3 (Notes) time to post progress before Cancel is pressed, so the
		// dialog must close even with updates pending.
		Thread.sleep(200);
		dialog.findViewById(R.id.dialogButtonCancel).performClick();
		SampleApps.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void uninstallPromptsForEachCheckedAppAndDropsTheRemovedOnes() throws Exception {
		check(1);
		check(3);
		activity.findViewById(R.id.button_uninstall).performClick();
		// Rows 1 and 3 are checked, and the prompt for row 3 (Notes) is started before the one for
		// row 1 (Browser).
		assertUninstall("org.example.notes", shadowOf(activity).getNextStartedActivityForResult());
		IntentForResult browserPrompt = shadowOf(activity).getNextStartedActivityForResult();
		assertUninstall("com.example.browser", browserPrompt);

		// The package is removed first so the reload triggered by the RESULT_OK result no longer
		// finds Browser.
		shadowOf(activity.getPackageManager()).removePackage("com.example.browser");
		shadowOf(activity).receiveResult(browserPrompt.intent, Activity.RESULT_OK, null);
		assertEquals("App Manager camera Notes", labels());
	}

	@Test
	public void uninstallWithNothingCheckedAsksToCheckAnApp() {
		activity.findViewById(R.id.button_uninstall).performClick();
		// Nothing is checked, so the activity shows a toast instead of starting any uninstall
		// prompt.
		assertEquals(activity.getString(R.string.checkboxcheck), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void rowMenuActsOnTheLongPressedApp() throws Exception {
		// Row 2 is camera in the initial label order.
		rowMenu(2, "Details");
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:org.example.camera"), details.getData());

		// No ad is due after Share and Market: only their own screens start.
		rowMenu(2, "Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/vnd.android.package-archive", send.getType());
		assertEquals(Uri.fromFile(camera), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("camera", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNull(shadowOf(activity).getNextStartedActivity());

		rowMenu(2, "Market");
		assertEquals(Uri.parse("market://details?id=org.example.camera"),
				shadowOf(activity).getNextStartedActivity().getData());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The row menu uses the same delete intent and request code as the Uninstall button.
		rowMenu(2, "Uninstall");
		assertUninstall("org.example.camera", shadowOf(activity).getNextStartedActivityForResult());

		rowMenu(2, "Backup");
		String dir = Environment.getExternalStorageDirectory() + "/ApkBackup/";
		// Backup from the row menu copies only the long-pressed app, even with no box checked.
		assertEquals("camera => " + dir + "Camera.apk\nFinished.", finish(ShadowDialog.getLatestDialog()));
	}

	/**
	 * Every uninstall prompt must use ACTION_DELETE on a package: URI, ask for a result, and use
	 * request code 10000, the code the activity's result handling relies on.
	 */
	private void assertUninstall(String packageName, IntentForResult started) {
		assertEquals(Intent.ACTION_DELETE, started.intent.getAction());
		assertEquals(Uri.parse("package:" + packageName), started.intent.getData());
		assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
		assertEquals(10000, started.requestCode);
	}

	private void sortBy(String title) {
		activity.findViewById(R.id.button_sort).performClick();
		choose(title);
	}

	/** Long-presses the row at position and chooses title from its menu. */
	private void rowMenu(int position, String title) {
		SampleApps.row(activity, position).performLongClick();
		choose(title);
	}

	/**
	 * Finds the item in the latest alert dialog by its shown text and clicks it; a missing item
	 * fails the test instead of clicking nothing.
	 */
	private void choose(String title) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Clicking the row's checkbox toggles it, so calling this twice on a row unchecks it.
	 */
	private void check(int position) {
		SampleApps.row(activity, position).findViewById(R.id.checkBox1).performClick();
	}

	/** The labels of the rows as shown, in their order. */
	private String labels() {
		// Cuts each line from " |" to its end, so "Notes | org.example.notes ... \n" leaves "Notes
		// ", and trim drops the last space.
		return SampleApps.rows(activity).replaceAll(" \\|[^\n]*\n", " ").trim();
	}

	/** Waits for the backup to end and gives the text of its dialog. */
	private String finish(Dialog dialog) throws InterruptedException {
		TextView text = dialog.findViewById(R.id.text);
		// Up to 200 rounds of about 20 ms each; if the text never ends with "Finished.", the text
		// as it stands is returned so the assertion shows it.
		for (int i = 0; i < 200 && !text.getText().toString().endsWith("Finished."); i++) {
			SampleApps.idle();
		}
		return text.getText().toString();
	}
}
