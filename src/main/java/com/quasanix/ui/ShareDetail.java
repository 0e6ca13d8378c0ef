/*
 * Displays the promotion detail layout, with a back button that finishes the activity and returns
 * to the previous screen.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.quasanix.R;

/**
 * @description:推广详情
 */
public class ShareDetail extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_detail);
		
		findViewById(R.id.mSDback).setOnClickListener(new OnClickListener() {// 返回键
			public void onClick(View v) {
				finish();
			}

		});
	}
}
