/*
 * Shows a product's description screen. onCreate builds a Volley queue and image loader, puts an
 * inflated header above the picture ListView and calls description(). description() POSTs the
 * intent's "id" and "type" with the saved session cookie. The response fills the title and header
 * text, hides optional header rows through show(), and appends each picture entry to the shared
 * pictures list that PictureAdapter reads. The adapter is bound while the list is still empty, so
 * rows appear only when notifyDataSetChanged runs after the pictures are added.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
 * 项目说明：extra "id" 为产品，"type" 为 "1" 项目详情、"2" 资金保障
 */
public class ProjectDescription extends Activity {

	RequestQueue queue;
	ImageLoader imageLoader;
	View head;
	ListView imgList;
	/**
	 * Bound in onCreate before any data arrives; it reads the pictures field directly rather than
	 * holding its own copy.
	 */
	PictureAdapter adapter = new PictureAdapter();
	/**
	 * Each entry holds "picture", a path appended to AppGlobal.IMG_URL, and "name", the caption;
	 * entries are only ever appended, never cleared.
	 */
	List<Map<String, String>> pictures = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_description);
		queue = Volley.newRequestQueue(this);
		// Bitmaps go through the process-wide LruImageCache, so images already loaded by other
		// screens using that cache come back without a new download.
		imageLoader = new ImageLoader(queue, LruImageCache.instance());
		findViewById(R.id.Pdback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		imgList = (ListView) findViewById(R.id.imgList);
		// Added before setAdapter, which ListView required on platform versions before KitKat; the
		// header holds the number, the description and the optional rows that show() fills or
		// hides.
		head = getLayoutInflater().inflate(R.layout.pro_des_head, null);
		imgList.addHeaderView(head);
		imgList.setAdapter(adapter);
		description();
	}

	public void description() {
		// An empty string when no session has been saved, in which case the Cookie header is sent
		// empty.
		final String cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/product/description.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("项目说明=====" + response);
						try {
							// Any missing required key (data, title, no, description, pictures)
							// throws JSONException, which is only logged, so the screen stays as
							// far as it got.
							JSONObject data = new JSONObject(response).getJSONObject("data");
							((TextView) findViewById(R.id.titleName)).setText(data.getString("title"));
							((TextView) head.findViewById(R.id.number_title)).setText(data.getString("no"));
							((TextView) head.findViewById(R.id.miao_su)).setText(data.getString("description"));
							// 资金保障没有资金用途、还款来源、借款人
							show(data, "used", R.id.usedLayout, R.id.used);
							show(data, "source", R.id.sourceLayout, R.id.source);
							show(data, "borrowing", R.id.borrowingLayout, R.id.borrowing);
							// Each picture object needs both "picture" and "name"; a missing one
							// throws at that item, keeping the entries already appended but
							// skipping the notify call below.
							JSONArray items = data.getJSONArray("pictures");
							for (int j = 0; j < items.length(); j++) {
								JSONObject item = items.getJSONObject(j);
								Map<String, String> map = new HashMap<String, String>();
								map.put("picture", item.getString("picture"));
								map.put("name", item.getString("name"));
								pictures.add(map);
							}
							adapter.notifyDataSetChanged();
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
				// Volley calls getParams when it builds the body, so the extras are read at send
				// time.
				params.put("id", getIntent().getStringExtra("id"));
				params.put("type", getIntent().getStringExtra("type"));
				return params;
			}
		};
		queue.add(request);
	}

	/**
	 * Sets the header TextView when data contains the key, otherwise hides the whole row; for
	 * example, a fund-protection response without "used" makes usedLayout GONE.
	 */
	void show(JSONObject data, String key, int layout, int text) throws JSONException {
		if (data.has(key)) {
			((TextView) head.findViewById(text)).setText(data.getString(key));
		} else {
			head.findViewById(layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Positions count from the first picture because ListView offsets its header row itself.
	 */
	class PictureAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and both its image URL and caption are overwritten below,
			// so nothing from its old position stays visible.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.img_item, null);
			}
			((NetworkImageView) convertView.findViewById(R.id.imgpicture)).setImageUrl(
					AppGlobal.IMG_URL + pictures.get(position).get("picture"), imageLoader);
			((TextView) convertView.findViewById(R.id.imgState)).setText(pictures.get(position).get("name"));
			return convertView;
		}
	}
}
