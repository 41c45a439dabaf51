/*
 * Shows the app name and version and lets the user check for a newer version through UpdateHelper.
 * A tap on the check row first tests connectivity, then shows a loading dialog and starts the
 * check. The callback only posts a message code to the shared handler. handleMessage then
 * dismisses the loading dialog and shows either the update dialog or a message dialog. The resumed
 * flag is set in onResume and cleared in onPause, and it keeps those dialogs from being shown
 * while the page is not in front.
 */
package cn.evledex.cloudpocket.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.common.UpdateHelper;
import cn.evledex.cloudpocket.util.AppInfoUtil;
import cn.evledex.cloudpocket.util.NetworkUtil;
import cn.evledex.cloudpocket.ui.fragment.MessageDialogFragment;
import cn.evledex.cloudpocket.ui.view.LoadingDialog;
import cn.evledex.cloudpocket.ui.view.UpdateDialog;

/**
 * 关于页面
 *
 */
public class AboutActivity extends BaseActivity {

	private TextView versionText;
	
	/**
	 * Created on the first check and reused afterwards, so its text stays the one passed at
	 * creation.
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * 当前activity是否显示在最前面
	 */
	private Boolean resumed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		initViews();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 131079: // 有新版本
			// Each result case dismisses the loading dialog even while paused; only the dialog
			// that follows depends on resumed.
			dismissLoading();
			showUpdateDialog();
			break;
		case 131078: // 没有新版本
			dismissLoading();
			showMessageDialog(getString(R.string.latest_version));
			break;
		case 131080: // 检查更新失败
			dismissLoading();
			showMessageDialog(getString(R.string.request_version_fail));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title_bar_back_img:
			this.finish();
			break;
		case R.id.about_check_version_rly:
			checkVersion();
			break;
		default:
			break;
		}
	}

	private void initViews() {
		TextView titleText = findViewById(R.id.title_bar_title_txt);
		titleText.setText(getString(R.string.about_title));

		versionText = findViewById(R.id.text_version);

		findViewById(R.id.title_bar_back_img).setOnClickListener(this);
		findViewById(R.id.about_check_version_rly).setOnClickListener(this);

		showVersion();
	}

	private void showVersion() {
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.app_name)).append(" V").
			append(AppInfoUtil.getInstance(this).getVersionName());
		versionText.setText(sb.toString());
	}

	/**
	 * 检查更新
	 */
	private void checkVersion() {
		if (!NetworkUtil.isNetworkConnected(AboutActivity.this)) {
			showMess("网络不可用");
		} else {
			showLoading("请稍候");
			UpdateHelper.checkUpdate(this, new UpdateHelper.UpdateCallback() {
				
				@Override
				public void onUpdateFailed() {
					// Callbacks do no UI work themselves; they only post a code that handleMessage
					// acts on.
					handler.sendEmptyMessage(131080);
				}
				
				@Override
				public void onUpdateChecked() {
					// Any value other than -1 from getNeedUpdate counts as a newer version.
					if (-1 != UpdateHelper.getNeedUpdate()) { // 有新版本
						handler.sendEmptyMessage(131079);
					} else { // 没有新版本
						handler.sendEmptyMessage(131078);
					}
				}
			});
		}
	}

	private void showUpdateDialog() {
		UpdateDialog updateDialog = UpdateDialog.getInstance(this);
		// Also skipped if the instance returned is already showing, so repeated checks don't show
		// it twice.
		if (!updateDialog.isShowing() && resumed) {
			updateDialog.show();
		}
	}
	
	private void showLoading(String msg) {
		if (!isFinishing()) {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(this, msg);
			}
			loadingDialog.show();
		}
	}
	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	private void showMessageDialog(String msg) {
		// When paused, the message is dropped rather than queued, so a result that arrives in the
		// background is never shown.
		if (resumed) {
			MessageDialogFragment messageDialog = new MessageDialogFragment();
			messageDialog.setMessage(msg);
			messageDialog.show(getFragmentManager(), "messageDialog");
		}
	}

}
