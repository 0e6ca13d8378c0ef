/*
 * Shows one trial product's details and leads into buying it. onCreate binds the views and then
 * findTrial posts to the server; its reply fills the texts, sets id, rates and mMatures, and
 * writes the product's no, id and type into AppGlobal. Clicks open detail screens, toggle a popup
 * interest calculator that needs rates from findTrial, or start the purchase chain isLogin, then
 * payPassIsNull, then SetPayPassword or ExperienceBuy. All requests share one Volley queue and
 * send the cookie read from preferences as their Cookie header.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.entity.ProductListModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//体验标详情
public class Experience extends Activity implements OnClickListener{
	LinearLayout mEback,mProjectpDetails,mFundsSafeguard,mAlreadyboughtOrders;
	TextView userNumbers,name, mDescription, mSecurity, rate, intervals,mDay,miaosu;
	/**
	 * Product parsed from the findTrial reply's "data"; it stays null until a reply with success
	 * true arrives.
	 */
	ProductListModel p;
	Button mClickBuy;
	ImageView calculator;
	RequestQueue queue = null;
	/**
	 * Built on the first calculator click. The touch listener sets it back to null after
	 * dismissing it, so the next click inflates a fresh layout.
	 */
	private PopupWindow popupWindow;
	EditText Purchase_amount,Financial_period;// 购买金额，理财期限
	TextView calculation_results;
	/**
	 * id and rates are filled by findTrial. rates is the rate after AppGlobal.setScale and is
	 * parsed back to double by the calculator and the earnings math. mMatures is the expected
	 * earning passed to ExperienceBuy. cookie is the string stored under "rawCookies", or "" when
	 * none was saved.
	 */
	String id ,rates,mMatures,cookie;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experience);
		initview();
	}

	private void initview() {
		// One queue per activity carries every POST made here, so it must exist before findTrial
		// or any click handler sends a request.
		queue = Volley.newRequestQueue(this);
		SharedPreferences sp = getSharedPreferences("Cookie", Context.MODE_PRIVATE);
		cookie=sp.getString("rawCookies", "");
		rate=(TextView) findViewById(R.id.rate);
		intervals=(TextView) findViewById(R.id.intervals);
		mDay=(TextView) findViewById(R.id.mDay);
		miaosu=(TextView) findViewById(R.id.miaosu);
		mDescription=(TextView) findViewById(R.id.mDescription);
		mSecurity=(TextView) findViewById(R.id.mSecurity);
		userNumbers=(TextView) findViewById(R.id.userNumbers);
		name=(TextView) findViewById(R.id.name);
		mClickBuy=(Button) findViewById(R.id.mClickBuy);//点击购买
		
			
		mEback = (LinearLayout) findViewById(R.id.mEback);
		mProjectpDetails = (LinearLayout) findViewById(R.id.mProjectpDetails);
		mFundsSafeguard = (LinearLayout) findViewById(R.id.mFundsSafeguard);
		mAlreadyboughtOrders=(LinearLayout) findViewById(R.id.mAlreadyboughtOrders);
		calculator=(ImageView) findViewById(R.id.calculator);
		mEback.setOnClickListener(this);
		mProjectpDetails.setOnClickListener(this);
		mFundsSafeguard.setOnClickListener(this);
		mAlreadyboughtOrders.setOnClickListener(this);
		calculator.setOnClickListener(this);
		mClickBuy.setOnClickListener(this);
		// The detail request is sent only after every view is bound, because its reply handler
		// writes straight into these views.
		findTrial();
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.mEback:
			finish();
			break;
		case R.id.mProjectpDetails:// 项目详情
			 intent=new Intent(Experience.this, ProjectDescription.class);
			// id is null until findTrial has succeeded, so an early click passes no usable id.
			intent.putExtra("id", id);
			// Both rows open ProjectDescription with the same id; only the "type" extra differs,
			// "1" here and "2" for the funds row.
			intent.putExtra("type", "1");
			startActivity(intent);
			break;
		case R.id.mFundsSafeguard:// 资金保障
			 intent=new Intent(Experience.this, ProjectDescription.class);
			intent.putExtra("id", id);
			intent.putExtra("type", "2");
			startActivity(intent);
			break;
		case R.id.mAlreadyboughtOrders:// 已购入用户
			intent =new Intent(Experience.this,PurchaseRecords.class);
			intent.putExtra("id", id);
			startActivity(intent);
			break;
		case R.id.calculator:// 收益计算器
			// When no popup exists this builds one. When one already exists it is dismissed
			// instead, and showAtLocation below then runs on that same instance.
			getPopupWindow();// 弹出计算器
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0); 
			break;
		case R.id.mClickBuy:
			// Starts the asynchronous check chain; any navigation happens later in the request
			// callbacks.
			isLogin();
		default:
			break;
		}
	}
	
	
	//判断是否已经登录
	public void isLogin() {
		// The server's model.login flag decides the next step: true continues to the pay-password
		// check, false shows a toast and opens LoginActivity.
		StringRequest request = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/user/isLogin.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// A reply without "model" or "login" throws JSONException, which is
							// only logged, so the buy click then shows nothing.
							JSONObject jsonObject2 = jsonObject.getJSONObject("model");
							boolean islogin =jsonObject2.getBoolean("login");
							if(islogin==true){
								payPassIsNull();
							}else{
								Toast.makeText(getApplicationContext(), "尚未登录", Toast.LENGTH_LONG).show();
								Intent intent =new Intent(Experience.this,LoginActivity.class);
                                startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(Experience.this, "请求失败", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap();
				headers.put("Cookie",cookie);
				return headers;
			}
		};
		queue.add(request);
	}
	//判断用户有没有支付密码，若没有，提示用户设置支付密码
		public void payPassIsNull() {
			// Runs only after login is confirmed. model.payPassNull true opens SetPayPassword with
			// mark "experience"; false opens ExperienceBuy with the expected earning.
			StringRequest request = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/center/payPassIsNull.json",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							System.out.println("判断是否有支付密码================"+response);
							try {
								JSONObject jsonObject = new JSONObject(response);
								JSONObject jsonObject2 = jsonObject.getJSONObject("model");
								boolean ispayPassNull =jsonObject2.getBoolean("payPassNull");
								if(ispayPassNull==true){
									Intent intent=new Intent();
									intent.setClass(Experience.this, SetPayPassword.class);
									intent.putExtra("mark", "experience");
									startActivity(intent);
								}
								else{
									Intent intent=new Intent();
									intent.setClass(Experience.this, ExperienceBuy.class);
									// mMatures is set by findTrial. If that reply has not arrived,
									// the extra is null and ExperienceBuy's text shows "null"
									// through string concatenation.
									intent.putExtra("mMatures", mMatures);
									startActivity(intent);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(Experience.this, "请求失败！", Toast.LENGTH_LONG).show();
						}
					}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap();
					headers.put("Cookie",cookie);
					return headers;
				}
			};
			queue.add(request);
		}
	
	// ======计算器使用
	private void getPopupWindow() {
		if (null != popupWindow) {
			popupWindow.dismiss();
			return;
		} else {
			initPopuptWindow();
		}
	}
	@SuppressWarnings("deprecation")
	protected void initPopuptWindow() {
		View popupWindow_view = getLayoutInflater().inflate(R.layout.calculator,
				null, false);
		Purchase_amount = (EditText) popupWindow_view.findViewById(R.id.Purchase_amount);
		Financial_period = (EditText) popupWindow_view.findViewById(R.id.Financial_period);
		calculation_results = (TextView) popupWindow_view.findViewById(R.id.calculation_results);
		Button mBtncalculate=(Button) popupWindow_view.findViewById(R.id.mBtncalculate);
		mBtncalculate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 按下计算
				if (rates == null) {
					return;// 产品利率尚未返回
				}
				if (!Purchase_amount.getText().toString().equals("")
						&& !Financial_period.getText().toString().equals("")) {
					// Both fields must hold whole numbers for parseInt; rates is set by findTrial.
					int pa = Integer.parseInt(Purchase_amount.getText().toString());
					int fp = Integer.parseInt(Financial_period.getText().toString());
					double newRate = Double.parseDouble(rates);
					// Interest is amount × annual rate % × days / 360 / 100. For example, 10000 at
					// 5.00 for 30 days gives 1,500,000 / 360 / 100 ≈ 41.67. pa * newRate is
					// computed in double, so the int amount cannot overflow there.
					String result=(pa * newRate * fp) / 360 / 100 + "";
					double newResult=Double.parseDouble(result);
					calculation_results.setText(AppGlobal.setScale(newResult) + "元");
				} else {
					Toast.makeText(getApplicationContext(), "请输入购买金额或理财期限！", Toast.LENGTH_LONG).show();
				}
			}
		});
		// 出现的大小
		popupWindow = new PopupWindow(popupWindow_view,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
		// 监听触屏事件
		popupWindow_view.setOnTouchListener(new OnTouchListener() {
			// A touch that reaches the popup's root view dismisses it and clears the field, so
			// getPopupWindow rebuilds it next time. Returning false leaves the event unconsumed.
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
	}
	
	// 体验标产品详情
	public void findTrial() {
		// If "success" is false, the server's message is shown as a toast. Otherwise Gson maps
		// "data" to ProductListModel, and the "model" object supplies userNumbers.
		StringRequest request = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL+"/product/findTrial.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("体验标产品详情============="+response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							boolean success = jsonObject.getBoolean("success");
							if (!success) {
								String message = jsonObject.getString("message");
								Toast.makeText(getApplicationContext(), message,Toast.LENGTH_LONG).show();
							} else {
								String data = jsonObject.getString("data");
								// If "model" is absent, the JSONException jumps to the catch and
								// every view below stays unfilled.
								JSONObject jsonObject2 = jsonObject.getJSONObject("model");
								Gson gson = new Gson();
								p = gson.fromJson(data, ProductListModel.class);
								id=p.getId();
								// These static AppGlobal fields are shared across the process, so
								// this reply overwrites whatever product was stored there before.
								AppGlobal.NO=p.getNo();
								AppGlobal.ID=p.getId();
								AppGlobal.TYPE=p.getType().getValue();
								
								mDescription.setText(p.getDescription() + " ");
								mSecurity.setText(p.getSecurity() + " ");
								
								userNumbers.setText(jsonObject2.getString("userNumbers") + "  ");
								
								// The unit text picks the formulas below; only "天", "周" and "年"
								// are handled.
								String day=p.getUnit().getText();
								intervals.setText((p.getIntervals()));
								mDay.setText("期限("+day+")");
								name.setText((p.getName()));
								
								rates=AppGlobal.setScale(Double.parseDouble(p.getRate()));
								rate.setText(rates+"%");
                                double horc=Double.parseDouble(rates);
                                // Sample earning on 10,000 is h = rate × 10000 and y = h ×
                                // intervals. With unit "天", rate 8.00 and 7 intervals: y = 80000 ×
                                // 7 = 560000, and 560000 / 360 / 100 ≈ 15.56. "周" multiplies the
                                // daily figure by 7, and "年" divides by 100 only.
                                double h=horc * 10000.0;
								double y= h * Double.parseDouble(p.getIntervals()+"");
								String shouyi="";
								// If the unit matches none of the three, shouyi stays "" and
								// mMatures keeps its earlier value.
								if(day.equals("天")){
									shouyi=AppGlobal.setScale(y /360/ 100);
									// mMatures uses AppGlobal.MONEY, parsed as a double, as the
									// principal and applies one unit of the rate, without the
									// intervals count used for shouyi.
									mMatures=AppGlobal.setScale(Double.parseDouble(AppGlobal.MONEY)* horc /360/ 100);
								}else if(day.equals("周")){
									shouyi=AppGlobal.setScale((y /360/ 100)*7);
									mMatures=AppGlobal.setScale((Double.parseDouble(AppGlobal.MONEY) * horc /360/ 100)*7);
								}else if(day.equals("年")){
									shouyi=AppGlobal.setScale(y /100);
									mMatures=AppGlobal.setScale(Double.parseDouble(AppGlobal.MONEY)* horc /100);
								}
								String text="收益试例：购买10,000.00元,预计收益"+shouyi+"元";
								SpannableStringBuilder style = new SpannableStringBuilder(text);
								// The indices fit this exact literal. Characters 7 to 15 are
								// "10,000.00". The second span starts at 22, just after "预计收益",
								// and ends before the final "元", so it colors only shouyi. Editing
								// the literal means recounting both ranges.
								style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabtextcolor_check)), 7, 16,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabtextcolor_check)), 22,text.length()-1,
										Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

								miaosu.setText(style);
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "请求失败！", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap();
				headers.put("Cookie",cookie);
				return headers;
			}
		};
		queue.add(request);
	}

}
