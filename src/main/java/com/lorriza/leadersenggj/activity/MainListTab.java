/*
 * Shows the student and division names from the starting Intent as two lines in a TextView built
 * in code.
 */
package com.lorriza.leadersenggj.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The student's landing screen: the student and division that the login opened it with.
 */
public class MainListTab extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		// A missing extra prints as the word null, because Java string concatenation turns null
		// into "null".
		tv.setText(getIntent().getStringExtra("StudentName") + "\n"
				+ getIntent().getStringExtra("DivisionName"));
		setContentView(tv);
	}
}
