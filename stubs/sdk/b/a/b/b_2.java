/*
 * Stand-in for the outside analytics SDK's page-session pair, which is not available here.
 * b opens a page session when a screen resumes, a closes it when the screen pauses; the
 * stand-in only logs the page and how long it was shown.
 */
package b.a.b;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class b_2 {

	private static String page;
	private static long start;

	/** Page paused: ends its session. */
	public static void a(Context context) {
		Log.v("Analytics", "page " + page + " shown " + (SystemClock.elapsedRealtime() - start) + " ms");
	}

	/** Page resumed: starts its session. */
	public static void b(Context context) {
		page = context.getClass().getSimpleName();
		start = SystemClock.elapsedRealtime();
	}
}
