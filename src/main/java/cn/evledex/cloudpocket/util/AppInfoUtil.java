/*
 * Reads this app's own package data from PackageManager. getInstance keeps one shared object on
 * the application context for version lookups, while the static getChannelName reads the
 * APP_CHANNEL manifest meta-data directly.
 */
package cn.evledex.cloudpocket.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 本应用安装包的信息
 */
public class AppInfoUtil {

	/** AndroidManifest.xml 中渠道号的 meta-data 名称 */
	private static final String CHANNEL_KEY = "APP_CHANNEL";

	private static AppInfoUtil instance;

	private final Context context;

	private AppInfoUtil(Context context) {
		// Keeping only the application context means the shared instance never holds on to the
		// activity that first asked for it.
		this.context = context.getApplicationContext();
	}

	public static synchronized AppInfoUtil getInstance(Context context) {
		if (instance == null) {
			instance = new AppInfoUtil(context);
		}
		return instance;
	}

	/**
	 * 找不到安装包信息时返回 null
	 */
	public PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("AppInfoUtil", e.toString());
			return null;
		}
	}

	public String getVersionName() {
		PackageInfo info = getPackageInfo();
		// Falls back to an empty string when the package lookup failed and returned null.
		return info == null ? "" : info.versionName;
	}

	/**
	 * 渠道号，没有配置时返回空字符串
	 */
	public static String getChannelName(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				// Uses get rather than getString, so a channel the manifest stores as a number,
				// such as 1001, still comes back as "1001".
				Object channel = appInfo.metaData.get(CHANNEL_KEY);
				if (channel != null) {
					return channel.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("AppInfoUtil", e.toString());
		}
		return "";
	}
}
