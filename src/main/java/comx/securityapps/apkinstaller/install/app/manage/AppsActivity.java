/*
 * Lists the installed apps and lets the user back up, uninstall, share, inspect or sort them. The
 * apps list is shared with the adapter, and the changes made here happen on the UI thread and are
 * followed by notifyDataSetChanged. loadApps starts a worker thread; addApp and hideProgress post
 * their work to the UI thread, so such a thread can call them. Uninstalls start with request code
 * 10000, and onActivityResult then drops entries whose package no longer resolves.
 */
package comx.securityapps.apkinstaller.install.app.manage;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.xads.AdMediator;

import comx.securityapps.apkinstaller.install.app.R;
import comx.securityapps.apkinstaller.install.app.util.AppActions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AppsActivity extends AppCompatActivity {

	private ArrayList<AppInfoItem> apps = new ArrayList<AppInfoItem>();
	private AppListAdapter adapter;
	private Button uninstallButton;
	private Button backupButton;
	private Button sortButton;
	private ListView listView;
	private BackupTask backupTask;

	/**
	 * One handler serves both registered views: the list gets the row actions menu and the sort
	 * button gets the sort menu with a header title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo cmi) {
		super.onCreateContextMenu(menu, view, cmi);
		MenuInflater inflater = getMenuInflater();
		if (view.getId() == R.id.listView1) {
			inflater.inflate(R.menu.context, menu);
		} else if (view.getId() == R.id.button_sort) {
			inflater.inflate(R.menu.sort, menu);
			menu.setHeaderTitle(R.string.sortby);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10000 marks the uninstall screens started below; the re-scan runs whatever
		// resultCode comes back, so a cancelled uninstall just finds every package still present.
		if (requestCode == 10000) {

			if (AdMediator.shouldShowAd(AppsActivity.this)) {
				AdMediator.startWaterfall(AppsActivity.this);
			}

			// Each entry is checked by asking the package manager for its package;
			// NameNotFoundException means it was removed.
			for (int i = 0; i < apps.size(); i++) {
				PackageManager pkgManager = getPackageManager();
				boolean existe = false;
				try {
					pkgManager.getApplicationInfo(apps.get(i).appInfo.packageName, 0);
					existe = true;
				} catch (NameNotFoundException e) {

				}
				if (existe == false) {
					apps.remove(i);
					// Stepping i back makes the next pass look at the item that shifted into the
					// removed slot: with [A, B, C] and B gone, i=1 removes B, drops to 0, then
					// rises to 1 and checks C.
					i--;
				}
			}

			this.refreshList();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_apps);
		this.setTitle(getString(R.string.app_name) + " - " + "Installed Apps");

		// Reset the cache on each launch
		AppInfoCache.reset();
		// Building the instance right after the reset gives the cache empty storages and this
		// activity as its context.
		AppInfoCache.getInstance(AppsActivity.this);

		listView = (ListView) findViewById(R.id.listView1);
		// The adapter wraps the same apps list object, so edits to apps appear once
		// notifyDataSetChanged runs.
		adapter = new AppListAdapter(this, R.layout.app_item, apps);
		
		listView.setAdapter(adapter);

		registerForContextMenu(listView);

		backupButton = (Button) findViewById(R.id.button_backup);
		backupButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A new task is made per click because an AsyncTask instance can be executed only
				// once; with no rows selected it still runs and only reports Finished.
				backupTask = new BackupTask(AppsActivity.this);
				for (int i = 0; i < apps.size(); i++) {
					if (apps.get(i).selected)
						backupTask.addApp(apps.get(i));
				}
				backupTask.execute();
			}
		});

		uninstallButton = (Button) findViewById(R.id.button_uninstall);
		uninstallButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				boolean toastNotShown = true;
				// Every selected app gets its own delete screen, all with request code 10000, so
				// onActivityResult re-scans the list once per result.
				for (int i = 0; i < apps.size(); i++) {
					if (apps.get(i).selected) {
						Intent intent = new Intent(Intent.ACTION_DELETE);
						intent.setData(Uri.parse("package:"
								+ apps.get(i).appInfo.packageName));
						intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
						AppsActivity.this.startActivityForResult(intent, 10000);
						toastNotShown = false;
					}
				}
				if (toastNotShown) {
					Toast.makeText(AppsActivity.this, R.string.checkboxcheck,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		this.sortButton = (Button) findViewById(R.id.button_sort);
		// The sort button is registered for a context menu and its click opens that menu, so a
		// plain tap shows the sort choices.
		registerForContextMenu(this.sortButton);
		this.sortButton.setOnClickListener(new OnClickListener() {
			public void onClick(View pView) {
				openContextMenu(pView);
			}
		});

		this.loadApps();
	}

	/**
	 * Loading runs on a plain thread, so results can only reach the list through methods such as
	 * addApp and hideProgress that post to the UI thread.
	 */
	public void loadApps() {
		new Thread(new AppsSizeLoader(AppsActivity.this, AppInfoCache
				.getInstance(this))).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.v("Contacts", "onContextItemSelected called");
		// Sort items map to column codes 0 for name, 1 for date and 2 for size.
		if (item.getItemId() == R.id.action_sortbyname) {
			this.sortApps(0);
		} else if (item.getItemId() == R.id.action_sortbydate) {
			this.sortApps(1);
		} else if (item.getItemId() == R.id.action_sortbysize) {
			this.sortApps(2);
		} else if (item.getItemId() == R.id.action_backup) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();

			// Row actions use the adapter position as the index into apps, which holds while the
			// adapter shows that list in the same order.
			int selectedRow = info.position;
			backupTask = new BackupTask(AppsActivity.this);
			this.backupTask.addApp(this.apps.get(selectedRow));
			this.backupTask.execute();
		} else if (item.getItemId() == R.id.action_details) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();
			int selectedRow = info.position;
			AppActions.showDetails(AppsActivity.this,
					this.apps.get(selectedRow).appInfo.packageName);
		} else if (item.getItemId() == R.id.action_share) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();
			int selectedRow = info.position;
			AppActions.shareApp(AppsActivity.this,
					this.apps.get(selectedRow).appInfo.publicSourceDir, this.apps.get(selectedRow).label);
			if (AdMediator.shouldShowAd(AppsActivity.this)) {
				AdMediator.startWaterfall(AppsActivity.this);
			}
		} else if (item.getItemId() == R.id.action_market) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();
			int selectedRow = info.position;
			if (AdMediator.shouldShowAd(AppsActivity.this)) {
				AdMediator.startWaterfall(AppsActivity.this);
			}
			AppActions.openInMarket(AppsActivity.this,
					this.apps.get(selectedRow).appInfo.packageName);

		} else if (item.getItemId() == R.id.action_uninstall) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
					.getMenuInfo();
			int selectedRow = info.position;
			Intent intent = new Intent(Intent.ACTION_DELETE);
			intent.setData(Uri.parse("package:"
					+ this.apps.get(selectedRow).appInfo.packageName));
			intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			AppsActivity.this.startActivityForResult(intent, 10000);
		}

		// The superclass result is returned even for handled items.
		return super.onContextItemSelected(item);
	}

	/**
	 * Starting at column 0 with the flag false means the first name sort flips the flag to true.
	 */
	private int sortColumn = 0;
	private boolean sortAscending = false;

	private void sortApps(int pColumn) {
		// Choosing the same column again flips the direction; a new column starts with the flag
		// false.
		if (this.sortColumn == pColumn) {
			if (this.sortAscending) {
				this.sortAscending = false;
			} else {
				this.sortAscending = true;
			}
		} else {
			this.sortAscending = false;
			this.sortColumn = pColumn;
		}

		// Name order is reversed when sortAscending is true, while date and size are reversed when
		// it is false; with the flag false names run A to Z but dates and sizes run newest and
		// largest first. Example: the first tap on name finds column 0 already set, flips the flag
		// to true and lists Z to A.
		if (pColumn == 0) {
			Collections.sort(this.apps, new Comparator<AppInfoItem>() {
				public int compare(AppInfoItem pItem1, AppInfoItem pItem2) {
					int result = pItem1.label.compareToIgnoreCase(pItem2.label);
					if (AppsActivity.this.sortAscending) {
						result = -result;
					}
					return result;
				}
			});
		} else if (pColumn == 1) {
			Collections.sort(this.apps, new Comparator<AppInfoItem>() {
				public int compare(AppInfoItem pItem1, AppInfoItem pItem2) {
					// The APK file's modification time is read from disk on every comparison.
					Date date1 = new Date(new File(pItem1.appInfo.sourceDir)
							.lastModified());
					Date date2 = new Date(new File(pItem2.appInfo.sourceDir)
							.lastModified());

					int result = date1.compareTo(date2);

					if (!AppsActivity.this.sortAscending) {
						result = -result;
					}
					return result;
				}
			});
		} else if (pColumn == 2) {
			Collections.sort(this.apps, new Comparator<AppInfoItem>() {
				public int compare(AppInfoItem pItem1, AppInfoItem pItem2) {
					long result = (pItem1.size - pItem2.size);
					if (!AppsActivity.this.sortAscending) {
						result = -result;
					}
					// The long difference is reduced to -1, 0 or 1 instead of cast to int, so
					// sizes that differ by more than the int range still compare correctly.
					return result < 0 ? -1 : result > 0 ? 1 : 0;
				}
			});
		}
		AppsActivity.this.adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<AppInfoItem> getApps() {
		return this.apps;
	}
	
	public void hideProgress() {
		// Hides the progress bar and refreshes on the UI thread, which also shows rows that addApp
		// added without notifying.
		this.runOnUiThread(new Runnable() {
			public void run() {
				(findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	public void refreshList() {
		this.adapter.notifyDataSetChanged();
	}

	public void addApp(final AppInfoItem item) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				apps.add(item);
				// The adapter is notified only when the size reaches 1, 9, 17 and so on, which
				// limits redraws while rows arrive; later rows wait for another notify such as the
				// one in hideProgress.
				if (apps.size() % 8 == 1) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

}
