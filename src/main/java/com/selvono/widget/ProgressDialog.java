/*
 * A spinning loading dialog linked to one AsyncTask. Its state is static, and createDialog
 * overwrites it, so only the latest dialog, its task and its back-press flag are kept.
 * onWindowFocusChanged and setMessage act on that latest dialog, even when called on another
 * instance.
 */
package com.selvono.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import cn.jomoo.imobile.R;

import com.selvono.utils.AsyncTask;

public class ProgressDialog extends Dialog {
    private static AsyncTask mTask;
	private static boolean backPressBlocked = false;
	private static ProgressDialog progressDialog = null;

	@Override
	public void onBackPressed() {

		// When back presses are blocked, back does nothing: the dialog stays and the task keeps
		// running. Otherwise the task is cancelled with interruption allowed, and then the dialog
		// closes.
		if (!backPressBlocked) {

			if (mTask != null) {
				mTask.cancel(true);
			}
			super.onBackPressed();
		}
	}

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static ProgressDialog createDialog(Context context, AsyncTask task,
			boolean blocked) {
	    mTask = task;
		progressDialog = new ProgressDialog(context, R.style.popProgressDialog);
		progressDialog.setContentView(R.layout.kim_dlg_progress);
		progressDialog.setCanceledOnTouchOutside(false);// 点击旁边不消失
        backPressBlocked = blocked;
		progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		return progressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (progressDialog != null) {
			LinearInterpolator lin = new LinearInterpolator();
			// Turns 10000 degrees in 20000 ms, which is half a degree per millisecond. A repeat
			// count of -1 makes it repeat without end.
			Animation am = new RotateAnimation(0, 10000f, Animation.RESTART,
					0.5f, Animation.RESTART, 0.5f);
			am.setDuration(20000);
			am.setRepeatCount(-1);
			am.setInterpolator(lin);
			progressDialog.findViewById(R.id.loadingImageView).startAnimation(
					am);
		}
	}

	public ProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);

		tvMsg.setText(strMessage);

		return progressDialog;
	}

    /**
     * Later back presses cancel this task instead of the one given to createDialog.
     */
    public void replaceTask(AsyncTask newTask) {
        mTask = newTask;
    }

}
