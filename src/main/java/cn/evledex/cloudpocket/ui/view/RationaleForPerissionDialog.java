/*
 * Reuses the parent's AlertDialog, which is what makes the cast in onStart valid, and points its
 * positive button at confirmListener.
 */
package cn.evledex.cloudpocket.ui.view;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import cn.evledex.cloudpocket.ui.fragment.MessageDialogFragment;

/**
 * 说明为什么需要某项权限，确认后由调用方重新申请
 */
public class RationaleForPerissionDialog extends MessageDialogFragment {

	/**
	 * Null until setOnConfirmClickListener is called, and read only in onStart.
	 */
	private View.OnClickListener confirmListener;

	/**
	 * 显示 bundle 中 "message" 的说明。对话框在 FragmentManager 执行事务后才创建，
	 * 所以返回后设置的确认监听会先保存，等按钮出现时再挂上。
	 */
	public static RationaleForPerissionDialog showDialog(FragmentManager manager, String tag, Bundle bundle) {
		RationaleForPerissionDialog dialog = new RationaleForPerissionDialog();
		dialog.setArguments(bundle);
		dialog.show(manager, tag);
		return dialog;
	}

	public void setOnConfirmClickListener(View.OnClickListener listener) {
		confirmListener = listener;
	}

	@Override
	public void onStart() {
		// Giving the button its own click listener replaces the dialog's built-in close-on-click,
		// so closing after a confirm is left to confirmListener.
		super.onStart();
		// 按钮在 show 之后才存在
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(confirmListener);
	}
}
