/*
 * Keeps all navigation inside the one WebView and reports page loads to BrowserActivity, which
 * shows the progress bar when a link is intercepted and hides it when a page finishes.
 */
package cn.evledex.cloudpocket.browser;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evledex.cloudpocket.util.Logger;

public class BrowserWebViewClient extends WebViewClient {

	private WebView webView;
	private BrowserActivity activity;

	public BrowserWebViewClient(WebView webView,BrowserActivity activity){
		this.webView = webView;
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.d("PocketWebViewClient", "shouldOverrideUrlLoading url: "+url);
		// Each link is loaded in this view and true is returned, so links never hand off to
		// another app.
		view.loadUrl(url);
		activity.onUrlLoading(view, url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
	                            String description, String failingUrl) {
		// Cache clearing takes effect only below KitKat; see cleanWebViewCache.
		activity.cleanWebViewCache();
		Logger.d("PocketWebViewClient", "onReceivedError1 errorCode: "+errorCode);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.onUrlFinished(view, url);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
	                               SslError error) {
		Logger.i("PocketWebViewClient","sslError="+error);
		// Any certificate error cancels the load, so the page does not open.
		handler.cancel();
	}

}
