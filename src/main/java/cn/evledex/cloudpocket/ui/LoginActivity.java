/*
 * Drives the mail login screen: a password form shown at start and an SMS-code form inflated
 * lazily from a stub and slid up over it, with mIsSmsType selecting which form's input the shared
 * methods use. Clicks go through onClick, and doLogin validates, checks the network and starts
 * LoginUtils with a LoginCallback. Results from that callback and from the code sender are posted
 * as integer message codes to handler and acted on in handleMessage. A successful login posts
 * 65540, which asks LoginHelper for the dispatch address, and the 65541 branch then saves
 * preferences and calls openReadMail with the LoginUtils kept from doLogin. mAccount, mPassword,
 * mSmsPhone and mSmsCode are captured before the login starts and read later by those message
 * branches, so validation must run before any login request.
 */
package cn.evledex.cloudpocket.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.sdk.core.Analytics;

import cn.evledex.net.util.NetUtils;
import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.common.AuthCodeSender;
import cn.evledex.cloudpocket.common.LoginUtils;
import cn.evledex.cloudpocket.browser.BrowserActivity;
import cn.evledex.cloudpocket.callback.LoginCallback;
import cn.evledex.cloudpocket.ui.view.LoadingDialog;
import cn.evledex.cloudpocket.util.AccountPrefs;
import cn.evledex.cloudpocket.util.AccountValidator;
import cn.evledex.cloudpocket.util.LoginHelper;
import cn.evledex.cloudpocket.util.Logger;
import cn.evledex.cloudpocket.util.NetworkUtil;
import cn.evledex.cloudpocket.util.SafeHandler;
import cn.evledex.cloudpocket.util.SmsCountDownTimer;
import cn.evledex.cloudpocket.util.StringUtil;

/**
 * Acts as the SafeHandler message listener; handleMessage below handles the codes that this class
 * and its callbacks post to handler.
 */
public class LoginActivity extends BaseActivity implements SafeHandler.MessageListener {

    /**
     * True while the SMS form is in use. It is set before the slide-in starts and cleared only
     * when the slide-out animation ends, and it decides which inputs validation, login, message
     * 65540 and saveLoginState use.
     */
    private boolean mIsSmsType = false;

    private TextView mVersionTxt;
    private static final String TAG = "LoginActivity";
    /**
     * Created on the first slide-out and reused for every later one.
     */
    private Animator.AnimatorListener mHideAnimatorListener;
    private View mTransparentView;
    private ViewStub mSmsLoginStub;
    private Button mLogInBtn, mSmsTypeBtn, mSmsLoginBtn;
    private TextView mRegisterBtn, mForgetTxt, mVerifyCodeTxt;
    private CheckBox mSavePwCbx;
    private ImageView mBackImg;
    private EditText mAccountEdt, mPasswordEdt, mSmsPhoneNumberEdt, mSmsVerifyCodeEdt;
    private RelativeLayout mSmsLoginRlt;
    private LoginCallback mLoginCallback;
    private LoadingDialog mLoadingDialog;
    private LoginHelper mLoginHelper;
    private LoginUtils mLoginUtils;
    /**
     * Read from the default display in initDisplayInfo; the height is the off-screen offset used
     * by the SMS form's slide animations.
     */
    private int mScreenWidth, mScreenHeight;
    private String mAppInfo;
    /**
     * Replaced by a new timer for each code request; onDestroy and resetVerifyCode cancel the
     * current one.
     */
    private SmsCountDownTimer mSmsCountDownTimer;
    private SmsCountDownTimer.TickListener mTickListener;
    /**
     * Account and password are captured in doLogin, and phone and code in isSmsInputValid, then
     * read by message 65540 and saveLoginState after the login result comes back.
     */
    private String mAccount, mPassword, mSmsPhone, mSmsCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before initViews, which puts mAppInfo in the version label, and before any
        // login, which relies on mLoginHelper.
        initDisplayInfo();
        initViews();
    }

    /**
     * 先获得版本 信息
     */
    private void initDisplayInfo() {
        // LoginHelper is given the activity's handler; message 65540 later calls fetchDispatchUrl
        // and 65541 calls openReadMail on this instance.
        mLoginHelper = new LoginHelper(handler);
        mAppInfo = getString(R.string.login_app_info);
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        String versionName = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On a failed lookup versionName stays null, the format below is skipped and the
            // resource string is shown unformatted.
            e.printStackTrace();
        }
        if (versionName != null) {
            mAppInfo = String.format(mAppInfo, versionName);
        }

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Pixel size of the default display; the height becomes the slide distance of the SMS
        // form.
        wm.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * 实行登录按钮注册点击事件
     */
    private void initViews() {
        mTransparentView = findViewById(R.id.transparent_view);
        mLogInBtn = findViewById(R.id.login_login_btn);
        mRegisterBtn = findViewById(R.id.login_register_txt);
        mSmsTypeBtn = findViewById(R.id.login_sms_login_type_btn);
        mAccountEdt = findViewById(R.id.edt_account);
        mPasswordEdt = findViewById(R.id.edt_password);
        mVersionTxt = findViewById(R.id.login_version_txt);
        mVersionTxt.setText(mAppInfo);
        mSavePwCbx = findViewById(R.id.login_save_password_cbx);
        mForgetTxt = findViewById(R.id.login_toforgetpasswordpage_txt);
        // Only the stub is looked up here; the SMS views exist only after inflateSmsLayout.
        mSmsLoginStub = findViewById(R.id.login_sms_login_stub);
        // The activity itself is the click listener; the SMS form's buttons are wired to it later
        // in inflateSmsLayout.
        mLogInBtn.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);
        mSmsTypeBtn.setOnClickListener(this);
        mForgetTxt.setOnClickListener(this);
        fillSavedAccount();
        // The checkbox starts out mirroring the stored save-password flag.
        if (AccountPrefs.isSavePassword()) {
            mSavePwCbx.setChecked(true);
        }

    }

    /**
     * 保存密码后读取出来
     */
    private void fillSavedAccount() {
        String account = AccountPrefs.getLoginAccount();
        // With no saved account nothing is filled, even when the save-password flag is set; the
        // password is filled only while that flag is on.
        if (account != null) {
            mAccountEdt.setText(account);
            if (AccountPrefs.isSavePassword()) {
                String pwd = AccountPrefs.getPassword();
                mPasswordEdt.setText(pwd);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The base class's click handling runs first for every click.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_toforgetpasswordpage_txt:// 忘记密码
                final String forgetUrl = "https://mail.carrier.example/s?func=umc:rdirectTo&optype=10&_fv=66";
                // Both help pages open in the in-app browser with a title bar and a title taken
                // from resources.
                openBrowser(forgetUrl, getString(R.string.browser_title_forget_pwd));
                Analytics.onEvent(this, "YKD-ForgetPassword");
                break;
            case R.id.login_login_btn:// 登录
                doLogin();
                break;
            case R.id.login_sms_login_type_btn:// 切换到短信登录
                showSmsLogin();
                break;
            case R.id.login_register_txt:// 注册
                String registerUrl = "https://passport.carrier.example/r?optype=2&sourceid=YOUR_SOURCE_ID&check=YOUR_CHECK_VALUE&reqtime=20170424092502559&backurl=sso.mail.carrier.example%3A8080%2Fssointerface%2FPassIDSSOLogin%3F_fv%3D66&c=3";
                openBrowser(registerUrl, getString(R.string.browser_title_register));
                Analytics.onEvent(this, "YKD-Register");
                break;
            case R.id.sms_login_get_verify_code_txt:// 获取验证码
                sendVerifyCode();
                Analytics.onEvent(this, "YKD-GetCode");
                break;
            case R.id.sms_login_login_btn://短息登录
                // Both login buttons share doLogin; mIsSmsType decides which inputs it reads.
                doLogin();
                break;
            case R.id.title_bar_back_img://短信登录再后退
                hideSmsLogin();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A running countdown would keep ticking on the finished page's views.
        if (mSmsCountDownTimer != null) {
            mSmsCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the SMS form is up, back slides it away instead of leaving. mIsSmsType stays true
        // until that animation ends, so pressing back again meanwhile starts another slide-out.
        if (mIsSmsType) {
            hideSmsLogin();
        } else {
            exitApp();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 65537:// 开始登录
                showLoadingDialog();
                break;
            case 65538:// 登录失败
                Logger.debug(TAG, "mIsSmsType : " + mIsSmsType);
                dismissLoadingDialog();
                showMessageFromMessage(msg);
                break;
            case 65541:// 登录成功
                // Preferences are written before the dialog closes and openReadMail runs;
                // openReadMail receives the LoginUtils created by the latest doLogin.
                saveLoginState();
                dismissLoadingDialog();
                mLoginHelper.openReadMail(this, mLoginUtils);
                break;
            // Posted by the login callback's onSuccess. It fetches the dispatch address, passing
            // the credentials of the mode in use: the phone and code in SMS mode, otherwise the
            // account and password.
            case 65540:
                if (mIsSmsType) {
                    mLoginHelper.fetchDispatchUrl(mSmsPhone, mSmsCode);
                } else {
                    mLoginHelper.fetchDispatchUrl(mAccount, mPassword);
                }
                break;
            case 131075:
                // Code-send results come from the AuthCodeSender callbacks in sendVerifyCode.
                showMess(R.string.login_get_sms_code_success);
                break;
            case 131076:
                String errorCode = msg.obj.toString();
                Logger.debug(TAG, "短信验证码返回code： " + errorCode);
                String message;
                // msg.obj holds the sender's error code. Each of the first three known codes maps
                // to its own string, and any other code falls back to a general one.
                if (errorCode.equals(AuthCodeSender.knownErrorCodes.get(0))) {

                    message = getString(R.string.cx_top_sms_limit2);
                } else if (errorCode.equals(AuthCodeSender.knownErrorCodes.get(1))) {
                    message = getString(R.string.cx_top_sms_error);
                } else if (errorCode.equals(AuthCodeSender.knownErrorCodes.get(2))) {
                    message = getString(R.string.cx_top_sms_limit);
                } else {
                    message = getString(R.string.cx_top_sms_limit1);
                }
                showMess(message);
                break;
            case 131078:

                // Posted by sendVerifyCode right after send(), without waiting for the result. Any
                // running timer is cancelled first so only one countdown drives the label.
                resetVerifyCode();
                // The new timer is given 60000 ms in total with a 1000 ms interval, and it updates
                // the label through getTimeListener.
                mSmsCountDownTimer = new SmsCountDownTimer(60000, 1000, getTimeListener());
                mSmsCountDownTimer.start();
                break;
            default:
                break;
        }
    }

    /**
     * 显示正在登陆加载框
     */
    private void showLoadingDialog() {
        // Skipped while the activity is finishing, so no dialog is opened for a closing page.
        if (!isFinishing()) {
            // One dialog is created and reused for every login attempt.
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(this, "正在登录...");
            }
            // Back closes the dialog and is consumed, so it never reaches onBackPressed. Nothing
            // here cancels the login request, so its result still arrives as a message. Other keys
            // return false and keep their default handling.
            mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
            mLoadingDialog.show();

        }
    }

    /**
     * 取消加载
     */
    private void dismissLoadingDialog() {
        // Does nothing when no dialog exists or it is already hidden, as for the offline error in
        // doLogin.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * 提示信息
     */
    private void showMessageFromMessage(Message msg) {
        // msg.obj carries the text: either the offline string from doLogin or the callback's error
        // message.
        String message = msg.obj.toString();
        showMess(message);
    }

    /**
     * 打开内置浏览器
     */
    private void openBrowser(String url, String title) {
        Intent intent = new Intent();
        intent.setClass(this, BrowserActivity.class);
        // The extras carry the address, a flag asking for a title bar, and the page title.
        intent.putExtra("browser_url_extra", url);
        intent.putExtra("browser_is_need_titlebar_extra", true);
        intent.putExtra("browser_title_extra", title);
        startActivity(intent);
    }


    /**
     * 登录
     */
    private void doLogin() {
        Logger.debug(TAG, "doLogin");
        // Read in both modes; in SMS mode validation reads the phone and code fields instead.
        mAccount = mAccountEdt.getText().toString();
        mPassword = mPasswordEdt.getText().toString();
        // Each validator shows its own error text, so a failed check simply returns here.
        if (isInputValid()) {
            // When offline, the 65538 failure code is posted with the network string. No loading
            // dialog is open yet, so that branch only shows the text.
            if (!NetworkUtil.isNetworkConnected(LoginActivity.this)) {
                Message msg = Message.obtain();
                msg.obj = getString(R.string.msg_net_invaliable);
                msg.what = 65538;
                handler.sendMessage(msg);
                Logger.info(TAG, "network is failed");
            } else {
                // The loading dialog is requested before the login starts, so a quick result
                // dismisses a dialog that is already up.
                handler.sendEmptyMessage(65537);
                Logger.debug(TAG, "pns check");
                if (mIsSmsType) {
                    String account = mSmsPhoneNumberEdt.getText().toString();
                    String code = mSmsVerifyCodeEdt.getText().toString();
                    // When LoginHelper.pendingUrl is set it is passed through setTargetMailParam.
                    // The last login argument selects the type: 2 for phone and code, 1 for
                    // account and password.
                    if (LoginHelper.pendingUrl != null) {
                        // Each attempt replaces the previous LoginUtils; this one is handed to
                        // openReadMail on success.
                        mLoginUtils = LoginUtils.create(getLoginCallback());
                        mLoginUtils.setSkipNotify(false).setTargetMailParam(LoginHelper.pendingUrl).login(account, code, 2);

                    } else {
                        mLoginUtils = LoginUtils.create(getLoginCallback());
                        mLoginUtils.setSkipNotify(false).login(account, code, 2);

                    }
                    Analytics.onEvent(this, "YKD-SMSLogin");
                } else {
                    if (LoginHelper.pendingUrl != null) {
                        mLoginUtils = LoginUtils.create(getLoginCallback());
                        mLoginUtils.setSkipNotify(false).setTargetMailParam(LoginHelper.pendingUrl).login(mAccount, mPassword, 1);

                    } else {
                        mLoginUtils = LoginUtils.create(getLoginCallback());
                        mLoginUtils.setSkipNotify(false).login(mAccount, mPassword, 1);

                    }
                    Analytics.onEvent(this, "YKD-AccountLogin");
                }
            }
        }
    }

    /**
     * 判断输入是否正确
     */
    private boolean isInputValid() {
        // The ternary binds looser than &&, so SMS mode runs only isSmsInputValid. Password mode
        // checks emptiness, then the account, then the password, and stops at the first failure so
        // only one message shows.
        return mIsSmsType ? isSmsInputValid() : isAccountInputValid(mAccount, mPassword) && validateAccount(mAccount) && validatePassword(mAccount, mPassword);
    }

    /**
     * 判断输入值有无为 ""
     */
    private boolean isAccountInputValid(String account, String pwd) {
        boolean complete = false;
        Logger.debug(TAG, "isAccountInfoComplete");
        // The account is checked before the password; for example, with both empty only the
        // account prompt appears.
        if (NetUtils.isEmpty(account)) {
            showMess("请输入别名或手机号码");
        } else if (NetUtils.isEmpty(pwd)) {
            showMess("请输入邮箱密码");
        } else {
            complete = true;
        }
        return complete;
    }

    /**
     * 判断短信登录输入有无为""
     */
    private boolean isSmsInputValid() {
        boolean isComplete = false;
        Logger.debug(TAG, "isSmsComplete");
        // Stores the phone and code in the fields that message 65540 and saveLoginState read
        // later.
        mSmsPhone = mSmsPhoneNumberEdt.getText().toString();
        mSmsCode = mSmsVerifyCodeEdt.getText().toString();
        if (NetUtils.isEmpty(mSmsPhone)) {
            showMess("请输入手机号码");
        } else if (NetUtils.isEmpty(mSmsCode)) {
            showMess("请输入短信验证码");
        } else {
            isComplete = true;
        }
        return isComplete;
    }

    /**
     * 校验账号，不通过时提示错误信息
     */
    private boolean validateAccount(String account) {
        boolean isValidated = false;
        int position;
        // Cuts off the mail-domain suffix and everything after it, so a name followed by that
        // suffix is checked as the bare name; other input is checked whole.
        if ((position = account.indexOf("@mail.carrier.example")) != -1) {
            account = account.substring(0, position);
        }

        String errorMessage = AccountValidator.checkUsername(account);
        // The validator returns "0" on success and otherwise an error text, which is shown as is.
        if ("0".equals(errorMessage)) {
            isValidated = true;
        } else {
            showMess(errorMessage);
        }
        return isValidated;
    }

    /**
     * 验证有效性
     */
    private boolean validatePassword(String account, String pwd) {
        boolean isValidated = false;
        Logger.debug(TAG, "checkPassWord");
        // Uses the same "0"-or-message convention as validateAccount; the full account, suffix
        // included, is passed along with the password.
        String errorMessage = AccountValidator.checkPassword(pwd, account);
        if ("0".equals(errorMessage)) {
            isValidated = true;
        } else {
            showMess(errorMessage);
        }
        return isValidated;
    }


    /**
     * 保存登录相关信息
     */
    private void saveLoginState() {
        boolean savePassword = mSavePwCbx.isChecked();
        // The analytics event fires only when the checkbox differs from the stored flag, that is,
        // when the user changed the choice.
        if (savePassword != AccountPrefs.isSavePassword()) {
            Analytics.onEvent(this, savePassword ? "YKD-RememberPassword" : "YKD-UnrememberPassword");
        }
        AccountPrefs.setSavePassword(savePassword);
        // SMS mode stores the phone as both the login account and the account. Password mode
        // stores the typed account under the same key. Its password is written only when the box is checked,
        // so a password stored earlier stays in prefs, and fillSavedAccount reads it only while
        // the flag is set.
        if (mIsSmsType) {
            AccountPrefs.setLoginAccount(mSmsPhone);
            AccountPrefs.setAccount(mSmsPhone);
        } else {
            AccountPrefs.setAccount(mAccount);
            if (savePassword) {
                AccountPrefs.setPassword(mPassword);
            }
        }
        Analytics.onEvent(this, mIsSmsType ? "YKD-SMSLoginSuccess" : "YKD-AccountLoginSuccess");
    }

    /**
     * 切换到短信登录布局
     */
    private void showSmsLogin() {
        // A ViewStub inflates once, so inflation happens on first use and the same views are
        // reused afterwards.
        if (mSmsLoginRlt == null) {
            inflateSmsLayout();
        }
        mIsSmsType = true;
        mSmsLoginRlt.setVisibility(View.VISIBLE);
        mTransparentView.setVisibility(View.VISIBLE);
        // Slides the form from one screen height below its place up to offset 0 over 500 ms, with
        // the transparent view made visible first.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mSmsLoginRlt, "translationY", mScreenHeight, 0);
        animator.setDuration(500);
        animator.start();
    }

    private void hideSmsLogin() {
        // Reverse slide; the views are hidden and mIsSmsType is cleared only in the listener's
        // onAnimationEnd.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mSmsLoginRlt, "translationY", 0, mScreenHeight);
        animator.setDuration(500);
        animator.addListener(getHideAnimatorListener());
        animator.start();
    }

    private LoginCallback getLoginCallback() {
        // One callback is created lazily and shared by every login.
        if (mLoginCallback == null) {
            mLoginCallback = new LoginCallback() {
                @Override
                public void onSuccess(String responseData) {
                    Logger.debug(TAG, "responseData: " + responseData);
                    Logger.info(TAG, "LoginSuccess");
                    // Posts only a code, and the dispatch lookup and saving happen in
                    // handleMessage. LoginUtils.loginCounter is then reset to 0.
                    handler.sendEmptyMessage(65540);
                    LoginUtils.loginCounter = 0;
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    Logger.debug(TAG, "errorCode: " + errorCode);
                    // An empty error message is replaced by the unknown-error string, so the
                    // failure branch always has text to show.
                    if (NetUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.unknow_error);
                    }
                    Message msg = Message.obtain();
                    msg.obj = errorMessage;
                    msg.what = 65538;
                    handler.sendMessage(msg);
                }
            };
        }
        return mLoginCallback;
    }

    private Animator.AnimatorListener getHideAnimatorListener() {
        if (mHideAnimatorListener == null) {
            mHideAnimatorListener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Once the slide-out ends, the SMS flag is cleared and the form and
                    // transparent view are hidden, so back and login use the password form again.
                    mIsSmsType = false;
                    mSmsLoginRlt.setVisibility(View.GONE);
                    mTransparentView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            };
        }
        return mHideAnimatorListener;
    }

    private void inflateSmsLayout() {
        View smsLoginView = mSmsLoginStub.inflate();
        mSmsLoginRlt = smsLoginView.findViewById(R.id.sms_login_root);
        mSmsPhoneNumberEdt = smsLoginView.findViewById(R.id.sms_login_phone_number_edit);
        mSmsVerifyCodeEdt = smsLoginView.findViewById(R.id.sms_login_verify_code_edit);
        mBackImg = smsLoginView.findViewById(R.id.title_bar_back_img);
        mVerifyCodeTxt = smsLoginView.findViewById(R.id.sms_login_get_verify_code_txt);
        mSmsLoginBtn = smsLoginView.findViewById(R.id.sms_login_login_btn);
        mBackImg.setOnClickListener(this);
        mVerifyCodeTxt.setOnClickListener(this);
        mSmsLoginBtn.setOnClickListener(this);
        // Pre-fills the phone field with AccountPrefs.getSavedAccount when it is not null.
        String account = AccountPrefs.getSavedAccount();
        if (account != null) {
            mSmsPhoneNumberEdt.setText(account);
        }
    }

    /**
     * 发送验证码
     */
    public void sendVerifyCode() {
        // Checks run in order: network, empty phone, then phone format. Each failure shows one
        // message and sends nothing.
        if (!NetworkUtil.isNetworkConnected(this)) {
            showMess(R.string.msg_net_invaliable);
        } else {
            String account = mSmsPhoneNumberEdt.getText().toString();
            if (StringUtil.isEmpty(account)) {
                showMess(R.string.msg_input_phone_number);
            } else if (!AccountValidator.isValidPhone(account)) {
                showMess(R.string.cx_mobile_sms_input_error);
            } else {
                // The label is disabled before sending so repeated taps can't send again; the
                // countdown started by message 131078 keeps it disabled.
                mVerifyCodeTxt.setText(getResources().getString(R.string.login_get_verify_code));
                mVerifyCodeTxt.setEnabled(false);
                // The callbacks touch no views; they only post 131075, or 131076 with the error
                // code, for handleMessage to act on.
                AuthCodeSender authCodeSender = AuthCodeSender.newInstance(new AuthCodeSender.AuthCodeCallback() {
                    @Override
                    public void onSuccess() {
                        LoginActivity.this.handler.sendEmptyMessage(131075);
                    }

                    @Override
                    public void onFailure(String errorCode) {
                        Message msg = Message.obtain();
                        msg.obj = errorCode;
                        msg.what = 131076;
                        LoginActivity.this.handler.sendMessage(msg);
                    }
                });
                authCodeSender.setLoginName(account);
                authCodeSender.send();
                handler.sendEmptyMessage(131078);
            }
        }
    }

    /**
     * 重置短信时间
     */
    private void resetVerifyCode() {
        // Does nothing before the first request. Otherwise it stops the old timer and restores the
        // label to its enabled state, which the new countdown then overrides on each tick.
        if (mSmsCountDownTimer != null) {
            mSmsCountDownTimer.cancel();
            mVerifyCodeTxt.setTextColor(ContextCompat.getColor(this, R.color.login_verify_code_wait_color));
            mVerifyCodeTxt.setText(getResources().getString(R.string.login_get_verify_code));
            mVerifyCodeTxt.setEnabled(true);
        }
    }

    private SmsCountDownTimer.TickListener getTimeListener() {
        if (mTickListener == null) {
            mTickListener = new SmsCountDownTimer.TickListener() {
                @Override
                public void onCountdownTick(long seconds) {
                    // Each tick disables the label and shows the remaining seconds; for example,
                    // 42 shows "42秒后重试".
                    mVerifyCodeTxt.setEnabled(false);
                    mVerifyCodeTxt.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.login_verify_code_wait_color));
                    mVerifyCodeTxt.setText(seconds + "秒后重试");
                }

                @Override
                public void onCountdownFinish() {
                    // At the end the label is enabled again, its colour switches to the normal
                    // one, and it offers to request the code again.
                    mVerifyCodeTxt.setEnabled(true);
                    mVerifyCodeTxt.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.login_verify_code_color));
                    mVerifyCodeTxt.setText(getResources().getString(R.string.login_get_verify_code_again));
                }
            };
        }
        return mTickListener;
    }
}
