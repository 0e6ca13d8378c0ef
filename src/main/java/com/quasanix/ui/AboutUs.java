/*
 * Shows a static layout whose only wired control is a back button that closes the screen.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.quasanix.R;

/**
 * @description:关于我们
 */
public class AboutUs extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);

		// Finishing returns to whichever screen started this one.
		findViewById(R.id.mAboutback).setOnClickListener(new OnClickListener() {// 返回键
			public void onClick(View v) {
				finish();
			}

		});
	}
}
