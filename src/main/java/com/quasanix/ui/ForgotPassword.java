/*
 * Resets the payment password in two steps on one activity. The first layout collects and checks a
 * new six-digit password, then step2 swaps in a second layout for the SMS code. Both network calls
 * go through post, which sends the stored mobile, the chosen password and the typed code with the
 * session cookie. post branches on the path to interpret the reply.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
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
 * 忘记支付密码（extra titleName "password"）：两次输入新支付密码，再凭短信验证码重置
 */
public class ForgotPassword extends Activity {

	RequestQueue queue;
	/**
	 * password is set by the first step and read later by post, so it must be filled before step2
	 * runs.
	 */
	String cookie, mobile, password;
	EditText et_captcha;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		queue = Volley.newRequestQueue(this);
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		// Mobile saved at login; the request sends this stored number, not one the user types.
		mobile = getSharedPreferences("Cookie", MODE_PRIVATE).getString("mobile", "");
		((TextView) findViewById(R.id.title)).setText("找回支付密码");
		findViewById(R.id.forgotpassword_Back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.BtnNext).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				password = ((EditText) findViewById(R.id.new_password)).getText().toString();
				String password2 = ((EditText) findViewById(R.id.new_password2)).getText().toString();
				// Requires exactly six digits and a matching repeat: "123456" twice passes, while
				// "12345", or "123456" followed by "123457", shows the toast.
				if (!password.matches("\\d{6}") || !password.equals(password2)) {
					Toast.makeText(getApplicationContext(), "请两次输入相同的6位数字支付密码", Toast.LENGTH_LONG).show();
				} else {
					step2();
				}
			}
		});
	}

	/** 第二步：短信验证码 */
	void step2() {
		// Replacing the content view drops the first layout's views, and the back button now lives
		// in the new layout.
		setContentView(R.layout.forgot_password2);
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		findViewById(R.id.forgot_password2_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.send_code_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				post("/user/sendCode.json");
			}
		});
		findViewById(R.id.mBtnUpdatePassword).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the code is checked here; the password was validated in the first step.
				if (et_captcha.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_LONG).show();
				} else {
					post("/center/payPassReset.json");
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
							// Any parseable reply to the send-code call counts as sent; its
							// success flag is not inspected.
							if (path.equals("/user/sendCode.json")) {
								Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_LONG).show();
							} else if (json.getBoolean("success")) {
								Toast.makeText(getApplicationContext(), "支付密码重置成功", Toast.LENGTH_LONG).show();
								finish();
							} else {
								Toast.makeText(getApplicationContext(), json.getString("message"), Toast.LENGTH_LONG).show();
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
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobile);
				params.put("password", password);
				// et_captcha is set in step2, and post is only called from listeners that step2
				// registers, so it is not null here; for the send-code call it may still be empty.
				params.put("code", et_captcha.getText().toString());
				return params;
			}
		};
		queue.add(request);
	}
}
