/*
 * Collects the user's name and ID-card number for card binding. Both fields must be non-empty,
 * after which the values are stored in static `AppGlobal` fields and `BankInfo2` is opened.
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
 * 绑定银行卡
 */
public class BankInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_info);
		init();
		
	}

	EditText etName;
	EditText etIdCard;
	
	private void init() {
		
		etName = (EditText) findViewById(R.id.etName);
		etIdCard = (EditText) findViewById(R.id.etIdCard);
		
		//结束
		findViewById(R.id.mBIback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BankInfo.this.finish();
			}
		});
		
		findViewById(R.id.BankInfoNext).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The check compares the raw text with an empty string and does not trim it, so
				// input made only of spaces passes.
				if (etName.getText().toString().equals("") || etIdCard.getText().toString().equals(""))
				{
					Toast.makeText(getApplicationContext(), "姓名或身份证不能为空！", Toast.LENGTH_LONG).show();
				}else {
					// The values travel to the next screen through shared static fields rather
					// than Intent extras.
					AppGlobal.NAME = etName.getText().toString();
					AppGlobal.IDCARD = etIdCard.getText().toString();
					//跳转
					Intent i = new Intent(BankInfo.this,BankInfo2.class);
					startActivity(i);
				}
			}
		});
	}
}
