package com.sydabex.anywhere.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.sydabex.common.util.ANWDebug;

/**
 * The wait dialogs of the anywhere screens, one per dialog id (6 dial-in numbers, 12 meeting
 * rights, 14 reconnection, 6548 mail creation...). Any thread may ask; the dialogs are handled on
 * the main thread.
 */
public class ANWProgressDialog {

	private static final String TAG = "ANWProgressDialog";
	public static final ANWProgressDialog getInstance = new ANWProgressDialog();

	private final SparseArray<ProgressDialog> mDialogs = new SparseArray<>();
	private final Handler mMain = new Handler(Looper.getMainLooper());

	private ANWProgressDialog() {}

	/** A cancelable wait wheel with the message; a dialog of the same id is replaced. */
	public void showProgressDialog(final Context context, final String message, final int dialogId, final DialogInterface.OnCancelListener onCancel) {
		mMain.post(new Runnable() {
			public void run() {
				ProgressDialog dialog = create(context, dialogId);
				if (dialog != null) {
					dialog.setMessage(message);
					dialog.setCancelable(true);
					dialog.setOnCancelListener(onCancel);
					show(dialog, dialogId);
				}
			}
		});
	}

	/** A wait wheel with a title, a message and one button, which only the button closes. */
	public void showProgressDialog(final Context context, final int messageId, final int titleId, final int dialogId,
								   final int buttonId, final DialogInterface.OnClickListener onClick) {
		mMain.post(new Runnable() {
			public void run() {
				ProgressDialog dialog = create(context, dialogId);
				if (dialog != null) {
					dialog.setTitle(titleId);
					dialog.setMessage(context.getString(messageId));
					dialog.setCancelable(false);
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(buttonId), onClick);
					show(dialog, dialogId);
				}
			}
		});
	}

	public void hideProgressDialog(final int dialogId) {
		mMain.post(new Runnable() {
			public void run() {
				dismiss(dialogId);
			}
		});
	}

	/** Shows the string as the message of the dialogs on screen. */
	public void updateProgressDialogWithID(final int messageId) {
		mMain.post(new Runnable() {
			public void run() {
				for (int i = 0; i < mDialogs.size(); i++) {
					ProgressDialog dialog = mDialogs.valueAt(i);
					dialog.setMessage(dialog.getContext().getString(messageId));
				}
			}
		});
	}

	private ProgressDialog create(Context context, int dialogId) {
		dismiss(dialogId);
		try {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setIndeterminate(true);
			return dialog;
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to create the progress dialog", e);
			return null;
		}
	}

	private void show(ProgressDialog dialog, int dialogId) {
		try {
			dialog.show();
			mDialogs.put(dialogId, dialog);
		} catch (Exception e) {
			ANWDebug.log(TAG, "Failed to show the progress dialog", e);
		}
	}

	private void dismiss(int dialogId) {
		ProgressDialog dialog = mDialogs.get(dialogId);
		mDialogs.remove(dialogId);
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ANWDebug.log(TAG, e);
			}
		}
	}
}
