/*
 * Bridges the page's file-upload requests to the system content picker. onShowFileChooser hands
 * its array callback to openFileChooser, which stores it on BrowserActivity and starts a picker
 * whose result BrowserActivity.onActivityResult delivers back.
 */
package cn.evledex.cloudpocket.browser;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BrowserChromeClient extends WebChromeClient {

	private WebView webView;
	private BrowserActivity activity;

	public BrowserChromeClient(WebView webView,BrowserActivity activity) {
		this.webView = webView;
		this.activity = activity;
	}


	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean onShowFileChooser(WebView webView,
	                                 ValueCallback<Uri[]> filePathsCallback,
	                                 FileChooserParams fileChooserParams) {
		// Returning true tells the WebView the callback will be answered later, which
		// onActivityResult does.
		openFileChooser(null, filePathsCallback);
		return true;
	}


	protected void openFileChooser(ValueCallback<Uri> filePathCallback,
	                               ValueCallback<Uri[]> filePathsCallback) {

		// A still-pending callback is answered with null before being replaced, so an earlier
		// request is not left waiting.
		if (activity.filePathCallback != null) {
			activity.filePathCallback.onReceiveValue(null);
		}

		activity.filePathCallback = filePathCallback;

		if (activity.filePathsCallback != null) {
			activity.filePathsCallback.onReceiveValue(null);
		}
		activity.filePathsCallback = filePathsCallback;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		activity.startActivityForResult(
				Intent.createChooser(intent, "请选择上传文件方式"),
				BrowserActivity.FILECHOOSER_RESULTCODE);
	}
}
