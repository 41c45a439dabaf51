/*
 * Drives the real screens in order with Robolectric. show prints each activity's visible texts,
 * and next builds whichever activity the previous one started. TestApp.waitFor runs the main
 * looper while the login reply comes back from the background. The run stops early, printing the
 * toast, if login is refused; otherwise it grants the browser's permission request and prints the
 * loaded page address.
 */
package cn.evledex.cloudpocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import cn.evledex.cloudpocket.ui.LaunchActivity;

/**
 * Starts the app in its host, Robolectric, from LaunchActivity, with the server stand-in running,
 * and walks it as a first-time user: splash, guide, password login, the mail page. Each screen's
 * texts are printed. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
// TLS to the stand-in through the JDK's own provider and trust store, the same on every machine
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

	@Test
	public void run() throws Exception {
		TestApp.startServer();
		Activity screen = show(Robolectric.setupActivity(LaunchActivity.class));
		// Moves the main looper clock one second ahead, so work posted with a delay up to then
		// runs before next looks for a started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen = show(next(screen));
		screen.findViewById(R.id.guide_login).performClick();
		screen = show(next(screen));
		System.out.println("> typing " + TestApp.ACCOUNT + " and its password, tapping login");
		((EditText) screen.findViewById(R.id.edt_account)).setText(TestApp.ACCOUNT);
		((EditText) screen.findViewById(R.id.edt_password)).setText(TestApp.PASSWORD);
		screen.findViewById(R.id.login_login_btn).performClick();
		final Activity login = screen;
		// Ends when the login screen finishes after an accepted login, or when a toast appears
		// after a refused one. waitFor fails the test after 1000 polls of 10 ms each.
		TestApp.waitFor("the login", () -> login.isFinishing() || ShadowToast.shownToastCount() > 0);
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("> toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		screen = show(next(screen));
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		System.out.println("> asked for " + String.join(", ", asked) + ": granting");
		shadowOf(screen.getApplication()).grantPermissions(asked);
		// Robolectric does not deliver permission results by itself. grantPermissions makes later
		// permission checks agree, and 256 is the code BrowserActivity asks with first.
		screen.onRequestPermissionsResult(256, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		System.out.println("> page loaded: " + shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@SuppressWarnings("unchecked")
	private static Activity next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Activity show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
		return activity;
	}

	/**
	 * Skips hidden views together with their children. EditText and Button print too, as TextView
	 * subclasses, and an empty field prints its hint in brackets.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
			System.out.println("   " + view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
