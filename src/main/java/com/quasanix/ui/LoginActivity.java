/*
 * Signs the user in with mobile and password. On success it saves the session cookie and mobile to
 * the Cookie preferences that the other screens read, then returns to MainActivity. The cookie is
 * captured in parseNetworkResponse, which Volley runs before delivering to the response listener,
 * so rawCookies is already set when onResponse saves it.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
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
 * 登录：手机号和登录密码，成功后保存会话Cookie和手机号
 */
public class LoginActivity extends Activity {

	EditText et_mobile, et_password;
	RequestQueue queue;
	/**
	 * Starts empty and keeps its last value when a response has no Set-Cookie header.
	 */
	String rawCookies = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		queue = Volley.newRequestQueue(this);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_password = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.login_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.mBtnLogin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_mobile.getText().toString().equals("")
						|| et_password.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "手机号或密码不能为空！",
							Toast.LENGTH_LONG).show();
				} else {
					login();
				}
			}
		});
	}

	public void login() {
		// Read once, so the saved mobile and the sent parameter match even if the field is edited
		// while the request is in flight.
		final String mobile = et_mobile.getText().toString();
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/user/login.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
							// A missing success or message key throws JSONException, which is only
							// printed.
							if (json.getBoolean("success")) {
								SharedPreferences.Editor editor = getSharedPreferences(
										"Cookie", MODE_PRIVATE).edit();
								editor.putString("rawCookies", rawCookies);
								editor.putString("mobile", mobile);
								// commit writes synchronously, so the values are stored before the
								// next screen starts.
								editor.commit();
								Intent i = new Intent(LoginActivity.this,
										MainActivity.class);
								// CLEAR_TOP removes the screens above an existing MainActivity,
								// and finish also closes this one.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							} else {
								Toast.makeText(getApplicationContext(),
										json.getString("message"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobile);
				// The password is read when the request body is built and is not kept in a field.
				params.put("password", et_password.getText().toString());
				return params;
			}

			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				// 会话Cookie只取名=值部分，之后的请求原样放入Cookie请求头
				String setCookie = response.headers.get("Set-Cookie");
				if (setCookie != null) {
					// Example: "SESSION=abc123; Path=/; HttpOnly" becomes "SESSION=abc123".
					rawCookies = setCookie.split(";")[0];
				}
				return super.parseNetworkResponse(response);
			}
		};
		queue.add(request);
	}
}
