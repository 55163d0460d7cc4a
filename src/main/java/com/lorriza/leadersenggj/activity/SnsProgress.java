/*
 * A ProgressDialog that back presses and outside touches can't close, so it stays up until stop
 * dismisses it.
 */
package com.lorriza.leadersenggj.activity;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog shown while a request runs.
 */
public class SnsProgress extends ProgressDialog {
	public SnsProgress(Context context) {
		super(context);
		setCancelable(false);
	}

	public void start() {
		show();
	}

	public void stop() {
		dismiss();
	}
}
