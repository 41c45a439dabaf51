/*
 * Hosts a full-screen WebView that shows the page whose address arrives in the launching intent.
 * With a title bar the page loads at once; without one it loads only after the storage permission
 * check. initViews wires the page clients, the download listener and the settings before
 * parseIntent reads the extras, so the WebView exists before any load. The chrome client stores a
 * pending file-chooser callback in the two protected fields, and onActivityResult answers and
 * clears it. Downloads go through the system download manager into a public CloudPocket folder,
 * and page scripts call back into logoutAccount and gotoAbout.
 */
package cn.evledex.cloudpocket.browser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.ui.AboutActivity;
import cn.evledex.cloudpocket.ui.BaseActivity;
import cn.evledex.cloudpocket.ui.LoginActivity;
import cn.evledex.cloudpocket.ui.view.RationaleForPerissionDialog;
import cn.evledex.cloudpocket.util.PermissionUtil;
import cn.evledex.cloudpocket.util.StringUtil;
import cn.evledex.cloudpocket.util.UriUtil;
import cn.evledex.cloudpocket.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BrowserActivity extends BaseActivity implements JavaWebFace.FaceCallback{
	/**
	 * Request code that BrowserChromeClient uses to start the file picker; onActivityResult
	 * matches on it to know the result belongs to a page upload.
	 */
	public static final int FILECHOOSER_RESULTCODE = 51426;

	/**
	 * Pending upload callbacks set by BrowserChromeClient; each is cleared right after being
	 * answered, so the same callback is not invoked twice.
	 */
	protected ValueCallback<Uri> filePathCallback;
	protected ValueCallback<Uri[]> filePathsCallback;

	private WebView webView;
	private ProgressBar progressBar;
	private DownloadListener downloadListener;

	/**
	 * True when the intent asked for a title bar; it decides both when the page first loads and
	 * what the back key does.
	 */
	private boolean needTitleBar;

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		initViews();

		// With a title bar, parseIntent has already loaded the page; otherwise loading waits on
		// the storage permission, either here or in onRequestPermissionsResult.
		if (!needTitleBar) {
			checkStoragePermission();
		}
	}

	private void checkStoragePermission(){
		if (PermissionUtil.isPermissionDenied(BrowserActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Code 256 marks the first request; the answer comes back through
			// onRequestPermissionsResult.
			PermissionUtil.requestPermissions(BrowserActivity.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					256);
		} else {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 256:
				List<String> deniedPermissions = new ArrayList<String>();
				// Only the first result is checked, since just one permission was asked for under
				// 256. A grant loads the page; a denial, or an empty result array, shows the
				// rationale, which asks again under 257.
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						webView.loadUrl(url);
						break;
					} else {
						deniedPermissions.add(permissions[0]);
					}
				}
				showPermissionRationale(
						"上传需要赋予访问存储卡，拒绝授权将无法正常运行。",
						deniedPermissions.toArray(new String[deniedPermissions.size()]));
				break;
			// Code 257 is the retry from the rationale dialog; the page loads whatever the user
			// chose, so a second denial does not block it.
			case 257:
				webView.loadUrl(url);
				break;
		}
	}

	/**
	 * 显示权限说明对话框，确认后重新申请权限
	 */
	private void showPermissionRationale(String message, final String[] permissions) {
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		// The text travels to the dialog in the bundle under the key message; confirming dismisses
		// it and re-requests the given permissions under 257.
		final RationaleForPerissionDialog dialog = RationaleForPerissionDialog.showDialog(getFragmentManager(), "requestPermission", bundle);
		dialog.setOnConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				PermissionUtil.requestPermissions(BrowserActivity.this,
						permissions,
						257);
			}
		});
	}

	private void parseIntent(){
		Intent intent = getIntent();
		if(intent != null){
			boolean needTitle = intent.getBooleanExtra("browser_is_need_titlebar_extra",false);
			String url = intent.getStringExtra("browser_url_extra");
			// A missing URL extra throws here, so the activity's creation fails instead of loading
			// nothing.
			if(url == null)throw new RuntimeException("跳转浏览器 url异常");
			this.url = url;
			// Only the title-bar mode loads here, which is why initViews must create the WebView
			// first; the back arrow goes through onClick to onBackPressed.
			if(needTitle){
				needTitleBar = true;
				String title = intent.getStringExtra("browser_title_extra");
				((TextView)findViewById(R.id.title_bar_title_txt)).setText(title);
				findViewById(R.id.title_bar_back_img).setOnClickListener(this);
				findViewById(R.id.rlyt_title_bar).setVisibility(View.VISIBLE);
				webView.loadUrl(url);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		Logger.i("BrowserActivity", String.format(" requestCode=%s resultCode=%s data=%s",
				requestCode, resultCode, intent));

		if(requestCode == FILECHOOSER_RESULTCODE){
			// a success without data answers the page's callback like a cancel
			if (resultCode == Activity.RESULT_OK && intent != null) {
				// Single-file callback: UriUtil turns the returned content URI into a filesystem
				// path, and the page receives it as a file URI.
				if (filePathCallback != null) {
					Uri result = intent.getData();
					Logger.d("BrowserActivity", "result: " + result.toString());
					String uriPath = UriUtil.getPath(this, result);
					Logger.d("BrowserActivity", "uriPath: " + uriPath);
					Uri result2 = Uri.fromFile(new File(uriPath));
					Logger.d("BrowserActivity", "result2: " + result2.toString());
					filePathCallback.onReceiveValue(result2);
					filePathCallback = null;
				}
				else if (filePathsCallback != null) {
					// Array callback: the raw data string goes back as a one-element array; if
					// parsing throws, the page receives null, which WebView treats as a cancel.
					Uri[] results = null;
					try{
						results = new Uri[]{Uri.parse(intent.getDataString())};
						Logger.d("BrowserActivity", "intent.getDataString(): " + intent.getDataString());
					}catch(Exception e){}
					filePathsCallback.onReceiveValue(results);
					filePathsCallback = null;
				}
			} else {
				// Cancel or failure: whichever callback is pending is answered with null so the
				// page is not left waiting.
				if (filePathCallback != null) {
					filePathCallback.onReceiveValue(null);
					filePathCallback = null;
				}else if (filePathsCallback != null) {
					filePathsCallback.onReceiveValue(null);
					filePathsCallback = null;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With a title bar the activity simply closes; without one, back walks the WebView history
		// and calls exitApp only at the first page.
		if(needTitleBar) super.onBackPressed();
		else{
			if(webView.canGoBack()){
				webView.goBack();
			}else exitApp();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.title_bar_back_img:
				onBackPressed();
				break;
		}
	}

	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	private void initViews() {
		webView = findViewById(R.id.webview);
		progressBar = findViewById(R.id.progress);

		// Both clients hold this activity to report progress, errors and chooser callbacks back to
		// it.
		webView.setWebChromeClient(new BrowserChromeClient(webView, this));
		webView.setWebViewClient(new BrowserWebViewClient(webView, this));
		webView.setDownloadListener(getDownloadListener());

		// Settings go in before parseIntent because parseIntent may start loading at once.
		initWebSettings();

		parseIntent();

	}

	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	private void initWebSettings() {
		String path = getFilesDir().getPath();
		// Sibling databases folder of the files directory, e.g. /data/data/pkg/files becomes
		// /data/data/pkg/databases; it is applied only below KitKat.
		String databasePath = path.substring(0, path.lastIndexOf("/"))
				+ "/databases";
		WebSettings settings = webView.getSettings();
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		String userAgent = settings.getUserAgentString();
		Logger.d("BrowserActivity", "userAgent: " + userAgent);
		// The marker is appended with no separating space, e.g. a string ending in Safari/537.36
		// becomes Safari/537.36cloudPocketForAndroid.
		settings.setUserAgentString(userAgent + "cloudPocketForAndroid");
		Logger.d("BrowserActivity", "userAgent2: " + settings.getUserAgentString());
		// File URLs may be opened, but on Jelly Bean and later their scripts cannot read other
		// files or other origins.
		settings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		settings.setBuiltInZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		settings.setDatabaseEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			settings.setDatabasePath(databasePath);
		}
		// On Lollipop and later this lets HTTPS pages load HTTP resources, which older versions
		// already allowed by default.
		applyMixedContentMode(settings, true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		settings.setDomStorageEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setSupportZoom(true);
		// 设置支持新开窗口
		webView.getSettings().setSupportMultipleWindows(true);

		// Page scripts reach JavaWebFace as window.newWindowInterface, whose methods call
		// logoutAccount and gotoAbout below.
		webView.addJavascriptInterface(new JavaWebFace(this), "newWindowInterface");
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void applyMixedContentMode(WebSettings settings, boolean
			always) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The flag chooses between allowing every mixed resource and blocking all of them;
			// versions before Lollipop are left unchanged.
			settings.setMixedContentMode(always ? WebSettings
					.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings
					.MIXED_CONTENT_NEVER_ALLOW);
		}
	}

	/**
	 * Called by BrowserWebViewClient for each intercepted link; onUrlFinished hides the bar again.
	 */
	public void onUrlLoading(WebView view, String url) {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void onUrlFinished(WebView view, String url) {
		progressBar.setVisibility(View.GONE);
	}

	public void cleanWebViewCache() {
		Logger.d("BrowserActivity", "cleanWebViewCache");
		// Cache, form data and find highlights are cleared only below KitKat; on newer versions
		// the call only logs.
		if(webView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			webView.clearCache(true);
			webView.clearFormData();
			webView.clearMatches();
		}
	}

	//设置下载侦听器
	private DownloadListener getDownloadListener() {
		if (downloadListener == null) {
			downloadListener = new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent,
				                            String contentDisposition, String mimetype,
				                            long contentLength) {
					// Without the storage permission the download is refused with a message and
					// not retried.
					if (PermissionUtil.isPermissionDenied(BrowserActivity.this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showMess("请于系统设置中开启读写SD卡权限");
					} else {
						// Gives up silently when the public CloudPocket folder neither exists nor
						// can be created.
						if (!isDownloadDirReady()) {
							return;
						}
						String fullName = parseFileName(contentDisposition);
						// no quoted name with an extension: the platform's guess from the header, address and type
						if (getExtension(fullName) == null)
							fullName = URLUtil.guessFileName(url, contentDisposition, mimetype);
						String baseName = getBaseName(fullName),
								extName = getExtension(fullName);
						// If even the guessed name lacks a base or an extension,
						// buildUniqueFileName returns null and nothing is downloaded.
						String downloadFileName = buildUniqueFileName(baseName, extName);
						if (downloadFileName != null)
							startDownload(url, downloadFileName);
					}
				}

				private boolean isDownloadDirReady() {
					File dir = Environment
							.getExternalStoragePublicDirectory("CloudPocket");
					return dir.exists() || dir.mkdirs();
				}

				/**
				 * 文件已存在时追加序号，生成不重复的文件名
				 */
				private String buildUniqueFileName(String baseName, String extName) {
					// Example: if report.pdf is present, it tries report(1).pdf, then
					// report(2).pdf, and returns the first name not found in CloudPocket.
					String uniqueFileName = null;
					if (!StringUtil.isEmpty(baseName)
							&& !StringUtil.isEmpty(extName)) {
						File dir = Environment
								.getExternalStoragePublicDirectory("CloudPocket");
						int repeatCount = 1;
						StringBuilder stringBuilder = new StringBuilder(
								baseName + extName);
						while (new File(dir, stringBuilder.toString()).exists()) {
							stringBuilder.delete(0, stringBuilder.length());
							stringBuilder.append(baseName).append("(")
									.append(repeatCount).append(")").append(extName);
							repeatCount++;
						}
						uniqueFileName = stringBuilder.toString();
						Logger.d("BrowserActivity", " getDownloadFileName => "
								+ uniqueFileName);
					}
					return uniqueFileName;
				}

				private String parseFileName(String contentDisposition) {
					String fileName = null;
					if (!StringUtil.isEmpty(contentDisposition)) {
						// Takes the text between the first and last double quote: attachment;
						// filename="a b.txt" gives a b.txt. No quotes gives start 0 and a lone
						// quote puts end below start, and both return null.
						int start = contentDisposition.indexOf("\"") + 1;
						int end = contentDisposition.lastIndexOf("\"");
						if (start > 0 && end > start)
							fileName = contentDisposition.substring(start, end);
					}
					return fileName;
				}

				private String getBaseName(String fileName) {
					String baseName = null;
					if (!StringUtil.isEmpty(fileName)) {
						// Splits at the last dot, so a.tar.gz has base a.tar; a name starting with
						// its only dot, like .profile, gets an empty base.
						int lastDotIndex = fileName.lastIndexOf(".");
						if (lastDotIndex != -1)
							baseName = fileName.substring(0, lastDotIndex);
					}
					return baseName;
				}

				private String getExtension(String fileName) {
					String extName = null;
					if (!StringUtil.isEmpty(fileName)) {
						int lastDotIndex = fileName.lastIndexOf(".");
						if (lastDotIndex != -1)
							extName = fileName.substring(lastDotIndex,
									fileName.length());
					}
					return extName;
				}

				private void startDownload(String url, String downloadFileName) {
					Logger.d("BrowserActivity", String.format(" doDownload  url = %s  fileName = %s", url, downloadFileName));
					DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					Uri downloadUri = Uri.parse(url);
					DownloadManager.Request request = new DownloadManager.Request(downloadUri);
					// The destination is the same folder buildUniqueFileName checked, so the name
					// chosen there is the file the manager writes.
					request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory("CloudPocket"), downloadFileName)));
					request.allowScanningByMediaScanner();
					request.setTitle(downloadFileName);
					// The notification stays up during and after the download and shows the file
					// name as its title.
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDescription(String.format("从%s应用下载文件", getString(R.string.app_name)));
					downloadManager.enqueue(request);
				}
			};
		}

		return downloadListener;
	}

	@Override
	public void logoutAccount() {
		// Reached from page script through JavaWebFace; finishing the browser means back does not
		// return to the logged-out page.
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void gotoAbout() {
		Intent intent = new Intent(this,AboutActivity.class);
		startActivity(intent);
	}
}
