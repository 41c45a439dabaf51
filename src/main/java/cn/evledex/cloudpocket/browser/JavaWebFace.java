/*
 * Exposes two page-callable methods that forward to a FaceCallback, which BrowserActivity
 * implements; the WebView invokes them on its script thread rather than the UI thread.
 */
package cn.evledex.cloudpocket.browser;

import android.webkit.JavascriptInterface;

import cn.evledex.cloudpocket.util.Logger;

public class JavaWebFace {
	private static final String TAG = JavaWebFace.class.getSimpleName();

	private FaceCallback mFace;

	public JavaWebFace(FaceCallback face) {
		mFace = face;
	}

	@JavascriptInterface
	public void logoutAccount(){
		Logger.i(TAG," => logoutAccount()");
		mFace.logoutAccount();
	}

	@JavascriptInterface
	public void gotoAbout() {
		Logger.i(TAG, " => gotoAbount()");
		mFace.gotoAbout();
	}

	public interface FaceCallback {
		void logoutAccount();
		void gotoAbout();
	}
}
