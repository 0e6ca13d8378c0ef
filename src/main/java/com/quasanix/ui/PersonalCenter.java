/*
 * Menu screen that routes to bank card management, login password change, or payment password
 * setup or change. The payment option first asks the server whether a payment password exists, and
 * the answer picks SetPayPassword or UpdatePassword. The other options start their screens
 * directly. The queue and cookie are created once in onCreate and reused by that check.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心：银行卡管理、修改登录密码、修改（或设置）支付密码
 */
public class PersonalCenter extends Activity implements OnClickListener {

	RequestQueue queue;
	String cookie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center);
		queue = Volley.newRequestQueue(this);
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		findViewById(R.id.mPCback).setOnClickListener(this);
		findViewById(R.id.layout_bankcardmanagenment).setOnClickListener(this);
		findViewById(R.id.layout_forgotpassword).setOnClickListener(this);
		findViewById(R.id.layout_forgotpassword2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One blank intent is built per click and given its target in the matching case.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.layout_bankcardmanagenment:
			// InputPayPassword 据此为新绑的卡充值0.01元验卡
			AppGlobal.AddBankCardStatic = "bankmanagenment";
			i.setClass(this, BankCardManagenment.class);
			startActivity(i);
			break;
		case R.id.layout_forgotpassword:
			i.setClass(this, UpdatePassword.class);
			// titleName marks this login-password path, apart from the "pay" value that
			// payPassIsNull sends.
			i.putExtra("titleName", "login");
			startActivity(i);
			break;
		case R.id.layout_forgotpassword2:
			payPassIsNull();
			break;
		// Only the back view reaches the default, because the other three registered views have
		// their own cases.
		default:
			finish();
			break;
		}
	}

	/** 没有支付密码时先设置，否则修改 */
	public void payPassIsNull() {
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/center/payPassIsNull.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// A reply without model or payPassNull throws JSONException, which is
							// printed, and no screen opens.
							JSONObject model = new JSONObject(response).getJSONObject("model");
							Intent i = new Intent();
							// true means no payment password exists, so the user sets one instead
							// of changing it.
							if (model.getBoolean("payPassNull")) {
								i.setClass(PersonalCenter.this, SetPayPassword.class);
								// Mark "center" identifies this caller, where ManDoBalance uses
								// "balance".
								i.putExtra("mark", "center");
							} else {
								i.setClass(PersonalCenter.this, UpdatePassword.class);
								i.putExtra("titleName", "pay");
							}
							startActivity(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
		};
		queue.add(request);
	}
}
