/*
 * Displays the service agreement layout, with a back button that finishes the activity and returns
 * to the previous screen.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.quasanix.R;

/**
 * @description:服务协议
 */
public class ServiceAgreement extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_agreement);
		
		
		findViewById(R.id.mSAback).setOnClickListener(new OnClickListener() {// 返回键
			public void onClick(View v) {
				finish();
			}

		});
	}
}
