package com.sydabex.webex.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.sydabex.common.util.ANWDebug;

/**
 * The wait wheels of the VoIP panel, one per dialog id.
 */
public class WBXProgressDialog {

	private static final String TAG = "WBXProgressDialog";
	public static final WBXProgressDialog getInstance = new WBXProgressDialog();

	private final SparseArray<ProgressDialog> mDialogs = new SparseArray<>();

	private WBXProgressDialog() {}

	/** Shows a cancelable wait wheel with the message; a dialog of the same id is replaced. */
	public synchronized void showProgressDialog(Context context, String message, int dialogId, DialogInterface.OnCancelListener onCancel) {
		hideProgressDialog(dialogId);
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(onCancel);
			dialog.show();
			mDialogs.put(dialogId, dialog);
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to show the progress dialog", e);
		}
	}

	public synchronized void hideProgressDialog(int dialogId) {
		ProgressDialog dialog = mDialogs.get(dialogId);
		mDialogs.remove(dialogId);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
