/*
 * Shared base for the app's activities. It creates the SafeHandler that subclasses post to and
 * receive in handleMessage, and it supplies empty onClick and handleMessage defaults for them to
 * override. It also offers toast helpers and a double-press exit, and calls b_2.b on every resume
 * and b_2.a on every pause.
 */
package cn.evledex.cloudpocket.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import b.a.b.b_2;

import cn.evledex.cloudpocket.util.Logger;
import cn.evledex.cloudpocket.util.SafeHandler;

/**
 * 基础Activity
 * 
 */
public class BaseActivity extends Activity implements View.OnClickListener, SafeHandler.MessageListener {

	/**
	 * Built in onCreate, so subclasses may use it only after calling super.onCreate.
	 */
	protected SafeHandler handler;
	
	/** 记录上一次点击返回键的时间，用于控制再次按返回键退出程序*/
	private long lastBackPressTime;
	
    @Override
    public void onClick(View view) {

    }

    public void showMess(int content) {
        showMess(getString(content));
    }
    
    public void showMess(String message) {
    	Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 退出程序
     */
    protected void exitApp() {
    	Logger.debug("BaseActivity", "WebViewActivity appExit");
    	// lastBackPressTime starts at 0, so the first press only shows the toast; a second press
    	// within 2000 ms, e.g. at 11500 after one at 10000, finishes the activity.
    	if (System.currentTimeMillis() - lastBackPressTime > 2000) {
    		Toast.makeText(
				BaseActivity.this,
				"再按一次返回键退出程序", 
				Toast.LENGTH_SHORT
			).show();
    		lastBackPressTime = System.currentTimeMillis();
    	} else {
    		BaseActivity.this.finish();
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new SafeHandler(this, this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        b_2.b(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        b_2.a(this);
    }

	@Override
	public void handleMessage(Message msg) {
		
	}

}
