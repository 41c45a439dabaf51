/*
 * Shows a dialog with the text stored in the fragment arguments under KEY_MESSAGE and one positive
 * button that only closes it. setMessage, or setArguments with that key, must run before the
 * fragment is shown, or getArguments() has nothing to read.
 */
package cn.evledex.cloudpocket.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * 显示一条消息，只有一个关闭按钮
 */
public class MessageDialogFragment extends DialogFragment {

	private static final String KEY_MESSAGE = "message";

	public void setMessage(String message) {
		Bundle args = new Bundle();
		args.putString(KEY_MESSAGE, message);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(KEY_MESSAGE))
				.setPositiveButton("确定", null)
				.create();
	}
}
