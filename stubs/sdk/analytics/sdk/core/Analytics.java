/*
 * Stand-in for the outside analytics SDK's entry class, which is not available here.
 * It sends nothing anywhere: events are only written to the log while logging is on.
 */
package analytics.sdk.core;

import android.content.Context;
import android.util.Log;

public class Analytics {

	private static long interval;
	private static boolean logEnabled;

	/** How often, in milliseconds, the real SDK would send its batch. */
	public static void setInterval(long millis) {
		interval = millis;
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void onEvent(Context context, String eventId) {
		if (logEnabled) {
			Log.d("Analytics", "event " + eventId + " from " + context.getClass().getSimpleName()
					+ " (interval " + interval + " ms)");
		}
	}
}
