package cn.evledex.cloudpocket.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.TestApp;
import cn.evledex.cloudpocket.browser.BrowserActivity;
import cn.evledex.cloudpocket.common.CookieConfig;
import cn.evledex.cloudpocket.common.LoginUtils;
import cn.evledex.cloudpocket.util.AccountPrefs;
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
		activity.findViewById(R.id.login_login_btn).performClick();
		TestApp.waitFor("the login to end", () -> activity.isFinishing() || ShadowToast.shownToastCount() > 0);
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
	}

	@Test
	public void wrongPasswordShowsTheMappedMessageAndStays() throws Exception {
		assertNull(login(TestApp.ACCOUNT, "Wrong_pass9", true));
		assertEquals(LoginUtils.errorMessages.get("S001"), ShadowToast.getTextOfLatestToast());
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

		type(activity, R.id.sms_login_verify_code_edit, stub.smsCode(phone));
		activity.findViewById(R.id.sms_login_login_btn).performClick();
		TestApp.waitFor("the SMS login", activity::isFinishing);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertTrue(browser.getStringExtra("browser_url_extra").contains("sid=" + CookieConfig.getSid()));
		assertEquals(phone, AccountPrefs.getLoginAccount());
	}

	@Test
	public void smsCodeRequestThatFailsIsToasted() throws Exception {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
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
	}

	@Test
	public void smsFieldsAreCheckedBeforeSending() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.login_sms_login_type_btn).performClick();
		activity.findViewById(R.id.sms_login_get_verify_code_txt).performClick();
		assertEquals(activity.getString(R.string.msg_input_phone_number), ShadowToast.getTextOfLatestToast());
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
