package comx.securityapps.apkinstaller.install.app.manage;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Background task: lists non-system apps, adds them to the activity, then fills in sizes in
 * batches of up to 8 packages.
 */
public class AppsSizeLoader
  implements Runnable
{
  final AppsActivity activity;
  private AppInfoCache cache;
  
  AppsSizeLoader(AppsActivity activity, AppInfoCache cache)
  {
    this.activity = activity;
    this.cache = cache;
  }
  
  @Override
  public final void run()
  {
    PackageManager packageManager = activity.getPackageManager();
    List<ApplicationInfo> packages = packageManager
      .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
    // Drop system apps and resolve the label of the others
    for (int i = 0; i < packages.size(); i++)
    {
      ApplicationInfo info = packages.get(i);
      // System apps are removed and never get a label.
      if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
      {
        packages.remove(i);
        // Step back so the element shifted into slot i is not skipped after the removal.
        i--;
      }
      else
      {
        // The label overwrites name, so the sort below orders by the visible label, ignoring case.
        info.name = info.loadLabel(packageManager)
          .toString();
      }
    }
    Collections.sort(packages, new Comparator<ApplicationInfo>()
    {
      @Override
      public int compare(ApplicationInfo first, ApplicationInfo second)
      {
        return first.name.compareToIgnoreCase(second.name);
      }
    });
    int i = 0;
    for (ApplicationInfo info : packages)
    {
      AppInfoItem item = new AppInfoItem();
      item.appInfo = info;
      item.packageManager = packageManager;
      item.label = info.name;
      activity.addApp(item);
      i++;
      // Passing null listeners only starts loading into the cache; the adapter picks the results
      // up later.
      cache.getIcon(item.appInfo, item.packageManager, null);
      cache.getDetails(item.appInfo, item.packageManager, null);
    }
    // Wait until every item has been added to the activity's list
    while (activity.getApps().size() != i) {
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    loadSizes();
  }
  
  private void loadSizes()
  {
    // A copy, so sorting the shown list meanwhile does not move items under the index k.
    ArrayList<AppInfoItem> apps = new ArrayList<AppInfoItem>(activity.getApps());
    // With no apps there is no package manager to look the method up on.
    if (apps.size() == 0) {
      return;
    }
    int k = 0;
    
    // Hidden PackageManager API, looked up by reflection
    Method method = null;
    try
    {
      method = apps.get(0).packageManager.getClass().getMethod("getPackageSizeInfo", 
        new Class[] { String.class, Class.forName("android.content.pm.IPackageStatsObserver") });
    }
    catch (NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch (ClassNotFoundException e1)
    {
      e1.printStackTrace();
    }
    // Query sizes in batches of at most 8 packages
    do
    {
      int i = apps.size() - k;
      if (i > 8) {
        i = 8;
      }
      // One count per request in this batch; each callback, or a call that fails, counts down
      // once, so await returns after all of them answered.
      final CountDownLatch latch = new CountDownLatch(i);
      System.out.println("S-countdownlatch=" + i);
      while (i > 0) {
        try
        {
          // The callback keeps the item itself, as the list may be sorted before it runs.
          final AppInfoItem item = apps.get(k);
          method.invoke(item.packageManager, new Object[] { item.appInfo.packageName, 
            new IPackageStatsObserver.Stub()
            {
              @Override
              public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
                throws RemoteException
              {
                synchronized (activity.getApps())
                {
                  item.size = (stats.codeSize + stats.dataSize + stats.cacheSize);
                  latch.countDown();
                  System.out.println("S-countdown!=");
                }
              }
            } });
        }
        catch (Exception e)
        {
          e.printStackTrace();
          latch.countDown();
        }
        i--;k++;
      }
      try
      {
        latch.await();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      // Called after every batch, so the first 8 sizes show without waiting for the rest.
      activity.hideProgress();
    } while (k < apps.size());
  }
}
