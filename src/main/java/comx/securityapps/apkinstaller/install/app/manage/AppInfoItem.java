/*
 * One app row's data; size stays -1 until measured, and selected mirrors its checkbox.
 */
package comx.securityapps.apkinstaller.install.app.manage;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfoItem
{
  ApplicationInfo appInfo;
  PackageManager packageManager;
  public String label;
  long size = -1L;
  boolean selected = false;
}
