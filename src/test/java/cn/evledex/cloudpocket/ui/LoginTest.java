package cn.evledex.cloudpocket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.TestApp;
import cn.evledex.cloudpocket.browser.BrowserActivity;
import cn.evledex.cloudpocket.callback.LoginCallback;
import cn.evledex.cloudpocket.common.CookieConfig;
import cn.evledex.cloudpocket.common.LoginUtils;
import cn.evledex.cloudpocket.util.AccountPrefs;
import cn.evledex.cloudpocket.util.LoginHelper;
import cn.evledex.cloudpocket.util.LoginUrls;
import stub.ServerStub;

@RunWith(RobolectricTestRunner.class)
// TLS to the stand-in through the JDK's own provider and trust store, the same on every machine
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest {

	private ServerStub stub;

	@Before
	public void setUp() throws Exception {
		TestApp.clearSavedState();
		stub = TestApp.startServer();
	}

	private static void type(LoginActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static Intent login(String account, String password, boolean remember) throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		type(activity, R.id.edt_account, account);
		type(activity, R.id.edt_password, password);
		((CheckBox) activity.findViewById(R.id.login_save_password_cbx)).setChecked(remember);
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.login_login_btn).performClick();
		TestApp.waitFor("the login to end", () -> activity.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void passwordLoginOpensTheDispatchAddressWithTheCookies() throws Exception {
		Intent browser = login(TestApp.ACCOUNT, TestApp.PASSWORD, true);

		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		String url = browser.getStringExtra("browser_url_extra");
		String sid = CookieConfig.getSid();
		assertTrue(url, url.startsWith("https://html5.mail.10086.cn/html/koudai.html?sid=" + sid + "&clientId=10602"));
		assertTrue(CookieManager.getInstance().getCookie(url).contains("Os_SSo_Sid=" + sid));
		assertFalse(CookieConfig.getRmkey().isEmpty());
		assertEquals(TestApp.ACCOUNT, AccountPrefs.getLoginAccount());
		assertEquals(TestApp.PASSWORD, AccountPrefs.getPassword());
		assertTrue(stub.loginRequests.get(stub.loginRequests.size() - 1).startsWith("https://mail.10086.cn/Login/Login.ashx"));
	}

	@Test
	public void dispatchAddressKeepsItsSecureSchemeAndQuery() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		LoginHelper helper = new LoginHelper(new Handler(Looper.getMainLooper()));
		LoginUtils loginUtils = LoginUtils.create(null);
		loginUtils.responseHeaders = Map.of("Set-Cookie", List.of("RMKEY=1; Path=/"));
		helper.loginCallback.onSuccess("https://html5.mail.10086.cn/html/koudai.html?sid=1&back=http://x.example/");
		helper.openReadMail(activity, loginUtils);
		String url = shadowOf(activity).getNextStartedActivity().getStringExtra("browser_url_extra");
		assertTrue(url, url.startsWith("https://html5.mail.10086.cn/html/koudai.html?sid=1&back=http://x.example/&clientId=10602"));
	}

	@Test
	public void wrongPasswordShowsTheMappedMessageAndStays() throws Exception {
		assertNull(login(TestApp.ACCOUNT, "Wrong_pass9", true));
		assertEquals(LoginUtils.errorMessages.get("S001"), ShadowToast.getTextOfLatestToast());

		stub.account("carol01", TestApp.PASSWORD).refuse("carol01", "S025");
		assertNull(login("carol01", TestApp.PASSWORD, true));
		assertEquals("异地登录需要图片验证码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedOrUnreachableLoginIsNotMarkedSuccessful() throws Exception {
		final String[] error = new String[1];
		LoginCallback callback = new LoginCallback() {
			@Override
			public void onSuccess(String appendix) {
			}

			@Override
			public void onError(String status, String msg) {
				error[0] = status;
			}
		};
		LoginUtils refused = LoginUtils.create(callback);
		refused.login(TestApp.ACCOUNT, "Wrong_pass9", 1);
		TestApp.waitFor("the refusal", () -> error[0] != null);
		Thread.sleep(200);
		assertNull(refused.loginStatus);

		error[0] = null;
		LoginUtils unreachable = LoginUtils.create(callback);
		TestApp.useProxyPort(1);
		try {
			unreachable.login(TestApp.ACCOUNT, TestApp.PASSWORD, 1);
			TestApp.waitFor("the failure", () -> error[0] != null);
		} finally {
			TestApp.startServer();
		}
		assertEquals("ERROR_SERVER", unreachable.loginStatus);
	}

	@Test
	public void rememberedLoginFillsTheFormAndTwoHourRuleSkipsNotify() throws Exception {
		login(TestApp.ACCOUNT, TestApp.PASSWORD, true);
		assertFalse(stub.loginRequests.get(stub.loginRequests.size() - 1).contains("isnotnotify=1"));
		LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(TestApp.ACCOUNT, ((EditText) next.findViewById(R.id.edt_account)).getText().toString());
		assertEquals(TestApp.PASSWORD, ((EditText) next.findViewById(R.id.edt_password)).getText().toString());

		login(TestApp.ACCOUNT, TestApp.PASSWORD, false);
		assertTrue(stub.loginRequests.get(stub.loginRequests.size() - 1).contains("isnotnotify=1"));
		next = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(TestApp.ACCOUNT, ((EditText) next.findViewById(R.id.edt_account)).getText().toString());
		assertEquals("", ((EditText) next.findViewById(R.id.edt_password)).getText().toString());
	}

	@Test
	public void smsPanelSlidesInAndOutWithBackKeyAndBackImage() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.login_sms_login_type_btn).performClick();
		View panel = activity.findViewById(R.id.sms_login_root);
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.login_sms_login_type_btn).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.findViewById(R.id.title_bar_back_img).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void smsLoginWithTheCodeTheServerSent() throws Exception {
		String phone = "13800138000";
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.login_sms_login_type_btn).performClick();
		type(activity, R.id.sms_login_phone_number_edit, phone);
		TextView getCode = activity.findViewById(R.id.sms_login_get_verify_code_txt);
		getCode.performClick();
		TestApp.waitFor("the code request", () -> ShadowToast.shownToastCount() > 0);
		assertEquals(activity.getString(R.string.login_get_sms_code_success), ShadowToast.getTextOfLatestToast());
		assertTrue(getCode.getText().toString().matches("(59|60)秒后重试"));
		assertFalse(getCode.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(activity.getString(R.string.login_get_verify_code_again), getCode.getText().toString());
		assertTrue(getCode.isEnabled());

		assertNotEquals(String.valueOf(new Random(10000L).nextInt()), Uri.parse(LoginUrls.SEND_SMS_URL).getQueryParameter("cguid"));

		type(activity, R.id.sms_login_verify_code_edit, "12345");
		activity.findViewById(R.id.sms_login_login_btn).performClick();
		TestApp.waitFor("the refusal", () -> ShadowToast.shownToastCount() > 1);
		assertEquals(LoginUtils.errorMessages.get("S001"), ShadowToast.getTextOfLatestToast());
		type(activity, R.id.sms_login_verify_code_edit, stub.smsCode(phone));
		activity.findViewById(R.id.sms_login_login_btn).performClick();
		TestApp.waitFor("the SMS login", activity::isFinishing);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertTrue(browser.getStringExtra("browser_url_extra").contains("sid=" + CookieConfig.getSid()));
		assertEquals(phone, AccountPrefs.getLoginAccount());
	}

	@Test
	public void smsCodeRequestThatFailsIsToastedOnce() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity activity = controller.get();
		activity.findViewById(R.id.login_sms_login_type_btn).performClick();
		type(activity, R.id.sms_login_phone_number_edit, "13800138001");
		TestApp.useProxyPort(1);
		try {
			activity.findViewById(R.id.sms_login_get_verify_code_txt).performClick();
			TestApp.waitFor("the failure", () -> ShadowToast.shownToastCount() > 0);
		} finally {
			TestApp.startServer();
		}
		assertEquals(activity.getString(R.string.cx_top_sms_limit1), ShadowToast.getTextOfLatestToast());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());

		// leaving the page stops its countdown
		TextView getCode = activity.findViewById(R.id.sms_login_get_verify_code_txt);
		String counting = getCode.getText().toString();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(counting, getCode.getText().toString());
	}

	@Test
	public void smsFieldsAreCheckedBeforeSending() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.login_sms_login_type_btn).performClick();
		activity.findViewById(R.id.sms_login_get_verify_code_txt).performClick();
		assertEquals(activity.getString(R.string.msg_input_phone_number), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.login_get_verify_code),
				((TextView) activity.findViewById(R.id.sms_login_get_verify_code_txt)).getText().toString());
		type(activity, R.id.sms_login_phone_number_edit, "12345678901");
		activity.findViewById(R.id.sms_login_get_verify_code_txt).performClick();
		assertEquals(activity.getString(R.string.cx_mobile_sms_input_error), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.sms_login_login_btn).performClick();
		assertEquals("请输入短信验证码", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.sms_login_phone_number_edit, "");
		activity.findViewById(R.id.sms_login_login_btn).performClick();
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordFormIsCheckedBeforeSendingAndOfflineIsReported() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.login_login_btn).performClick();
		assertEquals("请输入别名或手机号码", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edt_account, TestApp.ACCOUNT);
		activity.findViewById(R.id.login_login_btn).performClick();
		assertEquals("请输入邮箱密码", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edt_account, "ab");
		type(activity, R.id.edt_password, TestApp.PASSWORD);
		activity.findViewById(R.id.login_login_btn).performClick();
		assertEquals("用户名为5-15个字符", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edt_account, TestApp.ACCOUNT);
		type(activity, R.id.edt_password, "123456");
		activity.findViewById(R.id.login_login_btn).performClick();
		assertEquals("密码不能为字符串联块", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.edt_password, TestApp.PASSWORD);
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int requestsBefore = stub.loginRequests.size();
		activity.findViewById(R.id.login_login_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.msg_net_invaliable), ShadowToast.getTextOfLatestToast());
		assertEquals(0, stub.loginRequests.size() - requestsBefore);
	}

	@Test
	public void secondBackPressWithinTwoSecondsClosesTheLoginPage() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.onBackPressed();
		assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
