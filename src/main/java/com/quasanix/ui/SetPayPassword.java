/*
 * Collects the first entry of a six-digit payment password in a GridPasswordView. The listener
 * keeps the confirm button enabled only while exactly six characters are entered, and the confirm
 * click opens SetPayPassword2.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.amberwhitesky.pwd.GridPasswordView;
import com.quasanix.R;

/**
 * @description:设置支付密码
 */

public class SetPayPassword extends Activity {

	/**
	 * The first step of setting the payment password. The entered value, the incoming "mark" and
	 * "balance" are forwarded to SetPayPassword2, which uses mark to choose the screen it returns to.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pay_password);
		
		paypassword = (GridPasswordView)findViewById(R.id.paypassword);
		confirmBtn = (Button)findViewById(R.id.confirmBtn);
		
		// The button's starting enabled state comes from the layout until the first onChanged
		// call.
		paypassword.setOnPasswordChangedListener(passlistener);
		confirmBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SetPayPassword.this, SetPayPassword2.class);
				// Sends the value last stored by onMaxLength, or an empty string if the grid has
				// never been filled.
				i.putExtra("password", password);
				i.putExtra("mark", SetPayPassword.this.getIntent().getStringExtra("mark"));
				i.putExtra("balance", SetPayPassword.this.getIntent().getStringExtra("balance"));
				startActivity(i);
			}		
		});
		
		findViewById(R.id.mSPPback).setOnClickListener(new OnClickListener() {// 返回键
			public void onClick(View v) {
				finish();
			}

		});
	}
	Button confirmBtn;
	GridPasswordView paypassword;
	String password = "";
	/**
	 * Field initializers run when the activity is constructed, before onCreate, so this listener
	 * already exists when onCreate attaches it even though it is declared below.
	 */
	GridPasswordView.OnPasswordChangedListener passlistener = new GridPasswordView.OnPasswordChangedListener() {

		@Override
		public void onMaxLength(String psw) {// 输入完毕后监听
			// Only called when the grid is full. If a digit is later deleted, password keeps the
			// old value, but onChanged then disables the button.
			password = psw;
		}

		@Override
		public void onChanged(String psw) {// 输入中监听

			// For example, five characters disable the button and grey it, and six enable it with
			// the normal background.
			if (psw.length() != 6) {
				confirmBtn.setEnabled(false);
				confirmBtn.setBackgroundResource(R.drawable.round_button_gray);
			} else {
				confirmBtn.setEnabled(true);
				confirmBtn.setBackgroundResource(R.drawable.round_button);
			}
		}
	};
}
