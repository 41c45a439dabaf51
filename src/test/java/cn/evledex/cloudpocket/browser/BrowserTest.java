/*
 * Tests BrowserActivity under Robolectric. Each test builds a fresh activity from an intent,
 * drives it through shadow objects such as WebView client hooks, permission results, started
 * intents and DownloadManager, and checks views, loaded URLs and toasts. answer delivers
 * permission results by hand and checks the request code. That pins 256 as the first storage
 * request and 257 as the repeat after the rationale.
 */
package cn.evledex.cloudpocket.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.ui.AboutActivity;
import cn.evledex.cloudpocket.ui.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * The mail page address passed as browser_url_extra. Tests append &id=readmail to make a
	 * second link on the same page.
	 */
	private static final String PAGE = "https://html5.mail.10086.cn/html/koudai.html?sid=1&clientId=10602";
	/**
	 * The only permission the browser is expected to ask for.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private static BrowserActivity open(Intent intent) {
		// setup runs create, start and resume, so whatever the activity does on opening, such as
		// asking for storage, has already happened.
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	private static BrowserActivity openMailPage() {
		// Only the URL extra is set. In these tests that gives a hidden title bar and a load that
		// waits for the storage grant.
		return open(new Intent().putExtra("browser_url_extra", PAGE));
	}

	private static String loaded(Activity activity) {
		// Null until the WebView has been asked to load something.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private static void answer(BrowserActivity browser, int requestCode, int result) {
		// Reads only the most recent request, so earlier requests are not checked here.
		ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
		assertEquals(requestCode, asked.requestCode);
		assertArrayEquals(STORAGE, asked.requestedPermissions);
		// Only a grant is recorded in the shadow application, so the activity's own permission
		// checks agree with the result delivered below.
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(browser.getApplication()).grantPermissions(STORAGE);
		}
		browser.onRequestPermissionsResult(requestCode, STORAGE, new int[] { result });
	}

	@Test
	public void withoutTitleBarAsksForStorageThenLoads() {
		BrowserActivity browser = openMailPage();
		// Nothing loads before storage is answered.
		assertNull(loaded(browser));
		assertEquals(View.GONE, browser.findViewById(R.id.rlyt_title_bar).getVisibility());
		answer(browser, 256, PackageManager.PERMISSION_GRANTED);
		assertEquals(PAGE, loaded(browser));

		WebView webView = browser.findViewById(R.id.webview);
		View progress = browser.findViewById(R.id.progress);
		// Fires the page-finished hook by hand, since Robolectric's WebView never loads pages
		// itself.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
		assertEquals(View.GONE, progress.getVisibility());
		// the client loads the link itself, so the WebView must not load it a second time
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "&id=readmail"));
		// The progress view shows again for the new link, and the activity loads that link, as the
		// final assert checks.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(PAGE + "&id=readmail", loaded(browser));
	}

	@Test
	public void backGoesBackInThePageThenExitsOnASecondPress() {
		BrowserActivity browser = openMailPage();
		answer(browser, 256, PackageManager.PERMISSION_GRANTED);
		WebView webView = browser.findViewById(R.id.webview);
		// Two history entries let exactly one goBack happen.
		shadowOf(webView).pushEntryToHistory(PAGE);
		shadowOf(webView).pushEntryToHistory(PAGE + "&id=readmail");
		browser.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		// With nothing left to go back to, this press only shows the exit-hint toast and keeps the
		// activity open. The press after it finishes the activity.
		browser.onBackPressed();
		assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void refusedStorageIsExplainedAndAskedAgain() {
		BrowserActivity browser = openMailPage();
		answer(browser, 256, PackageManager.PERMISSION_DENIED);
		// Idles the main looper so the rationale dialog that follows the denial is on screen
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("上传需要赋予访问存储卡，拒绝授权将无法正常运行。", shadowOf(rationale).getMessage().toString());
		assertNull(loaded(browser));

		// Confirming closes the dialog and makes the activity ask again, this time with request
		// code 257.
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rationale.isShowing());
		answer(browser, 257, PackageManager.PERMISSION_GRANTED);
		assertEquals(PAGE, loaded(browser));
	}

	@Test
	public void forgotPasswordAndRegisterOpenWithTitleBarAndLoadAtOnce() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// This link opens BrowserActivity with a title. That screen loads at once and never asks
		// for storage, as the null request below shows.
		login.findViewById(R.id.login_toforgetpasswordpage_txt).performClick();
		BrowserActivity forgot = open(shadowOf(login).getNextStartedActivity());
		assertEquals("忘记密码", ((TextView) forgot.findViewById(R.id.title_bar_title_txt)).getText().toString());
		assertEquals(View.VISIBLE, forgot.findViewById(R.id.rlyt_title_bar).getVisibility());
		assertTrue(loaded(forgot).startsWith("https://mail.carrier.example/s?func=umc:rdirectTo"));
		assertNull(shadowOf(forgot).getLastRequestedPermission());
		// The title bar's back image finishes the browser screen.
		forgot.findViewById(R.id.title_bar_back_img).performClick();
		assertTrue(forgot.isFinishing());

		login.findViewById(R.id.login_register_txt).performClick();
		BrowserActivity register = open(shadowOf(login).getNextStartedActivity());
		assertEquals("注册", ((TextView) register.findViewById(R.id.title_bar_title_txt)).getText().toString());
		assertTrue(loaded(register).startsWith("https://passport.carrier.example/r?optype=2"));
	}

	@Test
	public void pageScriptLogsOutAndOpensAbout() {
		BrowserActivity browser = openMailPage();
		// Looked up by the name the page script uses to reach the app.
		JavaWebFace face = (JavaWebFace) shadowOf((WebView) browser.findViewById(R.id.webview))
				.getJavascriptInterface("newWindowInterface");
		face.gotoAbout();
		assertEquals(AboutActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		// Logging out starts the login screen and finishes the browser. Each
		// getNextStartedActivity call returns the next started intent, in start order.
		face.logoutAccount();
		assertEquals(LoginActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void chosenFileReachesThePageCallback() {
		BrowserActivity browser = openMailPage();
		WebView webView = browser.findViewById(R.id.webview);
		// A single-slot array, so the anonymous callback can hand its value back to the test.
		final Uri[][] received = new Uri[1][];
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				received[0] = value;
			}
		}, null);
		// The chooser is started for a result, and receiveResult later feeds the answer back to
		// the activity.
		Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri file = Uri.fromFile(new File(browser.getFilesDir(), "note.txt"));
		// A picked file in the result data reaches the page callback as a one-element array.
		shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertArrayEquals(new Uri[] { file }, received[0]);

		final boolean[] answered = new boolean[1];
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				answered[0] = value == null;
			}
		}, null);
		chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
		// A result without data gives the callback null rather than an empty array.
		shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(answered[0]);
	}

	@Test
	public void downloadIsQueuedUnderAFreeNameInCloudPocket() throws Exception {
		BrowserActivity browser = openMailPage();
		WebView webView = browser.findViewById(R.id.webview);
		shadowOf(webView).getDownloadListener().onDownloadStart("https://x.example/f", "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 3);
		// Before storage is granted a download only shows this toast. The count of 1 checked below
		// proves nothing was queued.
		assertEquals("请于系统设置中开启读写SD卡权限", ShadowToast.getTextOfLatestToast());

		answer(browser, 256, PackageManager.PERMISSION_GRANTED);
		File dir = Environment.getExternalStoragePublicDirectory("CloudPocket");
		dir.mkdirs();
		// An existing report.pdf forces the next free name, report(1).pdf.
		assertTrue(new File(dir, "report.pdf").createNewFile());
		shadowOf(webView).getDownloadListener().onDownloadStart("https://x.example/f", "ua", "attachment; filename=\"report.pdf\"", "application/pdf", 3);
		DownloadManager downloads = browser.getSystemService(DownloadManager.class);
		// Only the download started after the grant is queued.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		DownloadManager.Request request = shadowOf(downloads).getRequest(0);
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/CloudPocket/report(1).pdf"));
		assertEquals(Uri.parse("https://x.example/f"), shadowOf(request).getUri());

		// an unquoted name, or none in the header at all, still downloads
		shadowOf(webView).getDownloadListener().onDownloadStart("https://x.example/f", "ua", "attachment; filename=notes.txt", "text/plain", 3);
		shadowOf(webView).getDownloadListener().onDownloadStart("https://x.example/files/minutes.docx?id=1", "ua", null, null, 3);
		// An unquoted value after filename= is used as given. With no header, the last path
		// segment of the URL, without its query, names the file.
		assertEquals(3, shadowOf(downloads).getRequestCount());
		assertTrue(shadowOf(shadowOf(downloads).getRequest(1)).getDestination().getPath().endsWith("/CloudPocket/notes.txt"));
		assertTrue(shadowOf(shadowOf(downloads).getRequest(2)).getDestination().getPath().endsWith("/CloudPocket/minutes.docx"));
	}
}
