/*
 * Shows the repayment schedule of a fixed-term asset. onCreate POSTs the intent's "id" with the
 * saved session cookie and reads each item's pay date, principal and repayment. The two amounts
 * are formatted through AppGlobal.setScale and bound with a SimpleAdapter. When the schedule is
 * empty, a notice view is made visible instead. Request errors show a toast; a JSON error is
 * logged and leaves the screen with neither rows nor notice.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回款计划：extra "id" 的定期资产每期的回款日、本金和回款金额
 */
public class ReceivablePlan extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receivable_plan);
		findViewById(R.id.mRPback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Read once in onCreate and captured by getHeaders below; it is empty when no session is
		// stored.
		final String cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/assets/receivablePlan.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONArray items = new JSONObject(response).getJSONArray("items");
							List<Map<String, String>> list = new ArrayList<Map<String, String>>();
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("payDate", item.getString("payDate"));
								// setScale turns each double into the text shown in the row, so
								// the map holds display strings rather than numbers.
								map.put("principal", AppGlobal.setScale(item.getDouble("principal")));
								map.put("repayment", AppGlobal.setScale(item.getDouble("repayment")));
								list.add(map);
							}
							// The notice is only ever set visible here; whether it starts hidden
							// depends on the layout.
							if (list.isEmpty()) {
								findViewById(R.id.mTextYoN).setVisibility(View.VISIBLE);
							}
							((ListView) findViewById(R.id.receivable_plan_list)).setAdapter(new SimpleAdapter(
									ReceivablePlan.this, list, R.layout.receivable_plan_item,
									new String[] { "payDate", "principal", "repayment" },
									new int[] { R.id.mpayDate, R.id.mprincipal, R.id.mrepayment }));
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
				params.put("id", getIntent().getStringExtra("id"));
				return params;
			}
		};
		// A fresh queue is created just for this request and is not kept in a field.
		Volley.newRequestQueue(this).add(request);
	}
}
