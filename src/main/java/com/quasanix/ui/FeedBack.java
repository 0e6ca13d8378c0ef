/*
 * Sends a user's feedback text to the server. The submit click rejects empty input, stores the
 * text in the message field and calls AddMessage. AddMessage posts it with the stored cookie to
 * /messageIn/add.json, and the reply's message text picks the toast. The screen closes after any
 * reply that parses as JSON, and onDestroy stops the queue.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

public class FeedBack extends Activity {
	EditText et_message;
	RequestQueue queue = null;
	/**
	 * message holds the text from the latest submit click. getParams reads this field when Volley
	 * builds the form body, so it must be set before AddMessage runs.
	 */
	String cookie,message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		queue = Volley.newRequestQueue(this);
		SharedPreferences sp = getSharedPreferences("Cookie",Context.MODE_PRIVATE);
		cookie=sp.getString("rawCookies", "");
		findViewById(R.id.mFBback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//提交意见
		findViewById(R.id.mFeedBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at click time, so each submit sends the current field content.
				et_message=(EditText) findViewById(R.id.et_message);
				message=et_message.getText().toString();
				// Only a completely empty field is rejected; whitespace-only text is still sent.
				if(message.equals("")){
					Toast.makeText(getApplicationContext(), "请输入您宝贵的意见！", Toast.LENGTH_LONG).show();
				}else{
					AddMessage();
				}
			}
		});
	}

	// 用户其他意见反馈
	public void AddMessage() {
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/messageIn/add.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("用户反馈信息========"+ response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							String message = jsonObject.getString("message");
							// Success depends only on the reply's message ending with "反馈成功". Any
							// other message counts as failure, but the activity finishes in both
							// cases.
							if (message.endsWith("反馈成功")) {
								Toast.makeText(getApplicationContext(),"谢谢您的宝贵意见！", Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getApplicationContext(),"意见提交失败！", Toast.LENGTH_LONG).show();
							}
							finish();
						} catch (JSONException e) {
							// A reply that is not JSON or lacks "message" shows the failure toast
							// but leaves the screen open with the typed text.
							e.printStackTrace();
							Toast.makeText(getApplicationContext(),"意见提交失败！", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP errors also keep the screen and its text, so the user
						// can submit again.
						Toast.makeText(getApplicationContext(), "请求失败",Toast.LENGTH_LONG).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap();
				headers.put("Cookie", cookie);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("message", message);
				return map;
			}
		};
		queue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatcher threads when the screen is destroyed, so no further queued
		// requests are processed.
		queue.stop();
	}
}
