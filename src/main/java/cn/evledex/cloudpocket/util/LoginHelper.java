/*
 * Carries a login from the dispatch-URL request to the in-app browser. fetchDispatchUrl hands
 * loginCallback to LoginUtils. On success the callback stores the response in responseData and
 * posts message 0x10005 to the owner's Handler; on failure it posts 0x10002 with the error text in
 * obj. openReadMail then builds the final URL from responseData and the static notification state.
 * openBrowser copies cookies into WebView, records the login time and starts BrowserActivity.
 */
package cn.evledex.cloudpocket.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.evledex.net.util.NetUtils;
import cn.evledex.cloudpocket.common.CookieConfig;
import cn.evledex.cloudpocket.common.LoginUtils;
import cn.evledex.cloudpocket.browser.BrowserActivity;
import cn.evledex.cloudpocket.callback.LoginCallback;

public class LoginHelper {
	
	/**
	 * These static fields are shared by every instance and keep their values between logins until
	 * they are reset.
	 */
	public static String notificationMid = null;
    public static boolean fromNotification = false;
    public static String pendingUrl = null;
    private boolean shouldMarkRead = true;

	private Handler handler;

	private String responseData = null;
	
	public LoginCallback loginCallback = new LoginCallback() {
		@Override
		public void onSuccess(String response) {
			Logger.debug("LoginUtilDisp", "callback responseData: "+ response);
			responseData = response;
			// Posting to the handler lets the owner resume on that handler's thread rather than
			// the callback's.
			handler.sendEmptyMessage(0x10005);
		}
		
		@Override
		public void onError(String errorType, String errorMsg) {
			Logger.error("LoginUtilDisp", "error:"+errorMsg);
			Message msg = Message.obtain();
			msg.obj = errorMsg;
			msg.what = 0x10002;
			handler.sendMessage(msg);
		}
		
	};
	
	public LoginHelper(Handler handler) {
		this.handler = handler;
	}
	
	public void fetchDispatchUrl(String account, String password){
		LoginUtils.fetchDispatchUrl(loginCallback);
	}

	public void openReadMail(Activity activity, LoginUtils loginUtils) {
		Logger.debug("LoginUtilDisp", "URL0: "+ responseData);
		// Must run only after onSuccess has stored a response. The field itself is rewritten, so a
		// second call appends clientId again.
		responseData = responseData.replaceFirst("^http:", "https:");
		responseData +="&clientId=10602";
		StringBuffer urlBuffer = new StringBuffer(responseData);
		// The skin value is also written back to LoginUtils.cookieSeed, and the k parameter is
		// added only when that value is non-null.
		LoginUtils.cookieSeed = CookieConfig.getSkin();
		if (LoginUtils.cookieSeed != null) {
			urlBuffer.append("&k=").append(LoginUtils.cookieSeed);
		}
        if (pendingUrl != null) {
            // mid is read once, so clearing the stored value below does not affect the later
            // check, and the two inner branches stay mutually exclusive.
            String mid = CookieConfig.getMid();
            if (shouldMarkRead) {
                if (!NetUtils.isEmpty(mid)) {
                   urlBuffer.append("&mid=").append(mid).append("&id=readmail");
                   // Clears the stored mid so a later login does not reuse it.
                   CookieConfig.setMid(""); 
                }
            }
            if (shouldMarkRead && NetUtils.isEmpty(mid)) {
                if (pendingUrl.contains("http://y.10086.cn/s?v=")) {
                    urlBuffer.append("&id=subscribeList");
                }
            }
            Logger.debug("LoginUtilDisp", "readMailUrl: "+ urlBuffer.toString());
            Logger.debug("LoginUtilDisp", "jumpToWebView 666");
            openBrowser(activity, urlBuffer.toString(),loginUtils);
        } else if (fromNotification && notificationMid != null) {
            urlBuffer.append("&mid=").append(notificationMid).append("&id=readmail");
            Logger.debug("LoginUtilDisp", "comeFromNotification readMailUrl: "+ urlBuffer);
            Logger.debug("LoginUtilDisp", "jumpToWebView 777");
            openBrowser(activity, urlBuffer.toString(),loginUtils);
            // Resets the notification state after use, so the next login takes the plain branch.
            notificationMid = null;
            fromNotification = false;
        } else {
        	Logger.debug("LoginUtilDisp", "jumpToWebView 999 url = "+urlBuffer.toString());
        	openBrowser(activity, urlBuffer.toString(),loginUtils);
        }

	}

	public void syncCookies(Context context, String url,LoginUtils loginUtils) {
		// createInstance must come before the getInstance call used for sync below.
		CookieSyncManager.createInstance(context.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Drops old session cookies before the new ones are copied in.
		cookieManager.removeSessionCookie();
		// Requires the response headers to contain a Set-Cookie entry.
		for (String cookie : loginUtils.responseHeaders.get("Set-Cookie")) {
			Logger.debug("LoginUtilDisp", " setCookie = " + cookie);
			cookieManager.setCookie(url, cookie);
		}
		CookieSyncManager.getInstance().sync();
	}
	
	
	public void openBrowser(Activity activity, String openReadMailUrl,LoginUtils loginUtils) {
		// Cookies are synced before the activity starts, so the page loads with the session
		// already in place.
		syncCookies(activity, openReadMailUrl,loginUtils);
		Logger.debug("LoginUtilDisp", "jumpToWebViewActivity url = " + openReadMailUrl);
		// Stored under the key of the currently saved account.
		AccountPrefs.setLoginTime(System.currentTimeMillis()+"");
		// 进入WebView界面
		Intent intent = new Intent();
		intent.setClass(activity, BrowserActivity.class);
		intent.putExtra("browser_url_extra", openReadMailUrl);
		activity.startActivity(intent);
		// Finishes the caller so that Back does not return to it.
		activity.finish();
	}
}
