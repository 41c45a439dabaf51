/*
 * Builds an AlertDialog from the update details UpdateHelper holds, and the positive button hands
 * url and version to UpdateHelper.showUpdateNotification. A forced update drops both the negative
 * button and cancelability. getInstance keeps one object per activity, so isShowing can be asked
 * before show is called again.
 */
package cn.evledex.cloudpocket.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.evledex.cloudpocket.common.UpdateHelper;

/**
 * 显示 UpdateHelper 保存的新版本信息，点击更新后开始下载
 */
public class UpdateDialog {

	private static UpdateDialog instance;

	private final Activity activity;

	private AlertDialog dialog;

	private UpdateDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 同一个页面返回同一个对话框，以便判断是否正在显示
	 */
	public static UpdateDialog getInstance(Activity activity) {
		// A call from a different activity replaces the shared instance, so isShowing on the new
		// one is false until it shows.
		if (instance == null || instance.activity != activity) {
			instance = new UpdateDialog(activity);
		}
		return instance;
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void show() {
		// Details are read again at every show, and url and version are captured as finals for the
		// click handler.
		final String url = UpdateHelper.getUrl();
		final String version = UpdateHelper.getVersion();
		// 强制更新时不提供取消
		boolean forceUpdate = UpdateHelper.getNeedUpdate() == 1;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("发现新版本 V" + version)
				.setMessage(UpdateHelper.getLog() + "\n安装包大小：" + UpdateHelper.getSize())
				.setCancelable(!forceUpdate)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						UpdateHelper.showUpdateNotification(activity, url, version, null);
					}
				});
		if (!forceUpdate) {
			builder.setNegativeButton("以后再说", null);
		}
		// Only the most recent dialog is kept, so after two shows isShowing reports on the second
		// one only.
		dialog = builder.show();
	}
}
