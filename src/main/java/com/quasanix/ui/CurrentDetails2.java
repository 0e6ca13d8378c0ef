/*
 * Shows a product description and risk guarantee received as intent extras. Its two rows open
 * ProjectDescription with the product id from the static AppGlobal.ID, which
 * CurrentDetails.current sets. The id is read at tap time.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

public class CurrentDetails2 extends Activity {
	
	TextView mDescription,mSecurity;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_details2);
		mDescription = (TextView)findViewById(R.id.mDescription);

		mSecurity = (TextView)findViewById(R.id.mSecurity);
		
		String description = getIntent().getStringExtra("description");
		String security = getIntent().getStringExtra("security");
		// A missing extra is null, and string concatenation then shows "null " instead of failing.
		mDescription.setText(description + " ");
		mSecurity.setText(security + " ");
		
		// 返回
		findViewById(R.id.mCDback2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		// 风控
		findViewById(R.id.mFundsSafeguard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CurrentDetails2.this,ProjectDescription.class);
				intent.putExtra("id", AppGlobal.ID);
				// Type "2" is the value CurrentAssets also sends for its funds-safeguard row; the
				// project-details row below uses "1".
				intent.putExtra("type", "2");
				startActivity(intent);
			}
		});
     // 项目描述
		findViewById(R.id.mProjectpDetails).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CurrentDetails2.this,ProjectDescription.class);
				intent.putExtra("id", AppGlobal.ID);
				intent.putExtra("type", "1");
				startActivity(intent);
			}
		});
	}
}
