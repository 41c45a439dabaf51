package cn.evledex.cloudpocket.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.TestApp;
import cn.evledex.cloudpocket.common.UpdateHelper;
import cn.evledex.cloudpocket.ui.view.UpdateDialog;
import stub.ServerStub;

@RunWith(RobolectricTestRunner.class)
// TLS to the stand-in through the JDK's own provider and trust store, the same on every machine
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AboutTest {

	private ServerStub stub;
	private AboutActivity about;

	@Before
	public void setUp() throws Exception {
		TestApp.clearSavedState();
		stub = TestApp.startServer();
		about = Robolectric.setupActivity(AboutActivity.class);
	}

	private AlertDialog checkVersion() throws InterruptedException {
		about.findViewById(R.id.about_check_version_rly).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		TestApp.waitFor("the version check", () -> ShadowDialog.getLatestDialog() != loading);
		assertFalse(loading.isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsTheAppNameAndVersion() {
		assertEquals("云口袋 V1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
		assertEquals("关于", ((TextView) about.findViewById(R.id.title_bar_title_txt)).getText().toString());
	}

	@Test
	public void checkVersionReportsLatestWhenNothingNewer() throws Exception {
		stub.latest(1, "1.0", TestApp.APK);
		assertEquals(about.getString(R.string.latest_version), shadowOf(checkVersion()).getMessage().toString());
	}

	@Test
	public void checkVersionReportsFailureWhenTheServerCannotBeReached() throws Exception {
		TestApp.useProxyPort(1);
		try {
			assertEquals(about.getString(R.string.request_version_fail), shadowOf(checkVersion()).getMessage().toString());
		} finally {
			TestApp.startServer();
		}
	}

	@Test
	public void checkVersionOfflineOnlyToasts() {
		shadowOf(about.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		about.findViewById(R.id.about_check_version_rly).performClick();
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void newerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
		stub.latest(2, "1.1", TestApp.APK);
		AlertDialog update = checkVersion();
		assertEquals("发现新版本 V1.1", shadowOf(update).getTitle().toString());
		assertTrue(update.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		// the check went over TLS, and the server names its package on the same scheme
		assertTrue(UpdateHelper.getUrl().startsWith("https://update.portal.example/"));

		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		NotificationManager notifications = about.getSystemService(NotificationManager.class);
		TestApp.waitFor("the install offer", () -> shadowOf(about.getApplication()).peekNextStartedActivity() != null);
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("下载完成，点击安装", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("云口袋(v1.1)", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		File apk = new File(about.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cn.evledex.cloudpocket.apk");
		assertArrayEquals(Files.readAllBytes(TestApp.APK.toPath()), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(about.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void forcedUpdateOffersNoCancel() {
		UpdateHelper.setNeedUpdate(1);
		UpdateHelper.setVersion("2.0");
		UpdateDialog.getInstance(about).show();
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(UpdateDialog.getInstance(about).isShowing());
		assertFalse(update.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		assertFalse(shadowOf(update).isCancelable());
	}
}
