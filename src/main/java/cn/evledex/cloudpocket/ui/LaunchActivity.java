/*
 * Splash screen that waits 1000 ms, then opens either the guide or the login page and finishes
 * itself. Whether the guide is due is read once from AccountPrefs in onCreate. The delayed task is
 * kept in routeTask so onDestroy can cancel it.
 */
package cn.evledex.cloudpocket.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evledex.cloudpocket.R;
import cn.evledex.cloudpocket.util.AccountPrefs;

public class LaunchActivity extends BaseActivity {
	
	/**
	 * 是否显示新功能导读
	 */
	private boolean showGuide;

	private Runnable routeTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		// Read once here; a change to the flag during the delay is not seen.
		showGuide = AccountPrefs.isFirstLaunch();

		final View startImage = findViewById(R.id.launch_login_img);
		startImage.postDelayed(routeTask = new Runnable() {
			
			@Override
			public void run() {
				startActivityAndFinish();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		// Leaving during the splash cancels the routing.
		findViewById(R.id.launch_login_img).removeCallbacks(routeTask);
		super.onDestroy();
	}

	private void startActivityAndFinish() {
		Intent intent = new Intent();
		intent.setClass(this, showGuide ? GuideActivity.class : LoginActivity.class);
		startActivity(intent);
		// Finished so Back from the next page does not return to the splash.
		finish();
	}
}
