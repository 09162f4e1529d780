/*
 * Offers an update and installs it. checkUpdate shows a prompt that cannot be dismissed. "Later"
 * calls the listener. "Update" opens a progress dialog and starts a background thread that
 * downloads to update.apk, posting progress to the main thread. On success the dialog closes and
 * the system installer is started; on any exception the dialog closes, a toast appears and the
 * listener is called. mProgress and mDownloadDialog are set before the thread starts and are
 * touched only inside posted main-thread tasks.
 */
package com.ixlevio.merchant.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlevio.merchant.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示、下载APK并交给系统安装
 */
public class UpdateManager {

	public interface OnUpdateCancelListener {
		void onUpdateCancel();
	}

	private final Context mContext;
	private final String mDownloadUrl;
	private final OnUpdateCancelListener mListener;
	/**
	 * Bound to the main looper so the download thread can update the dialog and progress bar.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressBar mProgress;
	private AlertDialog mDownloadDialog;

	public UpdateManager(Context context, String downloadUrl, OnUpdateCancelListener listener) {
		mContext = context;
		mDownloadUrl = downloadUrl;
		mListener = listener;
	}

	/**
	 * 提示有新版本：“立即更新”下载，“以后再说”继续启动
	 */
	public void checkUpdate(int version) {
		new AlertDialog.Builder(mContext).setTitle("发现新版本").setMessage("检测到新版本（" + version + "），是否立即更新？")
				.setCancelable(false).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mListener.onUpdateCancel();
					}
				}).show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.update_prgress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.pb_update);
		// Not cancelable, so the dialog stays until the download finishes or fails.
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle("正在下载新版本").setView(view).setCancelable(false).show();
		// Network access runs off the main thread, which Android does not allow to do network I/O.
		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		File dir = mContext.getExternalFilesDir(null);
		// Falls back to internal storage when external storage is unavailable.
		final File apk = new File(dir != null ? dir : mContext.getFilesDir(), "update.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
			// -1 when the server sends no length, which keeps the bar at 0 below.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[4096];
			int count = 0;
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				count += read;
				// The long multiply avoids int overflow on large files; 2048 of 8192 bytes gives
				// 25.
				final int progress = length > 0 ? (int) (count * 100L / length) : 0;
				mHandler.post(new Runnable() {
					public void run() {
						mProgress.setProgress(progress);
					}
				});
			}
			out.close();
			in.close();
			// Install is posted only after both streams are closed, so the file is complete.
			mHandler.post(new Runnable() {
				public void run() {
					mDownloadDialog.dismiss();
					install(apk);
				}
			});
		} catch (Exception e) {
			mHandler.post(new Runnable() {
				public void run() {
					mDownloadDialog.dismiss();
					Toast.makeText(mContext, "新版本下载失败", Toast.LENGTH_LONG).show();
					mListener.onUpdateCancel();
				}
			});
		}
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed because mContext may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
