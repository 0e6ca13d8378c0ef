/*
 * Lists promotional activities fetched once from the server in onCreate and opens a tapped item's
 * link in ActivityUrl. The JSON response is flattened into maps in the shared list field, and then
 * an adapter reading that list is attached. Images load through a Volley ImageLoader backed by a
 * shared LRU cache. The session cookie stored at login is sent as a request header.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.uitls.LruImageCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动中心：活动列表，点击打开活动页面
 */
public class ActivityCenter extends Activity {

	/**
	 * Filled by the response handler; the adapter and the click listener both index into it by
	 * position.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_center);
		findViewById(R.id.mACback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final ListView listView = (ListView) findViewById(R.id.activty_center_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(ActivityCenter.this, ActivityUrl.class);
				// Positions map one-to-one to list entries because the adapter shows the list in
				// order.
				i.putExtra("url", list.get(position).get("link"));
				startActivity(i);
			}
		});
		// One queue serves both the JSON request and the image loads that getView triggers.
		RequestQueue queue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(queue, LruImageCache.instance());
		// Empty string when no login has stored a cookie, and then the header carries an empty
		// value.
		final String cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/activity/finds.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Expects an object with an items array; a missing key or field throws
							// JSONException, which leaves the list without an adapter even if some
							// items were already added.
							JSONArray items = new JSONObject(response).getJSONArray("items");
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("picture", item.getString("picture"));
								map.put("link", item.getString("link"));
								// Title and state are joined with a space into the single caption
								// shown under the image.
								map.put("state", item.getString("title") + " " + item.getString("state"));
								list.add(map);
							}
							// The adapter is set only after every item has been parsed.
							listView.setAdapter(new ActivityAdapter());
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

	class ActivityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.img_item, null);
			}
			((NetworkImageView) convertView.findViewById(R.id.imgpicture)).setImageUrl(
					AppGlobal.IMG_URL + list.get(position).get("picture"), imageLoader);
			((TextView) convertView.findViewById(R.id.imgState)).setText(list.get(position).get("state"));
			return convertView;
		}
	}
}
