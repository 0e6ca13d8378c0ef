/*
 * Fetches the user's invitation code and promotional text from the server and shows them. The
 * share button passes the displayed text to the system chooser, tapping the text opens
 * ShareDetail, and the back view closes the screen.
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
 * 邀请好友：显示用户的邀请码和推广文字，分享通过系统的分享面板发出
 */
public class ActivityShare extends Activity implements OnClickListener {

	TextView mTextCode, mSharedescribe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		mTextCode = (TextView) findViewById(R.id.mTextCode);
		mSharedescribe = (TextView) findViewById(R.id.mSharedescribe);
		findViewById(R.id.mASBack).setOnClickListener(this);
		findViewById(R.id.mBtnShare).setOnClickListener(this);
		mSharedescribe.setOnClickListener(this);
		// Session cookie saved by LoginActivity; empty if there is none.
		final String cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/user/share.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Both fields must exist under data, otherwise parsing throws and the
							// views keep their layout text.
							JSONObject data = new JSONObject(response).getJSONObject("data");
							mTextCode.setText(data.getString("code"));
							mSharedescribe.setText(data.getString("describe"));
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
		// A fresh request queue is created for this single request.
		Volley.newRequestQueue(this).add(request);
	}

	@Override
	public void onClick(View v) {
		// One listener serves all three clickable views, dispatched on view id.
		switch (v.getId()) {
		case R.id.mBtnShare:
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			// Sends whatever the text view currently shows, so before the response arrives that is
			// the layout's initial text.
			send.putExtra(Intent.EXTRA_TEXT, mSharedescribe.getText().toString());
			startActivity(Intent.createChooser(send, "分享给好友"));
			break;
		case R.id.mSharedescribe:
			startActivity(new Intent(this, ShareDetail.class));
			break;
		// Only the back view reaches here, since it is the one remaining view registered with this
		// listener.
		default:
			finish();
			break;
		}
	}
}
