/*
 * Downloads one APK into a file named after packageName and shows its progress in a notification
 * keyed by packageName.hashCode(). run is called on UpdateManager's worker thread. It posts an
 * ongoing notification at 0%, and download raises it as whole percentages grow. Then run turns it
 * into a tappable install notice or a failure notice, may open the installer, and reports the
 * file, or null, to the listener.
 */
package cn.evledex.fmk.appupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一个安装包：通知栏显示进度，完成后提供安装
 */
public class UpdateTask {

	private final Context context;
	private final String saveDir;
	private final String packageName;
	private final String title;
	private final int icon;
	private final String ticker;
	private final String url;
	private final boolean installWhenDone;
	private final String channelId;
	private final UpdateListener listener;

	/**
	 * @param saveDir         保存目录，null 时为应用外部存储的 Download 目录
	 * @param packageName     安装包的包名，用作文件名和通知 id
	 * @param title           通知标题
	 * @param icon            通知小图标
	 * @param ticker          开始下载时的通知提示
	 * @param url             安装包地址
	 * @param installWhenDone 下载完成后直接打开安装界面
	 * @param channelId       通知渠道 id
	 * @param listener        下载结果，可为 null
	 */
	public UpdateTask(Context context, String saveDir, String packageName, String title, int icon,
			String ticker, String url, boolean installWhenDone, String channelId, UpdateListener listener) {
		// Only the application context is kept, so a queued task holds no reference to the screen
		// that built it.
		this.context = context.getApplicationContext();
		this.saveDir = saveDir;
		this.packageName = packageName;
		this.title = title;
		this.icon = icon;
		this.ticker = ticker;
		this.url = url;
		this.installWhenDone = installWhenDone;
		this.channelId = channelId;
		this.listener = listener;
	}

	void run() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8.0 and later need a channel for every notification. IMPORTANCE_LOW shows
		// progress without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, channelId);
		} else {
			builder = new Notification.Builder(context);
		}
		// Every notify call in this run uses this id, so each update replaces the previous one,
		// and tasks for the same packageName share one notification.
		int notificationId = packageName.hashCode();
		// Ongoing keeps the notification from being swiped away during the download. The bar
		// starts at 0 of 100.
		builder.setSmallIcon(icon).setTicker(ticker).setContentTitle(title).setOngoing(true).setProgress(100, 0, false);
		manager.notify(notificationId, builder.build());

		File apkFile;
		Intent install = new Intent(Intent.ACTION_VIEW);
		// Any IOException from download, including its storage and non-200 checks, lands in the
		// failure branch with apkFile set to null.
		try {
			apkFile = download(manager, builder, notificationId);
			install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			// Needed because the installer is started from the application context, both here and
			// by the startActivity call below.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentText("下载完成，点击安装").setContentIntent(PendingIntent.getActivity(
					context, 0, install, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} catch (IOException e) {
			e.printStackTrace();
			apkFile = null;
			builder.setContentText("下载失败");
		}
		// Whatever the outcome, the notification stops being ongoing, goes away when tapped, and
		// loses its bar, because setProgress(0, 0, false) removes it.
		builder.setOngoing(false).setAutoCancel(true).setProgress(0, 0, false);
		manager.notify(notificationId, builder.build());
		// The installer opens only after a successful download, while the listener is told in both
		// cases, on this same worker thread.
		if (apkFile != null && installWhenDone) {
			context.startActivity(install);
		}
		if (listener != null) {
			listener.onFinished(apkFile);
		}
	}

	private File download(NotificationManager manager, Notification.Builder builder, int notificationId) throws IOException {
		// getExternalFilesDir returns null when shared storage is unavailable, and the next check
		// turns that into an IOException.
		File dir = saveDir != null ? new File(saveDir) : context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			throw new IOException("no storage for " + packageName);
		}
		// There is one fixed name per package, so a new download overwrites the previous file for
		// that package.
		File file = new File(dir, packageName + ".apk");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(30 * 1000);
			// getResponseCode connects and sends a GET. Any answer other than 200 counts as a
			// failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			// getContentLength is -1 when the server sends no length, and that keeps percent at 0
			// below.
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int shown = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					// For example, 20,480 of 2,000,000 bytes gives 2,048,000 / 2,000,000 = 1.
					// Multiplying in long avoids int overflow on large files.
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					// The notification is updated only when the whole percentage rises, so there
					// are at most 100 progress updates however many reads occur.
					if (percent > shown) {
						shown = percent;
						builder.setProgress(100, percent, false).setContentText(percent + "%");
						manager.notify(notificationId, builder.build());
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
		return file;
	}
}
