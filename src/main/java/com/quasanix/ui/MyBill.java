/*
 * Shows the user's transaction history as a paged list loaded by POST with a saved cookie and
 * drawn by an inner adapter. Each onResume resets pageNo to 1 and calls purchase(). The first page
 * replaces list and installs a new MyAdapter. Later pages, requested when scrolling stops on the
 * last row, are appended and the adapter is notified. pageNo, list and adapter are activity fields
 * shared by the callbacks, scroll listener and adapter, so list must be filled before any row is
 * drawn or clicked.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.quasanix.entity.BillModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBill extends Activity {
	RequestQueue queue = null;
	/**
	 * Sent as the Cookie header of every bill request; read once in init.
	 */
	String cookie;
	ListView mybillList;
	Gson gson = new Gson();
	MyAdapter adapter;
	/**
	 * All rows loaded since the last first page. Page 1 replaces it and later pages extend it; the
	 * adapter and the click listener index into it by position.
	 */
	List<BillModel> list;
	/**
	 * Holds only the latest non-first page, which is then copied into list.
	 */
	List<BillModel> mList;
	/**
	 * One-based page number that the next purchase() request asks for.
	 */
	int pageNo = 1;
	/**
	 * Index of the bottom visible row, kept current by onScroll for the idle check.
	 */
	int lastVisibileItem;
	/**
	 * Made visible when the first page comes back with no items.
	 */
	TextView t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bill);
		init();
	}

	private void init() {

		this.queue = Volley.newRequestQueue(this);// 初始化请求队列
		this.cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies",
				"");// 获取保存的cookie

		mybillList = (ListView) findViewById(R.id.mybillList);
		t = (TextView) findViewById(R.id.t);

		mybillList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				Intent i = new Intent(MyBill.this, MyBillDetails.class);
				// Adapter positions equal list indexes, so the clicked row's bill number is read
				// straight from list.
				i.putExtra("no", list.get(position).getNo());
				i.putExtra("flag", "activity");
				MyBill.this.startActivity(i);

			}
		});
		findViewById(R.id.mMBback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyBill.this.finish();

			}
		});

		// 滚动到底部时加载下一页
		mybillList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, with firstVisibleItem 5 and visibleItemCount 6, rows 5 to 10 are on
				// screen, so this is 10.
				lastVisibileItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads only when scrolling stops with the last row on screen.
				if (scrollState == SCROLL_STATE_IDLE
						&& (lastVisibileItem + 1) == mybillList.getCount()) {
					// For example, with 20 rows loaded and row 19 the last one visible, 19 + 1
					// equals 20, so the next page is requested.
					purchase();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// back from a bill's details the list starts again from its first page
		pageNo = 1;
		purchase();
	}

	/**
	 * Queues one page request. Volley reads pageNo through getParams when it builds the body, and
	 * delivers the response on the main thread.
	 */
	public void purchase() {

		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/transaction/purchase.json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						System.out.println("purchase===" + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							// If "items" is missing, getString throws and the catch below skips
							// the pageNo increment.
							String json = jsonObject.getString("items");

							if (pageNo == 1) {
								list = gson.fromJson(json,
										new TypeToken<List<BillModel>>() {
										}.getType());

								// On an empty first page no adapter is set; the list keeps
								// whatever adapter it had.
								if (list.size() == 0) {
									t.setVisibility(View.VISIBLE);

								} else {
									adapter = new MyAdapter();
									mybillList.setAdapter(adapter);
								}
							} else {
								mList = gson.fromJson(json,
										new TypeToken<List<BillModel>>() {
										}.getType());
								if (mList.size() == 0) {
									Toast.makeText(getApplicationContext(),
											"没有更多的数据了...", Toast.LENGTH_LONG)
											.show();
								} else {
									// Appending in place keeps the existing adapter valid, so a
									// notify is enough.
									list.addAll(mList);
									adapter.notifyDataSetChanged();
								}

							}
							// Advances after every parsed response, including an empty page, so
							// the next request asks for the following page. onResume resets it to
							// 1.
							pageNo++;

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// On any network or HTTP failure pageNo is not advanced, so the next
						// trigger asks for the same page again.
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_LONG).show();

					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("pageNo", pageNo + "");
				// Every page asks for a fixed 10 rows.
				map.put("pageSize", "10");
				return map;
			}
		};
		queue.add(request);
	}

	/**
	 * Reads the activity's list field directly, so its count follows each append once
	 * notifyDataSetChanged runs.
	 */
	class MyAdapter extends BaseAdapter {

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
			ViewHolder holder = null;
			// New rows are inflated once and their child views cached in a ViewHolder tag.
			// Recycled rows reuse the holder, so every field bound below must be set on each call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.my_bill_item, null);
				holder = new ViewHolder();
				holder.bill_img = (ImageView) convertView
						.findViewById(R.id.bill_img);
				holder.bill_name = (TextView) convertView
						.findViewById(R.id.bill_name);
				holder.bill_createTime = (TextView) convertView
						.findViewById(R.id.bill_createTime);
				holder.bill_num = (TextView) convertView
						.findViewById(R.id.bill_num);
				holder.bill_statc = (TextView) convertView
						.findViewById(R.id.bill_statc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BillModel b = list.get(position);
			// A failed-payment state gets a highlight color. Otherwise the name's colors are
			// copied, so a recycled row does not keep the highlight.
			if (b.getState().getText().equals("支付失败")) {
				holder.bill_statc.setTextColor(getResources().getColor(
						R.color.textcolor_bule));

			} else {
				holder.bill_statc.setTextColor(holder.bill_name.getTextColors());
			}
			holder.bill_statc.setText(b.getState().getText());
			// The type value picks the label, the sign and the icon. BUY and DRAW show a minus and
			// INCOME and REDEEM a plus. Other types set only the status and the date.
			String bType = b.getType().getValue();
			if (bType.equals("BUY")) {
				String pro = b.getProductType().getValue();

				holder.bill_name.setText(b.getName() + "-购买");
				// The money string is parsed to a double, scaled by setScale, formatted by
				// getMoneyType and given a sign prefix.
				holder.bill_num.setText("-"
						+ AppGlobal.getMoneyType(AppGlobal.setScale(Double
								.parseDouble(b.getMoney()))));
				// Only periodical and current set an icon. Other product types keep the product
				// name and show none.
				if (pro.equals("periodical")) {

					holder.bill_img.setBackgroundResource(R.drawable.icon_ding);
				} else if (pro.equals("current")) {
					holder.bill_name.setText("活期宝-购买");
					holder.bill_img.setBackgroundResource(R.drawable.icon_huo);
				} else {
					holder.bill_img.setBackgroundResource(0);
				}
			} else if (bType.equals("DRAW")) {
				holder.bill_name.setText("余额提现");
				holder.bill_num.setText("-"
						+ AppGlobal.getMoneyType(AppGlobal.setScale(Double
								.parseDouble(b.getMoney()))));
				holder.bill_img.setBackgroundResource(R.drawable.icon_ti);
			} else if (bType.equals("INCOME")) {
				holder.bill_name.setText("余额充值");
				holder.bill_num.setText("+"
						+ AppGlobal.getMoneyType(AppGlobal.setScale(Double
								.parseDouble(b.getMoney()))));
				holder.bill_img.setBackgroundResource(R.drawable.icon_chong);
			} else if (bType.equals("REDEEM")) {
				String proId = b.getProductId();
				holder.bill_num.setText("+"
						+ AppGlobal.getMoneyType(AppGlobal.setScale(Double
								.parseDouble(b.getMoney()))));
				// Product ids "-3" and "-4" always show as a current-product redemption, whatever
				// their product type.
				if (proId.equals("-3") || proId.equals("-4")) {
					holder.bill_name.setText("活期宝-赎回");
					holder.bill_img.setBackgroundResource(R.drawable.icon_huo);
				} else if (b.getProductType().getValue().equals("current")) {
					holder.bill_name.setText("活期宝-赎回");
					holder.bill_img.setBackgroundResource(R.drawable.icon_huo);
				} else {
					holder.bill_name.setText(b.getName() + "-赎回");
					holder.bill_img.setBackgroundResource(R.drawable.icon_ding);
				}

			}
			// The create date is shown exactly as the server sent it.
			holder.bill_createTime.setText(b.getCreateDate());
			return convertView;
		}

	}

	/**
	 * Caches the five child views of one row layout; it is stored as the row's tag.
	 */
	public static class ViewHolder {
		public ImageView bill_img;
		public TextView bill_statc;
		public TextView bill_name;
		public TextView bill_createTime;
		public TextView bill_num;
	}
}
