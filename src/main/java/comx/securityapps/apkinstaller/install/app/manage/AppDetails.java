/*
 * Holds the formatted modification date and version name text for one app.
 */
package comx.securityapps.apkinstaller.install.app.manage;

public class AppDetails {
	public String date;
	public String version;
}
