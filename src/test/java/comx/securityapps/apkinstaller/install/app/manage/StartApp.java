/*
 * Installs the three sample apps, starts the activity with the sizes loaded, and prints what it
 * shows. It asserts nothing, so it fails only if install, launch or loading throws, and its
 * timestamps differ from AppsActivityTest's, so the printed dates may differ from the checked
 * ones.
 */
package comx.securityapps.apkinstaller.install.app.manage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in Robolectric, its host here, with three sample apps on the device,
 * and prints the title and the rows it shows. Not a test; run it by name (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SampleApps.install("org.example.notes", "Notes", "base.apk", 2048, 1700000000000L);
		SampleApps.install("org.example.camera", "camera", "Camera.apk", 4096, 1600000000000L);
		SampleApps.install("com.example.browser", "Browser", "base.apk", 1024, 1650000000000L);
		AppsActivity activity = SampleApps.start();
		System.out.println(activity.getTitle());
		System.out.print(SampleApps.rows(activity));
	}
}
