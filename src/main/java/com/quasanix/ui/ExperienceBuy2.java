/*
 * Payment step of the trial purchase: the back button closes the screen, and the pay button opens
 * InputPayPassword2 carrying the extra "name" set to "ExperienceBuy2".
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.quasanix.R;

// 体验标支付
public class ExperienceBuy2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_buy2);
		// 返回
		findViewById(R.id.mEBback2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 立即支付
		findViewById(R.id.Okpay).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent =new Intent(ExperienceBuy2.this,InputPayPassword2.class);
				intent.putExtra("name", "ExperienceBuy2");
				startActivity(intent);
			}
		});
		
	}
}
