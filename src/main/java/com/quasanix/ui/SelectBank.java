/*
 * Lists the banks the server supports and starts card binding for the chosen one. onCreate POSTs
 * for the bank list, stores each bank's name, code and verify method in the list field, and shows
 * them through BankAdapter. A tap copies that bank's fields into AppGlobal statics and calls post
 * to ask whether the user already has a bound card. It then opens BankInfo1 if a card is bound, or
 * BankInfo if not. Both requests share the cookie header from cookieHeader and the single
 * errorListener toast.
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择银行：选中后没有绑过卡先填姓名和身份证（BankInfo），否则直接填卡号（BankInfo1）
 */
public class SelectBank extends Activity {

	/**
	 * NAMES and ICONS are parallel arrays of 17 entries each: a name's index in NAMES picks the
	 * drawable at the same index in ICONS, so their order and length must change together.
	 */
	static final List<String> NAMES = Arrays.asList("北京银行", "储蓄银行", "光大银行", "工商银行",
			"建设银行", "农业银行", "平安银行", "兴业银行", "中国银行", "招商银行", "广发银行", "华夏银行",
			"交通银行", "民生银行", "浦发银行", "上海银行", "中信银行");
	static final int[] ICONS = { R.drawable.icon_bjyh, R.drawable.icon_cxyh, R.drawable.icon_gdyh,
			R.drawable.icon_gsyh, R.drawable.icon_jsyh, R.drawable.icon_nyyh, R.drawable.icon_payh,
			R.drawable.icon_xyyh, R.drawable.icon_zgyh, R.drawable.icon_zsyh, R.drawable.icon_gfyh,
			R.drawable.icon_hxyh, R.drawable.icon_jtyh, R.drawable.icon_msyh, R.drawable.icon_pfyh,
			R.drawable.icon_shyh, R.drawable.icon_zxyh };

	RequestQueue queue;
	String cookie;
	/**
	 * Filled in server order by the bank-list response; click positions and adapter rows index
	 * into it the same way.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_bank);
		queue = Volley.newRequestQueue(this);
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		findViewById(R.id.mSBback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final ListView banklist = (ListView) findViewById(R.id.banklist);
		banklist.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The statics are set before the exists request so that the BankInfo screen opened
				// by post can read the chosen bank.
				AppGlobal.BANK = list.get(position).get("bankName");
				AppGlobal.CODE = list.get(position).get("bankCode");
				AppGlobal.verifyMethod = list.get(position).get("verifyMethod");
				post("/bank/exists.json");
			}
		});
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/bank/banks.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONArray items = new JSONObject(response).getJSONArray("items");
							for (int i = 0; i < items.length(); i++) {
								JSONObject item = items.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("bankName", item.getString("bankName"));
								map.put("bankCode", item.getString("bankCode"));
								map.put("verifyMethod", item.getString("verifyMethod"));
								list.add(map);
							}
							banklist.setAdapter(new BankAdapter());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return cookieHeader();
			}
		};
		queue.add(request);
	}

	/**
	 * Field initializers run at construction, before onCreate, so this listener already exists
	 * when onCreate builds the first request.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Reads the cookie field at send time; onCreate sets it before any request is queued.
	 */
	Map<String, String> cookieHeader() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", cookie);
		return headers;
	}

	/** 是否已绑定过银行卡 */
	void post(String path) {
		// The response is read as the boolean "data" field whatever path is passed; true opens
		// BankInfo1, false opens BankInfo.
		StringRequest request = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + path,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							boolean bound = new JSONObject(response).getBoolean("data");
							startActivity(new Intent(SelectBank.this, bound ? BankInfo1.class : BankInfo.class));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return cookieHeader();
			}
		};
		queue.add(request);
	}

	class BankAdapter extends BaseAdapter {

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
			// A recycled row has both its name and its icon overwritten below, so no previous bank
			// shows through.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.bank_item, null);
			}
			String name = list.get(position).get("bankName");
			((TextView) convertView.findViewById(R.id.bankName)).setText(name);
			// indexOf needs an exact full-name match; a bank name outside the 17 listed gives -1
			// and falls back to the generic card icon.
			int icon = NAMES.indexOf(name);
			convertView.findViewById(R.id.bankImg).setBackgroundResource(icon < 0 ? R.drawable.bank_card_icon : ICONS[icon]);
			return convertView;
		}
	}
}
