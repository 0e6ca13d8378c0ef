/*
 * Shows the trial purchase confirmation. It displays the expected earning from the "mMatures"
 * extra and opens the service agreement on request. It toggles a check image with the num flag and
 * opens ExperienceBuy2 from the next-step button only while that flag is false.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quasanix.R;

// 体验标购买
public class ExperienceBuy extends Activity {
  ImageButton check;
  TextView matures;
  /**
   * Starts false. Each tap on checkLyout2 flips it, and the next-step handler reads it.
   */
  boolean num=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experience_buy);
		matures = (TextView) findViewById(R.id.matures);
		check = (ImageButton) findViewById(R.id.check);
		
		 String mMatures=getIntent().getStringExtra("mMatures");
		 String s="预计到期收益"+mMatures+"元";
		  SpannableStringBuilder style=new SpannableStringBuilder(s);
		    // "预计到期收益" is 6 characters, so the span from 6 to length − 1 colors just the amount
		    // and leaves the closing "元" plain.
		    style.setSpan(new ForegroundColorSpan(
					getResources().getColor(R.color.tabtextcolor_check)), 6, s.length()-1,
				    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    matures.setText(style);
		    
		// 返回
		findViewById(R.id.mEBback).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 服务协议
		findViewById(R.id.checkLyout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ExperienceBuy.this,ServiceAgreement.class);
				startActivity(intent);
			}
		});
		
		// 点击勾勾
		findViewById(R.id.checkLyout2).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap swaps both flag and drawable: false becomes readcheck and true,
						// and true becomes readchecked and false.
						if(num==false){
							  check.setBackgroundResource(R.drawable.readcheck);
							  num=true;
						}else{
							check.setBackgroundResource(R.drawable.readchecked);
							   num=false;
						}
					}
				});
		
		// 下一步
		findViewById(R.id.next_step).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With num false, ExperienceBuy2 opens; after an odd number of taps the agreement
				// toast appears instead.
				if(num==false){
					Intent intent =new Intent(ExperienceBuy.this, ExperienceBuy2.class);
					startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(), "请选择我已阅读并同意示例金融服务协议", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
