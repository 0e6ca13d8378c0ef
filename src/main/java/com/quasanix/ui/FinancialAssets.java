/*
 * Shows a user's current and fixed-term assets on a two-page pager and fills them from four JSON
 * endpoints on one Volley queue, each request sending the saved cookie as its Cookie header. init
 * builds both pages, wires clicks to onClick, and starts currentIncome, periodicalAsset and
 * products together. products pages fixed-term items in the raising state into pList and, once
 * they run out, hands over to productsSuccess, which appends success-state items to the same list,
 * so raising items come first. MyAdapter renders pList directly; the first products response
 * creates pList, the Gson and the adapter that later pages and productsSuccess reuse.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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
import com.quasanix.entity.CurrentAssetsModel;
import com.quasanix.view.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FinancialAssets extends Activity implements View.OnClickListener{
	MyViewPager mFinancialAssetsPager;
	/**
	 * The two inflated pages in pager order: index 0 is the current-assets page, index 1 the
	 * fixed-term page.
	 */
	List<View> views;
	TextView mTexthqzc,mTextdqzc,mTextbuy,mTextrollout,mTexty,mTextt,mTextp,mTextdata, mTextYON;
	LinearLayout mFAback,mProjectpDetails,mFundsSafeguard;
	ListView dingqiassetslist;
	RequestQueue queue = null;
	/**
	 * id is the last product's id taken from the currentIncome response and forwarded to
	 * ProjectDescription; it stays null until that response is parsed.
	 */
	String cookie,id;
	MyAdapter adapter;
	Gson gson;
	/**
	 * pageNo is the next raising-state page and pageNo2 the next success-state page; both start at
	 * 1 and go up by one after each parsed response.
	 */
	int pageNo = 1,pageNo2 = 1;
	Handler mHandler;
	/**
	 * Written by onScroll and read in onScrollStateChanged to tell whether the final row is on
	 * screen.
	 */
	int lastVisibileItem;
	/**
	 * pList backs MyAdapter and gains each later page; periodicalList only holds the latest later
	 * page before it is merged in.
	 */
	List<CurrentAssetsModel> pList = null,periodicalList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.financial_assets);
		init();
	}

	private void init() {
		queue = Volley.newRequestQueue(this);
		// Yields an empty string when nothing was saved, and that value is still sent as the
		// Cookie header.
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		mFinancialAssetsPager = (MyViewPager) findViewById(R.id.mFinancialAssetsPager);

		views = new ArrayList<View>();
		View view1 = this.getLayoutInflater().inflate(R.layout.current_assets, null);
		View view2 = this.getLayoutInflater().inflate(R.layout.periodical_assets, null);
		views.add(view1);
		views.add(view2);
		// Pages are the prebuilt views themselves, so instantiateItem returns the view and
		// isViewFromObject compares by identity.
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position), 0);
				return views.get(position);
			}
		};
		mFinancialAssetsPager.setAdapter(adapter);
		mFAback = (LinearLayout) findViewById(R.id.mFAback);
		mTexthqzc = (TextView) findViewById(R.id.mTexthqzc);
		mTextdqzc = (TextView) findViewById(R.id.mTextdqzc);
		//财富活期
		mTextbuy = (TextView) view1.findViewById(R.id.mTextbuy);
		mTextrollout = (TextView) view1.findViewById(R.id.mTextrollout);
		mTexty = (TextView) view1.findViewById(R.id.yesterdayRevenue);
		mTextt = (TextView) view1.findViewById(R.id.totalRevenue);
		mTextp = (TextView) view1.findViewById(R.id.principal);
		mProjectpDetails = (LinearLayout) view1.findViewById(R.id.mProjectpDetails);
		mFundsSafeguard = (LinearLayout) view1.findViewById(R.id.mFundsSafeguard);

		//点击事件
		mFAback.setOnClickListener(this);
		mTextbuy.setOnClickListener(this);
		mTextrollout.setOnClickListener(this);
		mTexthqzc.setOnClickListener(this);
		mTextdqzc.setOnClickListener(this);
		mProjectpDetails.setOnClickListener(this);
		mFundsSafeguard.setOnClickListener(this);

		//定期资产
		mTextdata = (TextView) view2.findViewById(R.id.mTextdata);
		mTextYON = (TextView) view2.findViewById(R.id.mTextYON);
		dingqiassetslist = (ListView) view2.findViewById(R.id.dingqiassetslist);
		// Rows map one to one onto pList, so the tapped position indexes the product whose id goes
		// to the details screen.
		dingqiassetslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mainIntent = new Intent(FinancialAssets.this, FinancialAssetsDetails.class);
				mainIntent.putExtra("id", pList.get(position).getId());
				startActivity(mainIntent);
			}
		});
		// The three requests run concurrently and their listeners may fire in any order.
		currentIncome();
		periodicalAsset();
		products();
	}

	@Override
	public void onClick(View v) {
		// Each tab label moves the pager to its page and swaps the two tab colours so that only
		// the selected tab shows the checked colour.
		switch (v.getId()) {
		case R.id.mFAback:
			this.finish();
			break;
		case R.id.mTexthqzc:
			mFinancialAssetsPager.setCurrentItem(0);
			mTexthqzc.setTextColor(getResources().getColor(R.color.tabtextcolor_check));
			mTextdqzc.setTextColor(getResources().getColor(R.color.tabtextcolor_uncheck));
			break;
		case R.id.mTextdqzc:
			mFinancialAssetsPager.setCurrentItem(1);
			mTextdqzc.setTextColor(getResources().getColor(R.color.tabtextcolor_check));
			mTexthqzc.setTextColor(getResources().getColor(R.color.tabtextcolor_uncheck));
			break;
		case R.id.mProjectpDetails:
			Intent mainIntent = new Intent(FinancialAssets.this, ProjectDescription.class);
			// type "1" is sent from the project-details row and "2" from the funds-safeguard row,
			// both with the id captured by currentIncome.
			mainIntent.putExtra("id", id);
			mainIntent.putExtra("type", "1");
			startActivity(mainIntent);
			break;
		case R.id.mFundsSafeguard:
			Intent mainIntent2 = new Intent(FinancialAssets.this, ProjectDescription.class);
			mainIntent2.putExtra("id", id);
			mainIntent2.putExtra("type", "2");
			startActivity(mainIntent2);
			break;
		case R.id.mTextrollout:
			Intent mainIntent3 = new Intent(FinancialAssets.this, RollOut.class);
			startActivity(mainIntent3);
			break;
		case R.id.mTextbuy:
			Intent mainIntent4 = new Intent(FinancialAssets.this, CurrentDetails.class);
			startActivity(mainIntent4);
			break;
		default:
			break;
		}
	}
	//活期资产
	public void currentIncome() {
		// Expects model.lastProduct.id plus data.totalRevenue, principal and yesterdayRevenue;
		// each amount is parsed as a double and formatted by AppGlobal.setScale. A missing key
		// throws JSONException, which is only logged.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + "/assets/currentIncome.json", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("currentIncome===" + response);
				try {
					JSONObject json = new JSONObject(response);
					//model 对象
					JSONObject model = json.getJSONObject("model");
					//model 的lastProduct对象
					JSONObject lastProduct = model.getJSONObject("lastProduct");
					id = lastProduct.getString("id");
					//data 对象
					JSONObject data = json.getJSONObject("data");

					String totalRevenue = data.getString("totalRevenue");
					String principal = data.getString("principal");
					String yesterdayRevenue = data.getString("yesterdayRevenue");
					mTexty.setText(AppGlobal.setScale(Double.parseDouble(yesterdayRevenue)));
					mTextt.setText(AppGlobal.setScale(Double.parseDouble(totalRevenue)));
					mTextp.setText(AppGlobal.setScale(Double.parseDouble(principal)));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(FinancialAssets.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Cookie", cookie);
				return params;
			}
		};
		queue.add(stringRequest);
	}
	//定期资产总资产
	public void periodicalAsset() {
		// The response's data field is a single total, parsed and formatted the same way as the
		// current-asset amounts.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + "/assets/periodicalAsset.json", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("periodicalAsset===" + response);
				try {
					JSONObject json = new JSONObject(response);
					String data = json.getString("data");
					mTextdata.setText(AppGlobal.setScale(Double.parseDouble(data)));


				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(FinancialAssets.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Cookie", cookie);
				return params;
			}
		};
		queue.add(stringRequest);
	}
	//定期资产募集中
	public void products() {
		// Each call requests page pageNo of raising fixed-term items, ten per page, and its
		// listener either starts or extends the list.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + "/assets/products.json", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("products===" + response);
				try {
					JSONObject json = new JSONObject(response);
					String str = json.getString("items");
					// The first page sets up the Gson, the list, the adapter and the scroll
					// listener once; later pages only append.
					if (pageNo == 1) {
						gson = new Gson();
						pList = new ArrayList<CurrentAssetsModel>();
						pList = gson.fromJson(str, new TypeToken<List<CurrentAssetsModel>>() {
						}.getType());
						adapter = new MyAdapter();
						dingqiassetslist.setAdapter(adapter);
						//不满10条 更新成功
						if (pList.size() < 10) {
							productsSuccess();
						}

						// When scrolling stops with the last row visible, products runs again
						// after 800 ms, which asks for the next raising page.
						dingqiassetslist.setOnScrollListener(new AbsListView.OnScrollListener() {

							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {
								// 当不滚动时
								if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
									// 判断滚动到底部
									if (lastVisibileItem + 1 == dingqiassetslist.getCount()) {
										mHandler = new Handler();
										// 延迟后加载下一页
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												products();
											}
										}, 800);
									}
								}
							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								//记录最后一条可见项 firstVisibleItem表示第一个可见项
								lastVisibileItem = firstVisibleItem + visibleItemCount - 1;

							}
						});
					} else {
						periodicalList = new ArrayList<CurrentAssetsModel>();
						periodicalList = gson.fromJson(str, new TypeToken<List<CurrentAssetsModel>>() {
						}.getType());
						// An empty later page marks the end of raising items, so each further
						// scroll to the bottom asks for one more success page through
						// productsSuccess.
						if (periodicalList.size() != 0) {
							pList.addAll(periodicalList);
							adapter.notifyDataSetChanged();
						} else {
							//数据 为0 更新收益中
							productsSuccess();
						}
					}
					// Also advances after empty pages; e.g. raising page 3 is empty, so the next
					// scroll requests raising page 4 and then success page 2.
					pageNo++;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(FinancialAssets.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Cookie", cookie);
				return params;
			}
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Form fields for the POST: the next raising page, page size 10, type periodical,
				// state raising.
				params.put("pageNo", pageNo + "");
				params.put("pageSize", "10");
				params.put("type", "periodical");
				params.put("state", "raising");
				return params;
			}
		};
		queue.add(stringRequest);
	}
	//定期资产募集成功
	public void productsSuccess() {
		// Uses the gson, pList and adapter created by the first products response; both calls to
		// it come from that listener after they exist.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + "/assets/products.json", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("productsSuccess===" + response);
				try {
					System.out.println("productsSuccess==" + pageNo2);
					JSONObject json = new JSONObject(response);
					String str = json.getString("items");
					periodicalList = new ArrayList<CurrentAssetsModel>();
					periodicalList = gson.fromJson(str, new TypeToken<List<CurrentAssetsModel>>() {
					}.getType());
					if (periodicalList.size() != 0) {
						pList.addAll(periodicalList);
						adapter.notifyDataSetChanged();
					} else {
						// The no-more-data toast appears only for an empty later page; an empty
						// first success page is silent.
						if (pageNo2 != 1) {
							Toast.makeText(getApplicationContext(), "沒有更多的数据了", Toast.LENGTH_LONG).show();
						}
					}
					// mTextYON becomes visible only when neither the raising nor the success pages
					// produced any item.
					if (pList.size() == 0) {
						mTextYON.setVisibility(View.VISIBLE);
					}
					pageNo2++;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(FinancialAssets.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Cookie", cookie);
				return params;
			}
			@Override
			protected Map<String, String> getParams() {
				// 成功
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageNo", pageNo2 + "");
				params.put("pageSize", "10");
				params.put("type", "periodical");
				// Same paging as products but with state success and its own counter pageNo2.
				params.put("state", "success");
				return params;
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * Reads pList on every call, so notifyDataSetChanged after an addAll is enough to show
	 * appended pages.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pList.size();
		}

		@Override
		public Object getItem(int position) {
			return pList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then reused, with their TextViews kept in a ViewHolder
			// stored as the view tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.periodical_assets_item, null);
				holder = new ViewHolder();
				holder.mStatc = (TextView) convertView.findViewById(R.id.mStatc);
				holder.mName = (TextView) convertView.findViewById(R.id.mName);
				holder.mRate = (TextView) convertView.findViewById(R.id.mRate);
				holder.mendInterest = (TextView) convertView.findViewById(R.id.mendInterest);
				holder.mmoney = (TextView) convertView.findViewById(R.id.mmoney);
				holder.minterest = (TextView) convertView.findViewById(R.id.minterest);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			System.out.println("endTime===1111111111");
			String state = pList.get(position).getState().getText();
			String rate = pList.get(position).getRate();
			String money = pList.get(position).getMoney();
			String interest = pList.get(position).getInterest();

			// Rate, interest and money arrive as strings and are parsed to doubles, then formatted
			// by AppGlobal.setScale before display.
			String rate2 = AppGlobal.setScale(Double.parseDouble(rate));
			String interest2 = AppGlobal.setScale(Double.parseDouble(interest));
			String money2 = AppGlobal.setScale(Double.parseDouble(money));
			// A state text of 募集成功 is displayed as 收益中; every other state text is shown unchanged,
			// padded with a space on each side.
			if (state.equals("募集成功")) {
				state = "收益中";
			}
			holder.mStatc.setText(" " + state + " ");
			holder.mName.setText(pList.get(position).getName());
			holder.mRate.setText("年化" + rate2 + "%");
			holder.mendInterest.setText(pList.get(position).getEndTime());
			holder.mmoney.setText(money2);
			holder.minterest.setText(interest2);

			return convertView;
		}

	}

	/**
	 * Holds one row's six TextViews so getView can skip findViewById when a row is reused.
	 */
	public static class ViewHolder {
		public TextView mStatc;
		public TextView mName;
		public TextView mRate;
		public TextView mendInterest;
		public TextView mmoney;
		public TextView minterest;
	}
}
