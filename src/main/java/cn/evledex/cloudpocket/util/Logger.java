/*
 * Static wrappers around android.util.Log. i and d call info and debug, log writes at verbose
 * level, and the one-argument log uses the CloudPocket tag.
 */
package cn.evledex.cloudpocket.util;

import android.util.Log;

/**
 * 日志工具，转发到 android.util.Log
 */
public class Logger {

	private static final String DEFAULT_TAG = "CloudPocket";

	public static void debug(String tag, String message) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag, String.valueOf(message));
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void i(String tag, String message) {
		info(tag, message);
	}

	public static void d(String tag, String message) {
		debug(tag, message);
	}

	public static void log(String tag, String message) {
		Log.v(tag, String.valueOf(message));
	}

	public static void log(String message) {
		log(DEFAULT_TAG, message);
	}
}
