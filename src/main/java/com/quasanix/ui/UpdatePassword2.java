/*
 * Finishes a password change with an SMS code. The get-code and confirm buttons both go through
 * post, which sends the same parameters with the session cookie to the chosen path. Those
 * parameters are the stored mobile, the old and new passwords from the intent, and the typed code.
 * For the code request any valid reply shows a "sent" toast. For a change request, a true
 * "success" returns to PersonalCenter with the screens above it cleared; otherwise the server's
 * message is shown. The "titleName" extra decides between the login-password and pay-password
 * endpoints.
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
 * 修改密码第二步：向用户手机发送验证码，凭验证码修改登录密码（titleName "login"）或支付密码
 */
public class UpdatePassword2 extends Activity {

	RequestQueue queue;
	String cookie, mobile;
	EditText et_captcha2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password2);
		queue = Volley.newRequestQueue(this);
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		// Taken from the same preferences file as the cookie; empty when never saved.
		mobile = getSharedPreferences("Cookie", MODE_PRIVATE).getString("mobile", "");
		et_captcha2 = (EditText) findViewById(R.id.et_captcha2);
		findViewById(R.id.update_Back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.get_code).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				post("/user/sendCode.json");
			}
		});
		findViewById(R.id.mBtnUpdatePassword2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_captcha2.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_LONG).show();
				} else if (getIntent().getStringExtra("titleName").equals("login")) {
					post("/user/updatePassword.json");
				} else {
					post("/center/updatePayPass.json");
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
							// The code request is recognised by its path, and its reply is not
							// checked for success, so the toast appears whenever the server
							// returns valid JSON.
							if (path.equals("/user/sendCode.json")) {
								Toast.makeText(getApplicationContext(), "验证码已发送", Toast.LENGTH_LONG).show();
							} else if (json.getBoolean("success")) {
								Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_LONG).show();
								Intent i = new Intent(UpdatePassword2.this, PersonalCenter.class);
								// With CLEAR_TOP, if PersonalCenter is already in the task, every
								// screen above it, this one included, is closed.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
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
				// Evaluated when the body is built, so the code field's text at send time is sent;
				// for the code request that field may still be empty.
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobile);
				params.put("oldPassword", getIntent().getStringExtra("oldpassword"));
				params.put("newPassword", getIntent().getStringExtra("newpassword"));
				params.put("code", et_captcha2.getText().toString());
				return params;
			}
		};
		queue.add(request);
	}
}
