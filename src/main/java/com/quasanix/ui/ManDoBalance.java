/*
 * Shows the balance passed in by the caller. For recharge or withdrawal it first asks the server
 * whether a payment password exists. With none, the user goes to SetPayPassword marked "balance";
 * otherwise the user goes to RechargeOrWithdrawal with the chosen action name. The balance string
 * is forwarded unchanged either way.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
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
 * 账户余额：extra "balance"（已格式化）；充值、提现前没有支付密码的先去设置
 */
public class ManDoBalance extends Activity implements OnClickListener {

	String balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mando_balance);
		balance = getIntent().getStringExtra("balance");
		((TextView) findViewById(R.id.mTextbalance)).setText(balance);
		findViewById(R.id.mMBBack).setOnClickListener(this);
		findViewById(R.id.recharge).setOnClickListener(this);
		findViewById(R.id.withdrawal).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen without any request.
		if (v.getId() == R.id.mMBBack) {
			finish();
			return;
		}
		// RechargeOrWithdrawal 以 "withdrawal" 表示充值，其他名字表示提现
		final String name = v.getId() == R.id.recharge ? "withdrawal" : "draw";
		// The cookie is reread on each tap, so a login made since onCreate is picked up.
		final String cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/center/payPassIsNull.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							Intent i = new Intent();
							// Balance is attached before the target is known, because both
							// destinations receive it.
							i.putExtra("balance", balance);
							// Reads model.payPassNull; true means no payment password is set yet.
							if (new JSONObject(response).getJSONObject("model").getBoolean("payPassNull")) {
								i.setClass(ManDoBalance.this, SetPayPassword.class);
								// Mark "balance" identifies this caller; PersonalCenter sends
								// "center" instead.
								i.putExtra("mark", "balance");
							} else {
								i.setClass(ManDoBalance.this, RechargeOrWithdrawal.class);
								i.putExtra("name", name);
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
		// Each tap builds a new queue and sends its own check.
		Volley.newRequestQueue(this).add(request);
	}
}
