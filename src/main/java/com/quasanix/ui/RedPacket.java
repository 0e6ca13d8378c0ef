/*
 * Lets the user pick a reward to apply. onCreate fetches the session user's usable rewards in one
 * large page and always keeps cash rewards. Interest-rate coupons are kept only when the intent's
 * "addedRate" flag is true, and the kept rewards are shown through RedPacketAdapter. Tapping a row
 * writes the reward id, a display label and a cash amount into AppGlobal statics and finishes, so
 * the calling screen reads the choice from those statics rather than from a result intent. The
 * shared list field ties the filter, the adapter and the click handler together by position.
 */
package com.quasanix.ui;

import android.app.Activity;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.entity.RewardModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择红包：可使用的现金红包，首单加息时（extra "addedRate"）还有加息券
 */
public class RedPacket extends Activity {

	/**
	 * Filled once by the response in server order after filtering, so a click's position indexes
	 * the same reward its row shows.
	 */
	List<RewardModel> list = new ArrayList<RewardModel>();
	String cookie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.red_packet);
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		findViewById(R.id.redpacket_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Read before the request is sent and captured by the response listener's filter.
		final boolean addedRate = getIntent().getBooleanExtra("addedRate", false);
		final ListView redpacketList = (ListView) findViewById(R.id.redpacketList);
		// For a CASH reward with par value "50" the label becomes the type text plus " ¥50" and
		// rewardMoney 50; for any other type, such as an INTEREST coupon of "1.5", the label ends
		// " +1.5%" and rewardMoney is 0.
		redpacketList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RewardModel r = list.get(position);
				AppGlobal.rewardId = r.getRewardId();
				if (r.getType().getValue().equals("CASH")) {
					AppGlobal.reward = r.getType().getText() + " ¥" + r.getParValue();
					// The int cast truncates toward zero, so a par value of "12.80" gives 12.
					AppGlobal.rewardMoney = (int) Double.parseDouble(r.getParValue());
				} else {
					AppGlobal.reward = r.getType().getText() + " +" + r.getParValue() + "%";
					AppGlobal.rewardMoney = 0;
				}
				finish();
			}
		});
		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/joinActivity/findMyReward.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// getString returns the items array as JSON text, and Gson maps it
							// into RewardModel objects using the TypeToken's generic list type.
							List<RewardModel> usable = new Gson().fromJson(
									new JSONObject(response).getString("items"),
									new TypeToken<List<RewardModel>>() {}.getType());
							for (RewardModel r : usable) {
								String type = r.getType().getValue();
								// && binds tighter than ||, so this reads as CASH, or addedRate
								// and INTEREST; every other reward type is dropped.
								if (type.equals("CASH") || addedRate && type.equals("INTEREST")) {
									list.add(r);
								}
							}
							// The adapter is set only after filtering finishes, so rows and clicks
							// never see a half-filled list.
							redpacketList.setAdapter(new RedPacketAdapter());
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
				Map<String, String> map = new HashMap<String, String>();
				// Page 1 with a page size of 10000 asks for all usable rewards in one response,
				// since this screen has no paging.
				map.put("page", "1");
				map.put("pageSize", "10000");
				map.put("lookType", "usable");
				return map;
			}
		};
		queue.add(request);
	}

	/**
	 * Row labels match the ones the click handler stores: "¥" before the amount for cash, or "+"
	 * and "%" around it otherwise.
	 */
	class RedPacketAdapter extends BaseAdapter {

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
				convertView = getLayoutInflater().inflate(R.layout.red_packet_item, null);
			}
			RewardModel r = list.get(position);
			boolean cash = r.getType().getValue().equals("CASH");
			((TextView) convertView.findViewById(R.id.name)).setText(r.getType().getText());
			((TextView) convertView.findViewById(R.id.parValue)).setText(
					cash ? "¥" + r.getParValue() : "+" + r.getParValue() + "%");
			((TextView) convertView.findViewById(R.id.overTime)).setText("有效时间至" + r.getOverTime());
			((TextView) convertView.findViewById(R.id.password)).setText(r.getName());
			return convertView;
		}
	}
}
