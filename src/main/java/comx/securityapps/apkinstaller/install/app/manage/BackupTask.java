/*
 * Copies the APK files of queued apps into an ApkBackup folder on external storage while a dialog
 * logs the progress. Apps are queued with addApp before execute; onPreExecute shows the dialog,
 * doBackup runs on the worker thread, and each publishProgress(index, phase) reaches
 * onProgressUpdate, which appends to the dialog text.
 */
package comx.securityapps.apkinstaller.install.app.manage;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xads.AdMediator;

import comx.securityapps.apkinstaller.install.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BackupTask extends AsyncTask<Void, Integer, Void> {

	private Dialog progressDialog = null;
	private ArrayList<AppInfoItem> selectedApps = new ArrayList<AppInfoItem>();
	private Activity activity = null;

	public BackupTask(AppsActivity activity) {
		this.activity = activity;
	}

	public void addApp(AppInfoItem item) {
		this.selectedApps.add(item);
	}

	protected Void doBackup(Void... params) {
		// Cancellation is checked before each app, so cancelling stops the run between apps.
		for (int i = 0; i < this.selectedApps.size() && !this.isCancelled(); i++) {
			AppInfoItem item = this.selectedApps.get(i);
			File sourceFile = new File(item.appInfo.publicSourceDir);
			try {

				String fileName = sourceFile.getName();
				// A file named base.apk would collide with other apps' base.apk, so it is saved as
				// the package name plus .apk.
				if (fileName.equals("base.apk")) {
					fileName = item.appInfo.packageName + ".apk";
				}

				// Progress values are (index, phase). Phase 0 means the copy started, 1 means it
				// finished, 2 means the whole run is done and 3 means the copy failed.
				// onProgressUpdate reads them in that form.
				this.publishProgress(i, 0);

				File backupDir = new File(Environment.getExternalStorageDirectory().toString()
						+ "/ApkBackup");
				// The mkdirs result is ignored; if the folder cannot be made, opening the target
				// file fails and the app is reported as failed.
				backupDir.mkdirs();
				File targetFile = new File(backupDir.getPath() + "/"
						+ fileName);
				// An existing backup with the same name is overwritten, since FileOutputStream
				// truncates the file.
				targetFile.createNewFile();
				try (InputStream in = new FileInputStream(sourceFile);
						OutputStream out = new FileOutputStream(targetFile)) {
					byte[] buf = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1 at end of file; both
					// streams close when the block ends, even on error.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);

					}
				}

				this.publishProgress(i, 1);

			} catch (FileNotFoundException ex) {
				System.out.println(ex.getMessage()
						+ " in the specified directory.");
				// A failed app reports phase 3 and the loop goes on with the next one.
				this.publishProgress(i, 3);
			} catch (IOException e) {
				System.out.println(e.getMessage());
				this.publishProgress(i, 3);
			}
		}
		// The index is unused for phase 2.
		this.publishProgress(0, 2);
		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The dialog may already be dismissed or null here, so any exception is ignored.
		try {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPreExecute() {
		// Built on the UI thread before the background work starts, so the first progress update
		// finds the dialog.
		this.progressDialog = new Dialog(this.activity);
		this.progressDialog.setContentView(R.layout.backup);
		this.progressDialog.setTitle("Backup");
		Button button = ((Button) this.progressDialog
				.findViewById(R.id.dialogButtonCancel));
		button.setOnClickListener(new OnClickListener() {

			// The dialog is kept until onCancelled, so a progress update still queued finds it.
			public void onClick(View v) {
				BackupTask.this.cancel(true);
				BackupTask.this.progressDialog.dismiss();
			}
		});
		this.progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		// The dialog stays open after the run; its button then reads Close, and tapping it cancels
		// the finished task to no effect and dismisses the dialog.
		if (AdMediator.shouldShowAd(activity)) {
			AdMediator.startWaterfall(activity);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		TextView tv = ((TextView) this.progressDialog.findViewById(R.id.text));
		// The text is rebuilt from what the view already shows, so entries accumulate: phase 0
		// adds the label, then phase 1 adds the target path and a newline, or phase 3 adds failed.
		StringBuilder sb = new StringBuilder(tv.getText());

		if (values[1] == 0) {
			sb.append(this.selectedApps.get(values[0]).label);
		}
		if (values[1] == 1) {
			sb.append(" => ");
			// The target path is recomputed the same way doBackup builds it, so both must change
			// together.
			String fileName = new File(this.selectedApps.get(values[0]).appInfo.publicSourceDir)
					.getName();
			if (fileName.equals("base.apk")) {
				fileName = this.selectedApps.get(values[0]).appInfo.packageName
						+ ".apk";
			}
			sb.append(Environment.getExternalStorageDirectory().toString()
					+ "/ApkBackup" + "/" + fileName);
			sb.append("\n");
		}

		if (values[1] == 3) {
			sb.append(" => failed\n");
		}

		if (values[1] == 2) {
			sb.append("Finished.");
			((Button) this.progressDialog
					.findViewById(R.id.dialogButtonCancel)).setText("Close");
		}

		tv.setText(sb.toString());
		final ScrollView sv = ((ScrollView) this.progressDialog
				.findViewById(R.id.scrollView1));

		sv.fullScroll(ScrollView.FOCUS_DOWN);

	}

	@Override
	protected Void doInBackground(Void... params) {

		return this.doBackup(params);
	}

}
