/*
 * Shows a list of fixed-term products under a header row for a current product, filled by a chain
 * of Volley POST requests. On resume, when AppGlobal.FragmentName names this fragment, current()
 * fills the header and calls GetProductnewTop. That step starts a fresh periodicalList and calls
 * GetPeriodicalProduct, which calls GetPeriodicalProduct3, which calls GetPeriodicalProduct1 for a
 * page of sold-out products. Each step appends to the shared periodicalList that MyAdapter reads,
 * and the adapter is created only in the sold-out step. Scrolling to the end asks for further
 * sold-out pages through pageNo1, and a full-screen popup covers the list while the chain runs.
 */
package com.quasanix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.entity.ProductListModel;
import com.quasanix.ui.CurrentDetails;
import com.quasanix.ui.ProductDetails;
import com.quasanix.view.RoundProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends Fragment{

	/**
	 * Rows that MyAdapter shows, in the order the chain appended them; GetProductnewTop replaces
	 * it with a new list at the start of each chain.
	 */
	List<ProductListModel> periodicalList=null;
	/**
	 * Holds the rows parsed from the latest response before they are appended to periodicalList.
	 */
	List<ProductListModel> pList=null;
	View view;
	ListView dingqiproductlist;
	MyAdapter adapter;
	PopupWindow popupWindow;
	RequestQueue queue = null;
	/**
	 * Next sold-out page to request; onResume resets it to 1, and each parsed sold-out response
	 * raises it by one, including an empty one.
	 */
	int pageNo1=1;
	/**
	 * Position of the last visible list item, header included, kept up to date by onScroll.
	 */
	int lastVisibileItem;
	Handler mHandler;
	String str;
	TextView currentRate;
	TextView mAmount;
	View headerView;
	/**
	 * Created in GetProductnewTop and reused by the later steps, so those steps rely on that step
	 * having run first in the chain.
	 */
	Gson gson;

	/**
	 * Attaches the bundle as the fragment's arguments only when it is not null.
	 */
	public static ProductListFragment getInstantiate(Bundle bundle) {
		ProductListFragment productListFragment = new ProductListFragment();
		if (bundle != null) {
			productListFragment.setArguments(bundle);
		}
		return productListFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.fragment_product_list, container, false);
		init();
		return view;
	}
	/**
	 * Needs view to be inflated first, since it looks the list up inside it; builds the queue,
	 * header, listeners and loading popup.
	 */
	private void init(){
		queue = Volley.newRequestQueue(getActivity());
		headerView=getActivity().getLayoutInflater().inflate(R.layout.current_item, null);
		dingqiproductlist=(ListView) view.findViewById(R.id.dingqiproductlist);
		// The header takes list position 0, so every row position is one more than its index in
		// periodicalList.
		dingqiproductlist.addHeaderView(headerView);
		dingqiproductlist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the header, which has its own click listener; for rows, position 3
				// opens the product at periodicalList index 2.
				if(arg2!=0){
					Intent i = new Intent(getActivity(),ProductDetails.class);
					i.putExtra("id", periodicalList.get(arg2-1).getId());
					i.putExtra("type", "periodical");
					startActivity(i);
				}

			}
		});
		headerView.findViewById(R.id.layoutCurrent).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),CurrentDetails.class);
				startActivity(i);
			}
		});
		dingqiproductlist.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
				// First visible position plus visible count, minus one: with position 5 first and
				// 6 items visible, the value is 10.
				lastVisibileItem=arg1+arg2-1;
			}

			// getCount includes the header, so with 20 rows the count is 21, and a last visible
			// position of 20 gives 20 + 1 == 21, which starts the next-page load.
			@Override
			public void onScrollStateChanged(AbsListView lv, int state) {
				// load the next page once scrolling stops at the last item
				if (state == SCROLL_STATE_IDLE && (lastVisibileItem+1) == dingqiproductlist.getCount())
				{
					// Each stop at the bottom schedules one more
					// sold-out page request 800 ms later.
					mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							GetPeriodicalProduct1();
						}
					}, 800);
				}
			}
		});
		currentRate=(TextView) headerView.findViewById(R.id.currentRate);
		mAmount=(TextView) headerView.findViewById(R.id.mAmount);
		View vi = getActivity().getLayoutInflater().inflate(R.layout.activity_load, null);
		// Full-screen, focusable loading overlay; GetProductnewTop shows it and the request steps
		// dismiss it.
		popupWindow = new PopupWindow(vi, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the overlay so it does not outlive the view, then hands the queue to
		// AppGlobal.stopQueue.
		popupWindow.dismiss();
		AppGlobal.stopQueue(queue);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Resetting pageNo1 before current() makes the sold-out step start again at page 1 while
		// the chain rebuilds the list from scratch.
		if(AppGlobal.FragmentName.equals("ProductListFragment")){
			pageNo1=1;
			current();
		}
	}
	/**
	 * 获取新手推荐和置顶产品
	 */
	public void GetProductnewTop(){
		// The loading overlay is dismissed when a sold-out page parses, in
		// GetPeriodicalProduct1, or when a step fails.
		popupWindow.showAtLocation(dingqiproductlist, Gravity.CENTER, 0, 0);
		// Sends type=periodical and reads the JSON field "items" as a string holding the product
		// array.
		StringRequest sr = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/product/newTop.json",
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("新手和置顶列表========"+response);
				try {
					JSONObject json =  new JSONObject(response);
					String items = json.getString("items");
					gson=new Gson();
					// A fresh list on each chain run rebuilds the rows from scratch. The adapter
					// reads this field directly, so each step tells it of the new rows.
					periodicalList=new ArrayList<ProductListModel>();
					pList=new ArrayList<ProductListModel>();
					// The list assigned here is the one Gson returns; the empty ArrayList above is
					// replaced.
					pList=gson.fromJson(items, new TypeToken<List<ProductListModel>>() {}.getType());
					periodicalList.addAll(pList);
					if(adapter!=null) adapter.notifyDataSetChanged();
					// The next step starts only after this response is parsed, which keeps the
					// rows in order: new and top, then raising, then released, then sold out.
					GetPeriodicalProduct();
				} catch (JSONException e) {
					// A JSONException ends the chain here and only hides the overlay, so the later
					// groups are not loaded.
					e.printStackTrace();
					popupWindow.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(getActivity(), "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", "periodical");
				return params;
			}
		};
		queue.add(sr);
	}
	
	/**
	 * 获取募集中的产品
	 */
	public void GetPeriodicalProduct(){
		// Asks for raising products, page 1 with a page size of 10000, so a single request covers
		// the whole group.
		StringRequest sr = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/product/finds.json",
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("进行中"+response);
				try {
					JSONObject json =  new JSONObject(response);
					String items = json.getString("items");
					pList=new ArrayList<ProductListModel>();
					// Relies on the gson that GetProductnewTop created earlier in the same chain.
					pList=gson.fromJson(items, new TypeToken<List<ProductListModel>>() {}.getType());
					periodicalList.addAll(pList);
					if(adapter!=null) adapter.notifyDataSetChanged();
					GetPeriodicalProduct3();
				} catch (JSONException e) {
					e.printStackTrace();
					popupWindow.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(getActivity(), "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageNo", "1");
				params.put("pageSize", "10000");
				params.put("state", "raising");
				return params;
			}
		};
		queue.add(sr);
	}
	/**
	 * 获取待发售产品
	 */
	public void GetPeriodicalProduct3(){
		// Asks for released products with the same single large page.
		StringRequest sr = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/product/finds.json",
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("获取待发售产品======="+response);
				try {
					JSONObject json =  new JSONObject(response);
					String items = json.getString("items");
					pList=new ArrayList<ProductListModel>();
					pList=gson.fromJson(items, new TypeToken<List<ProductListModel>>() {}.getType());
					periodicalList.addAll(pList);
					if(adapter!=null) adapter.notifyDataSetChanged();
					// Moves on to the first sold-out page, which also creates the adapter if none
					// exists yet.
					GetPeriodicalProduct1();
				} catch (JSONException e) {
					e.printStackTrace();
					popupWindow.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(getActivity(), "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageNo", "1");
				params.put("pageSize", "10000");
				params.put("state", "released");
				return params;
			}
		};
		queue.add(sr);
	}
	
	/**
	 * 获取已售罄的产品
	 */
	public void GetPeriodicalProduct1(){
		// Asks for sold-out products ten at a time, starting at page pageNo1; scrolling to the end
		// calls this step again on its own.
		StringRequest sr = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/product/finds.json",
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println(pageNo1+"=success="+response);
				try {
					JSONObject json =  new JSONObject(response);
					String items = json.getString("items");
					pList=gson.fromJson(items, new TypeToken<List<ProductListModel>>() {}.getType());
					// An empty page shows a toast and leaves the rows unchanged; the overlay still
					// closes and the page number still advances.
					if(pList.size()==0){
						Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_LONG).show();
					}else{
						periodicalList.addAll(pList);
						// The first time rows reach this point, the adapter is created and
						// attached; after that, it is only told of the new rows.
						if(adapter==null) {
							adapter = new MyAdapter();
							dingqiproductlist.setAdapter(adapter);
						} else
							adapter.notifyDataSetChanged();
					}
					popupWindow.dismiss();
					// Advancing after an empty page means the next scroll asks for the page after
					// that one.
					pageNo1++;
				} catch (JSONException e) {
					e.printStackTrace();
					popupWindow.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(getActivity(), "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		}){
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// pageNo1 is read when Volley builds the request body, not when the request is
				// created.
				params.put("pageNo", pageNo1+"");
				params.put("pageSize", "10");
				params.put("state", "success");
				return params;
			}
		};
		queue.add(sr);
	}
	/**
	 * 活期产品
	 */
	public void current(){
		// Starts the chain by fetching the current product for the header.
		StringRequest sr = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/product/current.json",
				new Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("活期产品==="+response);
				try {
					JSONObject json =  new JSONObject(response);
					JSONObject data=json.getJSONObject("data");
					String rate=data.getString("rate");
					// The rate string is parsed as a double, formatted by AppGlobal.setScale and
					// shown with a percent sign.
					currentRate.setText(AppGlobal.setScale(Double.valueOf(Double.parseDouble(rate)))+"%");
					int minAmount=data.getInt("minAmount");
					mAmount.setText(minAmount+"元起购");
					// The list chain starts only after the header has been filled.
					GetProductnewTop();
				} catch (JSONException e) {
					e.printStackTrace();
					// On a parse failure, the exception text is shown as a toast and the chain
					// stops before the list requests are sent.
					Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(getActivity(), "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		});
		queue.add(sr);
	}
	/**
	 * Reads periodicalList directly without keeping a copy, so appended rows appear once
	 * notifyDataSetChanged is called.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return periodicalList.size();
		}

		@Override
		public Object getItem(int position) {
			return periodicalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is its position within periodicalList.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view; the holder stored in the tag
			// saves the view lookups on reuse.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.periodical_product_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.rate=(TextView) convertView.findViewById(R.id.rate);
				holder.progress=(TextView) convertView.findViewById(R.id.progress);
				holder.intervals=(TextView) convertView.findViewById(R.id.intervals);
				holder.IsReleased=(TextView) convertView.findViewById(R.id.IsReleased);
				holder.mDay=(TextView) convertView.findViewById(R.id.mDay);
				holder.mImgstatc=(ImageView) convertView.findViewById(R.id.mImgstatc);
				holder.progressbar=(RoundProgressBar) convertView.findViewById(R.id.progressbar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.name.setText(periodicalList.get(position).getName());
			double raised=Double.parseDouble(periodicalList.get(position).getRaised());
			double raiseAmount=Double.parseDouble(periodicalList.get(position).getRaise());
			// Raised over target as a whole percent, truncated: 2500 raised of 10000 gives 25.
			int progress=(int) (raised/raiseAmount*100);
			String zt=periodicalList.get(position).getState().getValue();
			// Sold-out rows always show a full bar and the sold-out text, whatever the computed
			// percent.
			if(zt.equals("success")){
				holder.progress.setText("已售罄");
				holder.progressbar.setProgress(100);
			}else{
				holder.progress.setText(progress+"%");//设置百分比文本
				holder.progressbar.setProgress(progress);
			}
			// Only released rows show the countdown label; other rows hide it so that a recycled
			// view does not keep an old label.
			if(zt.equals("released")){
				String countdown=periodicalList.get(position).getCountdown();
				holder.IsReleased.setVisibility(View.VISIBLE);
				holder.IsReleased.setText(" "+countdown+"发售");
			}else{
				holder.IsReleased.setVisibility(View.GONE);
			}
			String day= periodicalList.get(position).getUnit().getText();
			String intervals= periodicalList.get(position).getIntervals();
			holder.intervals.setText(intervals);
			// When the unit text equals "月", the prefix "个" is added; any other unit is shown as
			// it is.
			if(day.equals("月")){
				holder.mDay.setText("个"+day);
			}else{
				holder.mDay.setText(day);
			}
			holder.rate.setText(AppGlobal.setScale(Double.valueOf(Double.parseDouble(periodicalList.get(position).getRate())))+"%");
			
			// The icon depends first on the role text and then on the state text; otherwise a
			// white background clears the icon left on a recycled view.
			if(periodicalList.get(position).getRole().getText().equals("新手产品")){
            	holder.mImgstatc.setBackgroundResource(R.drawable.icon_xscp);
            }else{
				System.out.println("zt="+periodicalList.get(position).getState().getText());
            	if(periodicalList.get(position).getState().getText().equals("募集中")){
                	holder.mImgstatc.setBackgroundResource(R.drawable.icon_ongoing);
                }else{
                	holder.mImgstatc.setBackgroundColor(getResources().getColor(R.color.white));
                }
            }
            return convertView;
        }
    }
    /**
     * Caches the views of one row and is stored as the row view's tag.
     */
    public static class ViewHolder {
    	public TextView name;
    	public TextView rate;
    	public TextView progress;
    	public TextView intervals;
    	public TextView IsReleased;
    	public TextView mDay;
    	public RoundProgressBar progressbar;
    	public ImageView mImgstatc;
    	
    }
}
