/*
 * Turns the shared list of AppInfoItem entries into rows showing icon, label, package, version,
 * date, size and a selection checkbox. Each call inflates a row and fills the label and package at
 * once. Icon and details come from AppInfoCache, either returned directly or handed later to a
 * listener that writes into that row's views. All of this runs while holding the activity's app
 * list as a lock, the same object the size loader's callback locks before setting a size.
 */
package comx.securityapps.apkinstaller.install.app.manage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import comx.securityapps.apkinstaller.install.app.R;

import java.util.List;

public class AppListAdapter
  extends ArrayAdapter<AppInfoItem>
{
  private static final String TAG = "MediaItemAdapter";
  private LayoutInflater inflater;
  private int layoutRes = 0;
  private AppInfoCache cache;
  private AppsActivity activity;
  
  public AppListAdapter(AppsActivity context, int layoutRes, List<AppInfoItem> values)
  {
    // Resource id 0 is passed because getView inflates layoutRes itself and never relies on the
    // superclass's own row creation.
    super(context, 0, values);
    this.layoutRes = layoutRes;
    this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.activity = context;
    this.cache = AppInfoCache.getInstance(context);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A new row is inflated on every call, so the listeners attached below are bound only to this
    // position's item.
    View itemLayout = this.inflater.inflate(this.layoutRes, parent, false);
    TextView textView = null;
    final ImageView imageView;
    final TextView packageNameTextView;
    TextView sizeTextView = null;
    final TextView dateTextView;
    final CheckBox checkBox;
    try
    {
      textView = (TextView)itemLayout.findViewById(R.id.tvAppName);
      imageView = (ImageView)itemLayout.findViewById(R.id.ivIcon);
      packageNameTextView = (TextView)itemLayout.findViewById(R.id.tvPackage);
      sizeTextView = (TextView)itemLayout.findViewById(R.id.tvSize);
      dateTextView = (TextView)itemLayout.findViewById(R.id.tvDate);
      checkBox = (CheckBox)itemLayout.findViewById(R.id.checkBox1);
    }
    catch (ClassCastException e)
    {
      Log.e(TAG, "Your layout must provide an image and a text view with ID's icon and text.", e);
      // Rethrown after logging, so a layout with the wrong view types still fails loudly.
      throw e;
    }
    synchronized (activity.getApps())
    {
      final AppInfoItem item = getItem(position);
      // getIcon may return null; the placeholder set below covers that case, and the listener puts
      // any icon it later receives into this row.
      Drawable drawable = cache.getIcon(item.appInfo, item.packageManager, new AppInfoCache.IconListener()
      {
        @Override
        public void onIconLoaded(Drawable icon)
        {
          imageView.setImageDrawable(icon);
        }
      });
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          item.selected = isChecked;
        }
      });
      // The listener is attached first, so if setChecked changes the state it fires and writes the
      // item's own value back unchanged.
      checkBox.setChecked(item.selected);
      textView.setText(item.label);
      packageNameTextView.setText(item.appInfo.packageName);
      AppDetails details = cache.getDetails(item.appInfo, item.packageManager, new AppInfoCache.DetailsListener()
      {
        @Override
        public void onDetailsLoaded(AppDetails details)
        {
          dateTextView.setText(details.date);
          packageNameTextView.setText(item.appInfo.packageName + " (" + details.version + ")");
        }
      });
      if (drawable != null) {
        imageView.setImageDrawable(drawable);
      } else {
        imageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
      }
      // Null details leave the layout's default date, and the package name without version, until
      // the listener fills them.
      if (details != null)
      {
        dateTextView.setText(details.date);
        packageNameTextView.setText(item.appInfo.packageName + " (" + details.version + ")");
      }
      // -1 is the unmeasured value from AppInfoItem; the size loader replaces it with code, data
      // and cache bytes summed.
      if (item.size != -1L) {
        sizeTextView.setText(Formatter.formatFileSize(activity, item.size));
      }
      return itemLayout;
    }
  }
}
