/*
 * Spinning progress dialog with fixed text. Back presses and outside taps cannot close it, so the
 * caller must dismiss it.
 */
package cn.evledex.cloudpocket.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 请求进行中显示的模态加载框
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setIndeterminate(true);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
}
