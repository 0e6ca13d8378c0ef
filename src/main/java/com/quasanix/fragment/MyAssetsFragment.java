/*
 * Shows a user's asset summary and links to the detail screens. onCreateView builds the views,
 * reads the saved cookie and mobile from the "Cookie" preferences, and starts a five-page pager
 * that turns itself. When AppGlobal.FragmentName names this fragment, onResume reads those values
 * again and calls isLogin. isLogin sends the cookie and, only when the server reports a login,
 * calls allIncome to fill the money labels. A worker thread and the handler share the volatile
 * isLoop flag to turn pages every 4 seconds until onDestroy clears it.
 */
package com.quasanix.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.quasanix.ui.ActivityShare;
import com.quasanix.ui.CurrentAssets;
import com.quasanix.ui.LoginActivity;
import com.quasanix.ui.ManDoBalance;
import com.quasanix.ui.MyBill;
import com.quasanix.ui.MyReward;
import com.quasanix.ui.FinancialAssets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick method serves all six asset panels.
 */
public class MyAssetsFragment extends Fragment implements View.OnClickListener{

	View v;
	ViewPager  viewpager;
	RequestQueue queue=null;
	LinearLayout layoutlogin,layouy_myreward,layoutMybill,layoutShare,layoutCurrent,mando_balance;
	TextView mTextbalance,phoneOrlogin,mTextNum1,mTextNum2,mTextNum3,mTextprincipal,mTextcurPrincipal;
	LinearLayout mNoLogin,mLogin;
	Button mBtnlogin;
	/**
	 * Read from the "Cookie" preferences and sent as the Cookie header of both requests; mobile is
	 * masked for display after a confirmed login.
	 */
	String cookie,mobile;
	/**
	 * Holds five pages: a blank TextView, three real pages, then another blank TextView. The
	 * adapter and the page listener both index into this list.
	 */
	List<View> views=null;
	/**
	 * Written on the main thread in onDestroy and read by the worker thread; volatile makes that
	 * write visible to the loop.
	 */
	private volatile boolean isLoop = true;
	LinearLayout periodicalAsset;
    /**
     * Passes the arguments to the new fragment only when they are non-null.
     */
    public static MyAssetsFragment getInstantiate(Bundle arg){
		MyAssetsFragment mAssetsFragment =new MyAssetsFragment();
		if(arg!=null){
			mAssetsFragment.setArguments(arg);
		}
		return mAssetsFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.fragment_my_assets, container, false);
		initview();
		return v;
	}
	
	private void initview() {
		// Each onCreateView creates a fresh queue, and onDestroyView hands that queue to
		// AppGlobal.stopQueue.
		queue=Volley.newRequestQueue(getActivity());
		SharedPreferences share=getActivity().getSharedPreferences("Cookie", Context.MODE_PRIVATE);
		cookie=share.getString("rawCookies", "");
		mobile=share.getString("mobile", "");
			
		mNoLogin=(LinearLayout)v.findViewById(R.id.mNoLogin);
		mLogin=(LinearLayout)v.findViewById(R.id.mLogin);
		mBtnlogin=(Button)v.findViewById(R.id.mBtnlogin);

		layoutlogin=(LinearLayout)v.findViewById(R.id.layoutlogin);
		layouy_myreward=(LinearLayout)v.findViewById(R.id.layouy_myreward);
		layoutMybill=(LinearLayout)v.findViewById(R.id.layoutMybill);
		mando_balance=(LinearLayout)v.findViewById(R.id.mando_balance);
		layoutShare=(LinearLayout)v.findViewById(R.id.layoutShare);
		layoutCurrent=(LinearLayout)v.findViewById(R.id.layoutCurrent);
		phoneOrlogin=(TextView)v.findViewById(R.id.phoneOrlogin);
		mTextprincipal=(TextView)v.findViewById(R.id.mTextprincipal);
		mTextbalance=(TextView)v.findViewById(R.id.mTextbalance);
		periodicalAsset = (LinearLayout) v.findViewById(R.id.periodicalAsset);
		mTextcurPrincipal = (TextView) v.findViewById(R.id.curPrincipal);
		periodicalAsset.setOnClickListener(this);
		layoutCurrent.setOnClickListener(this);
		layouy_myreward.setOnClickListener(this);
		layoutMybill.setOnClickListener(this);
		mando_balance.setOnClickListener(this);
		layoutShare.setOnClickListener(this);
		mBtnlogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(getActivity(), LoginActivity.class);
				startActivity(i);
			}
		});
		initViewpager();
	}
	

	private void initViewpager() {
		views=new ArrayList<View>();
		
		//初始化viewpager的每一页
		View view1=LayoutInflater.from(getActivity()).inflate(R.layout.viewpager_item1, null);
		mTextNum1=(TextView)view1.findViewById(R.id.mTextNum1);
		View view2=LayoutInflater.from(getActivity()).inflate(R.layout.viewpager_item2, null);
		mTextNum2=(TextView)view2.findViewById(R.id.mTextNum2);
		View view3=LayoutInflater.from(getActivity()).inflate(R.layout.viewpager_item3, null);
		mTextNum3= (TextView) view3.findViewById(R.id.mTextNum3);
		
		//首尾各加一个view
		TextView view0=(TextView)new TextView(getActivity());
		// The blank views fill positions 0 and 4 so the user can swipe past either end before the
		// listener jumps back to a real page.
		TextView view4=(TextView)new TextView(getActivity());
		
		views.add(view0);
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
		MyPagerAdapter myPagerAdapter=new MyPagerAdapter();
		viewpager=(ViewPager)v.findViewById(R.id.viewpager);
		viewpager.setAdapter(myPagerAdapter);
		// Starts on position 1, the first real page, rather than on the leading blank.
		viewpager.setCurrentItem(1);
		//滑到首尾占位页时跳回对应的真实页,实现循环滑动
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:

					// views.size()-2 is 5-2 = 3, the last real page, so a swipe back from page 1
					// wraps around to page 3.
					viewpager.setCurrentItem(views.size()-2);
					break;

				case 4:
					viewpager.setCurrentItem(1);
					break;

				}
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		// This thread sleeps 4000 ms and posts message 0 until onDestroy clears isLoop, which
		// also keeps the handler from turning the page.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The flag is checked only once per 4000 ms sleep, so after onDestroy one more
				// message may still be sent; the check in handleMessage ignores it.
				while(isLoop){
					SystemClock.sleep(4000);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
		
	}
	
	//定时翻到下一页
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isLoop){
				// The page only ever moves forward by one: 1→2→3→4, and selecting 4 makes the
				// listener jump to 1, so the cycle repeats.
				viewpager.setCurrentItem(viewpager.getCurrentItem()+1);
			}
		}
	};
		
	
	class MyPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			
			// Counts all five pages, the two blanks included.
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			
			return view==object;
		}
		//删除
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(views.get(position));
		}
		//添加
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewGroup)container).addView(views.get(position),0);
			// Adds the view at child index 0 and returns that same view. For any position from 0
			// to 4, position%5 equals position, so isViewFromObject matches it.
			return views.get(position%views.size());
		}
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// The refresh runs only when the global fragment name equals "MyAssetsFragment"; otherwise
		// the labels keep their last values.
		if(AppGlobal.FragmentName.equals("MyAssetsFragment")){
			// a log-in since the view was built has saved a new cookie and mobile
			SharedPreferences share=getActivity().getSharedPreferences("Cookie", Context.MODE_PRIVATE);
			cookie=share.getString("rawCookies", "");
			mobile=share.getString("mobile", "");
			isLogin();
		}
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing this flag ends the background thread and keeps a last message from moving the
		// pager.
		isLoop = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the queue built in initview, so that queued requests no longer reach views that
		// are gone.
		AppGlobal.stopQueue(queue);
	}
    
	/**
	 *点击事件
	 */
	@Override
	public void onClick(View v) {
		Intent i=new Intent();
		// The label holds this fixed prompt until isLogin confirms a login. While it does, every
		// panel shows a toast and opens LoginActivity instead.
		if(!"点击登录".equals(phoneOrlogin.getText().toString())){
			switch (v.getId()) {

			case R.id.layoutCurrent:
				i.setClass(getActivity(), CurrentAssets.class);
				break;
			case R.id.periodicalAsset:
				i.setClass(getActivity(), FinancialAssets.class);
				break;

			case R.id.mando_balance:
				i.setClass(getActivity(), ManDoBalance.class);
				// Passes the displayed balance text, trimmed, so the balance screen receives the
				// same formatted value shown here.
				String str=mTextbalance.getText().toString().trim();
				i.putExtra("balance", str);
				break;

			case R.id.layoutMybill:
				i.setClass(getActivity(), MyBill.class);
				break;

			case R.id.layouy_myreward:
				i.setClass(getActivity(), MyReward.class);
				break;

			case R.id.layoutShare:
				i.setClass(getActivity(), ActivityShare.class);
				break;
			}
		}else{
			Toast.makeText(getActivity(), "尚未登录,请先登录！", Toast.LENGTH_LONG).show();
			i.setClass(getActivity(), LoginActivity.class);
		}
		startActivity(i);
	}
	
	
	public void isLogin(){
		// POSTs to /user/isLogin.json with the stored cookie and reads the boolean at model.login
		// to pick which panel is shown.
		StringRequest request=new StringRequest(Request.Method.POST,AppGlobal.GLOBAL_URL+"/user/isLogin.json" , new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					JSONObject jsonObjec=jsonObject.getJSONObject("model");
					boolean login=jsonObjec.getBoolean("login");
					
					if(login){
						mNoLogin.setVisibility(View.GONE);
						mLogin.setVisibility(View.VISIBLE);
						// Keeps the first three characters and everything from index 8 on, so
						// "12345678901" is shown as "123*****901".
						String newmobile=mobile.substring(0, 3)+"*****"+mobile.substring(8, mobile.length());
						phoneOrlogin.setText(newmobile);
						layoutlogin.setEnabled(false);
						// Totals are fetched only after the server confirms the login, so they are
						// never requested with a cookie the server rejected.
						allIncome();
					}else{
						mNoLogin.setVisibility(View.VISIBLE);
						mLogin.setVisibility(View.GONE);
					}
					
				} catch (JSONException e) {
					// If the JSON is malformed, only the stack trace is printed, and both panels
					// keep their previous visibility.
					e.printStackTrace();
				}
			
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_LONG).show();
				
			}
		}){
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers=new HashMap<String,String>();
				// Sends the raw saved cookie string; after a log-out this is whatever was last
				// saved, or "" if nothing was.
				headers.put("Cookie",cookie);
				return headers;
			}
		};
		queue.add(request);
	
	}
	
	
	/**
	 *获取总资产
	 */
	public void allIncome(){
		// POSTs with the same cookie header and fills the balance, both principal labels and the
		// three pager labels from the "data" object.
		StringRequest request=new StringRequest(Request.Method.POST,AppGlobal.GLOBAL_URL+"/assets/allIncome.json" , new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				JSONObject jsonobject;
				System.out.println("个人总收益=="+response);
				try {
					jsonobject = new JSONObject(response);
					JSONObject jsonObject=jsonobject.getJSONObject("data");
					
					String balance=jsonObject.getString("balance");
					String yesterdayRevenue=jsonObject.getString("yesterdayRevenue");
					String curPrincipal = jsonObject.getString("curPrincipal");//存入期限内活期总资产
					String perPrincipal = jsonObject.getString("perPrincipal");//存入期限内期限总资产
					String totalRevenue=jsonObject.getString("totalRevenue");
					mTextbalance.setText(AppGlobal.getMoneyType(AppGlobal.setScale(Double.valueOf(Double.parseDouble(balance)))));
					mTextprincipal.setText(AppGlobal.getMoneyType(AppGlobal.setScale(Double.valueOf(Double.parseDouble(perPrincipal)))));
					mTextcurPrincipal.setText(AppGlobal.getMoneyType(AppGlobal.setScale(Double.valueOf(Double.parseDouble(curPrincipal)))));
					// The first pager label shows balance plus both principals: balance 100,
					// perPrincipal 200 and curPrincipal 50 give 350. Like every amount here, it
					// goes through AppGlobal.setScale and then getMoneyType before display.
					double t = Double.parseDouble(perPrincipal)+Double.parseDouble(curPrincipal);
					mTextNum1.setText(AppGlobal.getMoneyType(AppGlobal.setScale(Double.valueOf(Double.parseDouble(balance)+t))));
					mTextNum2.setText(AppGlobal.getMoneyType(AppGlobal.setScale(Double.valueOf(Double.parseDouble(yesterdayRevenue)))));
					mTextNum3.setText(AppGlobal.getMoneyType(AppGlobal.setScale(Double.valueOf(Double.parseDouble(totalRevenue)))));
				} catch (JSONException e) {
					// If a key is missing, the labels set before that point keep their new values
					// and the rest keep their old ones.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_LONG).show();
				
			}
		}){
		
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers=new HashMap<String,String>();
				headers.put("Cookie",cookie);
				return headers;
			}
		};
		queue.add(request);
	}
}
