/*
 * Takes the amount to move out of the current balance and hands it to the payment-password screen.
 * The amount is stored in AppGlobal.MONEY, and InputPayPassword2 is started with name "RollOut",
 * so that screen reads the amount from the static. This screen is not finished and stays under the
 * password screen.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

/**
 * 活期转出：extra "p" 为活期本金，输入转出金额后输入支付密码（InputPayPassword2 "RollOut"）
 */
public class RollOut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roll_out);
		// 从定期资产页进来时没有本金
		if (getIntent().hasExtra("p")) {
			((EditText) findViewById(R.id.et_money)).setHint("最多可转出" + getIntent().getStringExtra("p") + "元");
		}
		findViewById(R.id.mROback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.OkRollOut).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String money = ((EditText) findViewById(R.id.et_money)).getText().toString();
				// Only an empty field or a zero value is rejected here; for example, "0.00" parses
				// to 0 and shows the toast.
				if (money.equals("") || Double.parseDouble(money) == 0) {
					Toast.makeText(getApplicationContext(), "请输入转出金额", Toast.LENGTH_LONG).show();
				} else {
					// Set before the next screen starts, because InputPayPassword2 receives the
					// amount only through this static.
					AppGlobal.MONEY = money;
					Intent i = new Intent(RollOut.this, InputPayPassword2.class);
					i.putExtra("name", "RollOut");
					startActivity(i);
				}
			}
		});
	}
}
