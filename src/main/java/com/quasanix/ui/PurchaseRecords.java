/*
 * Lists who bought a product and when. onCreate POSTs the intent's "id" to the purchase-records
 * endpoint and turns the response's "items" array into maps of "mobile" and "time", shown through
 * a SimpleAdapter. Unlike the neighbouring screens' requests, this request sends no cookie header.
 * A failed request shows a toast, while a JSON error is only logged and leaves the list without an
 * adapter.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
 * 已购记录：extra "id" 的产品被谁在何时购买
 */
public class PurchaseRecords extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_records);
		findViewById(R.id.Prback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A new queue is created for this screen's single request and is not kept in a field.
		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/product/purchaseRecords.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("已购记录=====" + response);
						try {
							// Every item needs both keys; the first missing one throws before
							// setAdapter runs, so the list stays blank.
							JSONArray items = new JSONObject(response).getJSONArray("items");
							// The whole list is built before one adapter is created, so an empty
							// items array simply shows an empty list.
							List<Map<String, String>> list = new ArrayList<Map<String, String>>();
							for (int i = 0; i < items.length(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								map.put("mobile", items.getJSONObject(i).getString("mobile"));
								map.put("time", items.getJSONObject(i).getString("time"));
								list.add(map);
							}
							((ListView) findViewById(R.id.mPrlist)).setAdapter(new SimpleAdapter(
									PurchaseRecords.this, list, R.layout.purchase_records_item,
									new String[] { "mobile", "time" }, new int[] { R.id.mobile, R.id.time }));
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
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// The product id comes from the launching intent and is read when Volley builds
				// the body.
				params.put("id", getIntent().getStringExtra("id"));
				return params;
			}
		};
		queue.add(request);
	}
}
