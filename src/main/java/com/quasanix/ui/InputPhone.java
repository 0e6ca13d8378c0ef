/*
 * Collects the bank-reserved phone number and SMS code, then submits them, with card details held
 * in AppGlobal statics, to one of three bank endpoints chosen by the IsOne extra. Every request
 * goes through post, which attaches the session cookie and the same parameter set whether it sends
 * a code or binds a card. A successful bind reply goes to bound, which stores any returned card id
 * and routes to the next payment-password screen.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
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
 * 短信验证的银行卡：输入银行预留手机号和短信验证码，再发出调用者本要发出的请求。
 * extra "IsOne"："one" 绑定第一张卡，"more" 绑定其他卡，"addVerify"、"recharge" 添加验卡记录；
 * 没有（从支付密码页来）验卡后回到支付。
 */
public class InputPhone extends Activity {

	RequestQueue queue;
	/**
	 * isOne may be null when the screen starts without the extra; comparisons put the literal
	 * first so that null is handled.
	 */
	String cookie, isOne;
	EditText et_mobile, et_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_phone);
		queue = Volley.newRequestQueue(this);
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		isOne = getIntent().getStringExtra("IsOne");
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_code = (EditText) findViewById(R.id.et_code);
		findViewById(R.id.mIPback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.get_code).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_mobile.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入银行预留手机号", Toast.LENGTH_LONG).show();
				} else {
					post("/user/sendCode.json");
				}
			}
		});
		findViewById(R.id.inputPhoneNext).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are checked again because the code button only checked the phone
				// number. "one" goes to addFirst and "more" to add; anything else, including null,
				// "addVerify" and "recharge", goes to addVerify.
				if (et_mobile.getText().toString().equals("") || et_code.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "手机号或验证码不能为空", Toast.LENGTH_LONG).show();
				} else if ("one".equals(isOne)) {
					post("/bank/addFirst.json");
				} else if ("more".equals(isOne)) {
					post("/bank/add.json");
				} else {
					post("/bank/addVerify.json");
				}
			}
		});
	}

	void post(final String path) {
		StringRequest request = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + path,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							// Send-code replies only produce a toast; the success flag is read
							// only for the bind calls.
							if (path.equals("/user/sendCode.json")) {
								Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_LONG).show();
							} else if (!json.getBoolean("success")) {
								Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
							} else {
								bound(json.getJSONObject("data"));
							}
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

			@Override
			protected Map<String, String> getParams() {
				// Card details are read from AppGlobal when the request is built, and the same map
				// is sent even for the send-code call.
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", et_mobile.getText().toString());
				params.put("mobileCode", et_code.getText().toString());
				params.put("bankCode", AppGlobal.CODE);
				params.put("accountName", AppGlobal.NAME);
				params.put("idcard", AppGlobal.IDCARD);
				params.put("account", AppGlobal.Account);
				params.put("cardId", AppGlobal.CARDID);
				return params;
			}
		};
		queue.add(request);
	}

	/** 与调用者的 PAYMENT_VERIFY 分支一样处理结果 */
	void bound(JSONObject data) throws JSONException {
		String status = data.getString("status");
		// A FAILED status returns to MainActivity, clearing the screens above it if it is already
		// in the stack.
		if (status.equals("FAILED")) {
			Toast.makeText(getApplicationContext(), "认证失败，请检查信息输入是否有误，正在跳转到主界面...", Toast.LENGTH_LONG).show();
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}
		// A returned cardId replaces the global one, so later payment steps use the newly bound
		// card.
		if (data.has("cardId")) {
			AppGlobal.CARDID = data.getString("cardId");
		}
		Intent i = new Intent();
		boolean binding = "one".equals(isOne) || "more".equals(isOne);
		// && binds tighter than ||, so recharge always goes here and binding goes here only when
		// AppGlobal.ROrW is non-empty; for example, isOne "more" with ROrW "draw" leads to
		// InputPayPassword3 with name "draw".
		if ("recharge".equals(isOne) || binding && !AppGlobal.ROrW.equals("")) {
			// 充值（代码中名为 "withdrawal"）或从充值提现开始的绑卡
			i.setClass(this, InputPayPassword3.class);
			i.putExtra("name", "recharge".equals(isOne) ? "withdrawal" : AppGlobal.ROrW);
		} else {
			i.setClass(this, InputPayPassword.class);
			// Only "more" yields "wuka"; "one", "addVerify" and null all yield "youka".
			i.putExtra("record", "more".equals(isOne) ? "wuka" : "youka");
			if (isOne == null) {
				// 验卡后回到原来的支付密码页
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		startActivity(i);
	}
}
