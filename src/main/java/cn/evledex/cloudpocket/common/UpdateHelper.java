/*
 * Checks the server for a newer app version and caches the answer in the appupdate_config
 * preferences. checkUpdate runs the check entity through RequestRunner on a new thread; its
 * callback stamps the day of the check, then either clears the cache when the update URL is empty
 * or stores the force flag, version, URL, change log and size before notifying the caller.
 * showUpdateNotification hands a download task to UpdateManager, and the getters expose the cached
 * result to other code.
 */
package cn.evledex.cloudpocket.common;

import android.content.Context;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.entity.CheckForAppUpdateEntity;
import cn.evledex.cloudpocket.util.Logger;
import cn.evledex.cloudpocket.util.NetworkUtil;
import cn.evledex.cloudpocket.util.PrefsHelper;
import cn.evledex.fmk.appupdate.UpdateListener;
import cn.evledex.fmk.appupdate.UpdateManager;
import cn.evledex.fmk.appupdate.UpdateTask;
import cn.evledex.net.request.Request;
import cn.evledex.net.request.RequestCallback;
import cn.evledex.net.request.RequestTask;
import cn.evledex.net.request.runner.RequestRunner;

import java.util.Calendar;

public class UpdateHelper {
	
	/**
	 * Returns with no callback at all when offline, so callers must not wait for one.
	 */
	public static final void checkUpdate(Context context, final UpdateCallback callback) {
		if (!NetworkUtil.isNetworkConnected(context)) {
			return;
		}
		//check update
		CheckForAppUpdateEntity updateEntity = new CheckForAppUpdateEntity(context, new RequestCallback() {

			@Override
			public void onResult(Request request) {
				// Written for every result before returnCode is checked; it lives in its own file,
				// so clearConfig leaves it in place.
				UpdateHelper.setLastUpdateTime(getCurrentDate());
				CheckForAppUpdateEntity updateEntity = (CheckForAppUpdateEntity) request;
				Logger.log("test", "updateEntity.responseReturnCode: " + updateEntity.returnCode);
				// Callback methods are invoked on the worker thread started below.
				if (updateEntity.returnCode == 0) {
					if ("".equals(updateEntity.updateUrl)) {// 当updateUrl为空时，认为后台没有检测到有更新。
						clearConfig();
						if (callback != null) {
							callback.onUpdateChecked();
						}
					} else {
						// Any nonzero forceUpdate is stored as 1, so needUpdate reads 0 for
						// optional, 1 for forced and -1 when nothing is cached.
						if (updateEntity.forceUpdate == 0) {
							setNeedUpdate(0);
						} else {
							setNeedUpdate(1);
						}
						setVersion(updateEntity.latestVersion);
						setUrl(updateEntity.updateUrl);
						setLog(updateEntity.fixLog);
						setSize(updateEntity.fileSize);
						
						if (callback != null) {
							callback.onUpdateChecked();
						}
					}
				} else {
					// A nonzero returnCode leaves previously cached update data unchanged.
					if (callback != null) {
						callback.onUpdateFailed();
					}
				}
			}
		});
		// RequestTask.execute notifies the listener even after an IOException, so onResult runs
		// for network errors too, with whatever returnCode the entity holds.
		final RequestTask task = new RequestRunner(updateEntity);
		new Thread(new Runnable() {

			@Override
			public void run() {
				task.execute();
			}
		}).start();
	}
	
	public static void showUpdateNotification(Context context, String url, String version, UpdateListener listener) {
		// Title and start text both append the version as "(v...)"; the task joins the shared
		// UpdateManager, which is started right after.
		UpdateTask updateTask = 
				new UpdateTask(
						context, 
						null, 
						context.getPackageName(), 
						String.format(context.getString(R.string.app_name_notify) + "(v%s)", version), 
						R.drawable.ic_notify, 
						String.format("\u5f00\u59cb\u4e0b\u8f7d" + context.getString(R.string.app_name_notify) + "(v%s)", version), 
						url, 
						true, 
						"cn.evledex.cloudpocket.appupdate", 
						listener);
		
		UpdateManager update = UpdateManager.getInstance();
		update.addTask(updateTask);
		
		update.start();
	}

	public static interface UpdateCallback {
		
		public void onUpdateChecked();
		public void onUpdateFailed();
	}
	
	/**
	 * Concatenates year, zero-based month and day of month with no padding or separators, giving a
	 * compact day stamp rather than a formatted date.
	 */
	public static String getCurrentDate() {
		String temp = "";
		Calendar today = Calendar.getInstance();
		temp += today.get(Calendar.YEAR);
		temp += today.get(Calendar.MONTH);
		temp += today.get(Calendar.DATE);
		return temp;
	}
	
	public static void setLastUpdateTime(String lastUpdateTime) {
		PrefsHelper.putString("lastUpdateTime", lastUpdateTime, "appupdate_config_time");
	}

	public static void setNeedUpdate(int needUpdate) {
		PrefsHelper.putInt("needUpdate", needUpdate, "appupdate_config");
	}

	public static int getNeedUpdate() {
		return PrefsHelper.getInt("appupdate_config", "needUpdate", -1);
	}
	
	public static void setVersion(String version) {
		PrefsHelper.putString("version", version, "appupdate_config");
	}

	public static String getVersion() {
		return PrefsHelper.getString("appupdate_config", "version", "");
	}

	public static void setUrl(String url) {
		PrefsHelper.putString("url", url, "appupdate_config");
	}

	public static String getUrl() {
		return PrefsHelper.getString("appupdate_config", "url", "");
	}

	public static void setLog(String log) {
		PrefsHelper.putString("log", log, "appupdate_config");
	}

	public static String getLog() {
		return PrefsHelper.getString("appupdate_config", "log", "");
	}

	public static void setSize(String size) {
		PrefsHelper.putString("size", size, "appupdate_config");
	}

	public static String getSize() {
		return PrefsHelper.getString("appupdate_config", "size", "");
	}
	
	public static void clearConfig() {
		// Empties only appupdate_config, synchronously via commit.
		PrefsHelper.getPrefs("appupdate_config", Context.MODE_PRIVATE).edit().clear().commit();
	}
}
