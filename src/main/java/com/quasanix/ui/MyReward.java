/*
 * Shows the signed-in user's rewards on two pages: usable rewards on page 0, and unusable ones
 * (overdue plus used) on page 1. On every resume it posts to the same findMyReward.json endpoint
 * three times with different lookType values, sending the cookie saved in the "Cookie"
 * preferences. Gson turns each response into RewardModel lists held in fields, and the two list
 * adapters read those fields directly. The overdue request chains the used request, so the second
 * page is filled only after both lists are merged. Tapping a tab label moves the pager and swaps
 * the tab colours, and tapping a trial reward passes its id and value to Experience through
 * AppGlobal.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.quasanix.view.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的奖励
 */
public class MyReward extends Activity implements View.OnClickListener {
	MyViewPager mMyRawardPager;
	List<View> views;
	View view1;
	ListView myrewardList,myrewardList2;
	MyAdapter adapter1;
	MyAdapter2 adapter2;
	RequestQueue queue = null;
	/**
	 * Usable rewards from the last findMyReward response. MyAdapter reads this field on every
	 * call, so it must be assigned before that adapter is attached.
	 */
	List<RewardModel> list;
	/**
	 * Overdue rewards, which findMyReward3 then extends in place with used ones. MyAdapter2 shows
	 * the merged list.
	 */
	List<RewardModel> usedlist = null;
	/**
	 * Used rewards from the last findMyReward3 response, kept only long enough to append them to
	 * usedlist.
	 */
	List<RewardModel> mList = null;
	TextView mTextUse, none, mTextUnuse, none2;
	Button snap_up;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_reward);
		init();
	}
	
	private void init() {
		queue = Volley.newRequestQueue(this);
		// Read once here, before any request is queued, because every request's getHeaders sends
		// it. If nothing is stored, an empty Cookie header is sent.
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString(
				"rawCookies", "");
		mMyRawardPager = (MyViewPager) findViewById(R.id.mMyRawardPager);
		mTextUse = (TextView) findViewById(R.id.mTextUse);
		mTextUnuse = (TextView) findViewById(R.id.mTextUnuse);
		findViewById(R.id.mMRback).setOnClickListener(this);
		mTextUse.setOnClickListener(this);
		mTextUnuse.setOnClickListener(this);

		views = new ArrayList<View>();
		// Both pages inflate the same my_reward_item layout, so the lookups below use the same ids
		// but are scoped to each page's own root view.
		view1 = getLayoutInflater().inflate(R.layout.my_reward_item, null);
		View view2 = getLayoutInflater().inflate(R.layout.my_reward_item, null);
		views.add(view1);
		views.add(view2);

		MyPagerAdapter adapter = new MyPagerAdapter();
		mMyRawardPager.setAdapter(adapter);

		myrewardList = (ListView) view1.findViewById(R.id.myrewardList); // 可使用的ListView
		myrewardList2 = (ListView) view2.findViewById(R.id.myrewardList); // 不可使用的ListView
		none = (TextView) view1.findViewById(R.id.none);
		// Shown only when the usable list comes back empty, and it opens ActivityCenter.
		snap_up = (Button)view1.findViewById(R.id.snap_up);
		none2 = (TextView) view2.findViewById(R.id.none);
		
		snap_up.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyReward.this, ActivityCenter.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from Experience or ActivityCenter refreshes both
		// pages. findMyReward2 starts the overdue-then-used chain, so findMyReward3 is not called
		// here.
		findMyReward();
		findMyReward2();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mMRback:
			finish();
			break;
		case R.id.mTextUse:
			// Page 0 holds the usable list and page 1 the unusable one, matching the order views
			// were added in init.
			mMyRawardPager.setCurrentItem(0);
			mTextUse.setTextColor(getResources().getColor(
					R.color.tabtextcolor_check));
			mTextUnuse.setTextColor(getResources().getColor(
					R.color.tabtextcolor_uncheck));
			break;
		case R.id.mTextUnuse:
			mMyRawardPager.setCurrentItem(1);
			mTextUnuse.setTextColor(getResources().getColor(
					R.color.tabtextcolor_check));
			mTextUse.setTextColor(getResources().getColor(
					R.color.tabtextcolor_uncheck));
			break;

		default:
			break;
		}
	}
	Gson gson = new Gson();
	int lastVisibileItem;
	/**
	 * rewardId and money are filled only by a trial-reward tap, just before they are copied into
	 * AppGlobal.
	 */
	String rewardId, money, cookie;
	
	/** 获取可使用奖励 */
	public void findMyReward() {
		// A form POST whose body comes from getParams below. page 1 with pageSize 10000 asks for
		// every reward in a single page, so no paging is done.
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/joinActivity/findMyReward.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("我的奖励===" + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							// If "items" is missing, getString throws JSONException. It is caught
							// and printed, and list and both widgets keep their previous state.
							String items = jsonObject.getString("items");
							list = gson.fromJson(items,
									new TypeToken<List<RewardModel>>() {}
											.getType());
							if (list.size() == 0) {
								none.setVisibility(View.VISIBLE);
								snap_up.setVisibility(View.VISIBLE);
								// With no usable rewards, the empty label and the snap_up button
								// appear and the old rows are removed by detaching the adapter.
								myrewardList.setAdapter(null);
							} else {
								none.setVisibility(View.GONE);
								snap_up.setVisibility(View.GONE);
								// A new adapter is attached after each load instead of notifying
								// the old one, so the rows always reflect the list just assigned.
								adapter1 = new MyAdapter();
								myrewardList.setAdapter(adapter1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failure only shows a toast. There is no retry, and the page keeps
						// whatever it showed before.
						Toast.makeText(MyReward.this, "请求失败", Toast.LENGTH_LONG)
								.show();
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
				map.put("page", "1");
				map.put("pageSize", "10000");
				map.put("lookType", "usable");
				return map;
			}
		};
		queue.add(request);
	}

	/**
	 * 不可使用的奖励 逾期的
	 */
	public void findMyReward2() {
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/joinActivity/findMyReward.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("不可使用我的奖励===" + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							String items = jsonObject.getString("items");
							// Assigns a fresh list on each load. This is why appending used
							// rewards in findMyReward3 does not pile up duplicates across resumes.
							usedlist = gson.fromJson(items,
									new TypeToken<List<RewardModel>>() {}
											.getType());
							// The used request is sent only after the overdue response parses.
							// usedlist is therefore non-null when findMyReward3 appends to it, and
							// if this request fails the second page is not refreshed.
							findMyReward3();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(MyReward.this, "请求失败", Toast.LENGTH_LONG)
								.show();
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
				map.put("page", "1");
				map.put("pageSize", "10000");
				map.put("lookType", "overdue");
				return map;
			}
		};
		queue.add(request);
	}

	/** 不可使用的奖励 已使用的 */
	public void findMyReward3() {
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/joinActivity/findMyReward.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("不可使用我的奖励===" + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							String items = jsonObject.getString("items");
							mList = gson.fromJson(items,
									new TypeToken<List<RewardModel>>() {}
											.getType());
							// Merges into the overdue list, overdue rows first. For example, 2
							// overdue and 3 used rewards give 5 rows in MyAdapter2.
							usedlist.addAll(mList);
							if (usedlist.size() == 0) {
								none2.setVisibility(View.VISIBLE);
								myrewardList2.setAdapter(null);
							} else {
								none2.setVisibility(View.GONE);
								adapter2 = new MyAdapter2();
								myrewardList2.setAdapter(adapter2);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(MyReward.this, "请求失败", Toast.LENGTH_LONG)
								.show();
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
				map.put("page", "1");
				map.put("pageSize", "10000");
				map.put("lookType", "used");
				return map;
			}
		};
		queue.add(request);
	}

	/**
	 * 可使用的奖励
	 */
	class MyAdapter extends BaseAdapter {
		/**
		 * Count and items come straight from the list field, so the adapter needs no copy of its
		 * own.
		 */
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
			// convertView is ignored, and every row inflates a new layout chosen by reward type.
			// The holders are therefore only local shortcuts to the inflated views.
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;
			ViewHolder3 holder3 = null;
			View view = null;

			String type = list.get(position).getType().getValue(); // 奖励类型
			String name = list.get(position).getName();
			RewardModel r = list.get(position);
			// Layout choice: an EXCHANGE reward with this exact name gets movie_tickets, any other
			// EXCHANGE gets physical_vouchers, and every other type value gets red_packet_item.
			if (type.equals("EXCHANGE") && name.equals("格瓦拉电影票")) {
				holder1 = new ViewHolder1();
				view = getLayoutInflater().inflate(R.layout.movie_tickets, null);
				holder1.number = (TextView) view.findViewById(R.id.number);
				holder1.overTime = (TextView) view.findViewById(R.id.overTime);
				holder1.number.setText(r.getNumber()); // 券码
				holder1.overTime.setText("有效时间至" + r.getOverTime());

			} else if (type.equals("EXCHANGE") && !name.equals("格瓦拉电影票")) {
				holder2 = new ViewHolder2();
				view = getLayoutInflater().inflate(R.layout.physical_vouchers,
						null);
				holder2.parValue = (TextView) view.findViewById(R.id.parValue);
				holder2.overTime = (TextView) view.findViewById(R.id.overTime);
				holder2.number = (TextView) view.findViewById(R.id.number);
				holder2.parValue.setText(r.getName()); // 奖励名称
				holder2.number.setText(r.getNumber()); // 券码
				holder2.overTime.setText("有效时间至" + r.getOverTime());

			} else {
				holder3 = new ViewHolder3();
				view = getLayoutInflater().inflate(R.layout.red_packet_item,
						null);
				holder3.name = (TextView) view.findViewById(R.id.name);
				holder3.overTime = (TextView) view.findViewById(R.id.overTime);
				holder3.password = (TextView) view.findViewById(R.id.password);
				holder3.parValue = (TextView) view.findViewById(R.id.parValue);
				holder3.Rel_layout = (RelativeLayout) view
						.findViewById(R.id.Rel_layout);
				holder3.parValue.setText("¥" + r.getParValue()); // 奖励金额
				holder3.overTime.setText("有效时间至" + r.getOverTime()); // 过期时间
				holder3.name.setText(r.getType().getText()); // 奖励类型名称
				// A reward without a password shows a fixed explanatory text in place of a
				// redemption code.
				if (r.getPassword() == null) {
					holder3.password
							.setText("在购买理财产品支付金额时，可直接抵现金使用.可直接抵现金使用可直接抵现金使用");
				} else {
					holder3.password.setText(r.getPassword()); // 兑换码
				}

				// CASH and INTEREST share one background and TRIAL uses another. Any other type
				// keeps the layout's default background.
				if (type.equals("CASH")) { // 现金
					holder3.Rel_layout.setBackgroundResource(R.drawable.red_package_3);
				} else if (type.equals("TRIAL")) { // 体验金
					holder3.Rel_layout.setBackgroundResource(R.drawable.red_package_2);
					// Only TRIAL rows respond to taps, and the click opens Experience for that
					// row's reward.
					holder3.Rel_layout
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The tapped row's own reward is handed to Experience through
									// AppGlobal statics, not through Intent extras.
									rewardId = r.getRewardId();
									money = r.getParValue();
									AppGlobal.MONEY = money;
									AppGlobal.rewardId = rewardId;
									Toast.makeText(
											getApplicationContext(),
											AppGlobal.MONEY + "=" + rewardId,
											Toast.LENGTH_LONG).show();
									Intent i = new Intent(MyReward.this,
											Experience.class);
									startActivity(i);
								}
							});
				} else if (type.equals("INTEREST")) { // 利息
					holder3.Rel_layout.setBackgroundResource(R.drawable.red_package_3);
					// Replaces the "¥" amount set earlier. For example, a par value of 1.5 shows
					// "+1.5%" instead of "¥1.5".
					holder3.parValue.setText("+" + r.getParValue() + "%");
				}
			}
			return view;
		}
	}

	/**
	 * 第二个ListView
	 */
	class MyAdapter2 extends BaseAdapter {
		@Override
		public int getCount() {
			return usedlist.size();
		}

		@Override
		public Object getItem(int position) {
			return usedlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;
			ViewHolder3 holder3 = null;
			View view = null;

			String type = usedlist.get(position).getType().getValue();
			String name = usedlist.get(position).getName();
			RewardModel r = usedlist.get(position);
			if (type.equals("EXCHANGE") && name.equals("格瓦拉电影票")) {
				holder1 = new ViewHolder1();
				view = getLayoutInflater().inflate(R.layout.movie_tickets, null);
				holder1.number = (TextView) view.findViewById(R.id.number);
				holder1.overTime = (TextView) view.findViewById(R.id.overTime);
				holder1.number.setText(r.getNumber()); // 券码
				holder1.number.setTextColor(getResources().getColor(R.color.mainColor));
				holder1.overTime.setText("有效时间: " + r.getOverTime());

			} else if (type.equals("EXCHANGE") && !name.equals("格瓦拉电影票")) {
				holder2 = new ViewHolder2();
				view = getLayoutInflater().inflate(R.layout.physical_vouchers,
						null);
				holder2.parValue = (TextView) view.findViewById(R.id.parValue);
				holder2.overTime = (TextView) view.findViewById(R.id.overTime);
				holder2.number = (TextView) view.findViewById(R.id.number);
				holder2.Rel_layout = (RelativeLayout) view.findViewById(R.id.Rel_layout);
				holder2.number_title = (TextView) view.findViewById(R.id.number_title);
				holder2.miao_su = (TextView) view.findViewById(R.id.miao_su);
				
				holder2.parValue.setTextColor(getResources().getColor(R.color.mainColor));
				holder2.parValue.setText(r.getName()); // 奖励名称
				holder2.number.setTextColor(getResources().getColor(R.color.mainColor));
				holder2.number.setText(r.getNumber()); // 券码
				holder2.overTime.setText("有效时间: " + r.getOverTime());
				holder2.Rel_layout.setBackgroundResource(R.drawable.red_package_4);
				holder2.number_title.setTextColor(getResources().getColor(R.color.mainColor));
				holder2.miao_su.setTextColor(getResources().getColor(R.color.mainColor));

			} else {
				holder3 = new ViewHolder3();
				view = getLayoutInflater().inflate(R.layout.red_packet_item,
						null);
				holder3.name = (TextView) view.findViewById(R.id.name);
				holder3.overTime = (TextView) view.findViewById(R.id.overTime);
				holder3.password = (TextView) view.findViewById(R.id.password);
				holder3.parValue = (TextView) view.findViewById(R.id.parValue);
				holder3.Rel_layout = (RelativeLayout) view
						.findViewById(R.id.Rel_layout);
				holder3.Rel_layout.setBackgroundResource(R.drawable.red_package_4);
				holder3.parValue.setText("¥" + r.getParValue());
				holder3.parValue.setTextColor(getResources().getColor(R.color.mainColor));
				holder3.overTime.setText("有效时间: " + r.getOverTime());
				holder3.name.setText(r.getType().getText());
				holder3.name.setTextColor(getResources().getColor(R.color.mainColor));
				if (r.getPassword() == null) {
					holder3.password
							.setText("在购买理财产品支付金额时，可直接抵现金使用.可直接抵现金使用可直接抵现金使用");
				} else {
					holder3.password.setText(r.getPassword());
				}
				holder3.password.setTextColor(getResources().getColor(R.color.mainColor));
			}
			return view;
		}
	}
	
	/**
	 * View references for the movie_tickets layout.
	 */
	public static class ViewHolder1{
		public TextView number;
		public TextView overTime;
	}
	/**
	 * View references for the physical_vouchers layout. The last three are set only by MyAdapter2.
	 */
	public static class ViewHolder2 {
		public TextView number;
		public TextView overTime;
		public TextView parValue;
		public RelativeLayout Rel_layout;
		public TextView number_title;
		public TextView miao_su;
	}
	/**
	 * View references for the red_packet_item layout.
	 */
	public static class ViewHolder3{
		public TextView parValue;
		public TextView overTime;
		public TextView name;
		public TextView password; // 兑换码
		public RelativeLayout Rel_layout;
	}

	/**
	 * Serves the two prebuilt pages from views. Each page's View is also its key object, which is
	 * why isViewFromObject compares by identity.
	 */
	class MyPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * Detaches the prebuilt page without discarding it, so its lists and adapters survive
		 * being paged back in.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		/**
		 * Attaches the prebuilt page for this position and returns that same View as its key.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}
	}
}
