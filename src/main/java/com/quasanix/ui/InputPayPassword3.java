/*
 * Takes a six-digit pay password and sends a recharge or a draw request, chosen by the "name"
 * extra, while a full-screen loading popup covers the screen. The recharge reply either hands off
 * to OtherWebView with the server's forward URL and form data or, when none is given, starts
 * polling the payment status through query and runnable every 3 seconds. Polling stops at a final
 * status or at the attempt limit. Shared fields carry the cookie, the password, and the trade code
 * and order number set by one reply and read by the next request. onDestroy cancels pending polls
 * and stops the queue.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.amberwhitesky.pwd.GridPasswordView;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现充值
 *
 */
public class InputPayPassword3 extends Activity{
	
	Button confirmBtn;
	String password="";
	GridPasswordView paypassword;
	RequestQueue queue=null;
	/**
	 * name selects the request. code and orderNo come from the recharge reply and feed query and
	 * the bill-details screen.
	 */
	String cookie,name,code,orderNo;
	/**
	 * Last status read by query.
	 */
	int value;
	/**
	 * Loading overlay, inflated once; width and height -1 mean match parent and the last argument
	 * makes it focusable, so it covers the screen until a reply handler dismisses it.
	 */
	PopupWindow popupWindow;
	/**
	 * Created with the activity on the main thread, so delayed polls and their UI work run there.
	 */
	Handler handler=new Handler();
	/**
	 * Poll counter starting at 1. It is never reset, so the limit covers every poll this screen
	 * makes.
	 */
	int num=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_pay_password);
		queue = Volley.newRequestQueue(this);
		SharedPreferences prefers = getSharedPreferences("Cookie", MODE_PRIVATE);
		cookie = prefers.getString("rawCookies", "");
		LayoutInflater inflater=getLayoutInflater();
		View v=inflater.inflate(R.layout.activity_load, null, false);
		popupWindow=new PopupWindow(v, -1, -1, true);
		name=getIntent().getStringExtra("name");
		confirmBtn=(Button) findViewById(R.id.confirmBtn);
		
		paypassword=(GridPasswordView) findViewById(R.id.paypassword);
		paypassword.setOnPasswordChangedListener(passlistener);
		
		findViewById(R.id.mIPPback).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Off before the overlay appears so that the request goes out once; none of the
				// reply handlers turns it back on.
				confirmBtn.setEnabled(false);
				popupWindow.showAtLocation(paypassword,Gravity.CENTER, 0, 0);
				// "withdrawal" runs rachargeOrder, which uses the recharge endpoint; every other
				// value runs drawOrder, which uses the draw endpoint.
				if(name.equals("withdrawal")){
					rachargeOrder();
				}else{
					drawOrder();
				}
				
			}
		});
		
		findViewById(R.id.payPassword).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(InputPayPassword3.this, ForgotPassword.class);
				i.putExtra("titleName", "password");
				startActivity(i);
			}
		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// only six digits, and no request still running under the overlay
		confirmBtn.setEnabled(paypassword.getText().length() == 6 && !popupWindow.isShowing());
	}
	
	public void drawOrder(){
		// POSTs amount and cardId from AppGlobal with the password; success opens bill details for
		// data.trade.orderNo.
		StringRequest request=new StringRequest(Method.POST, AppGlobal.GLOBAL_URL+"/draw/drawOrder.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				System.out.println("提现接口==========="+arg0);
				try {
					JSONObject object=new JSONObject(arg0);
					boolean s=object.getBoolean("success");
					String massage=object.getString("message");
					// The overlay is dismissed once success and message have been read, before
					// either branch runs.
					popupWindow.dismiss();
					if(s){
						Toast.makeText(getApplicationContext(), "提现成功！", Toast.LENGTH_LONG).show();
						JSONObject data=object.getJSONObject("data");
						JSONObject trade=data.getJSONObject("trade");
						
						orderNo=trade.getString("orderNo");
						Intent intent=new Intent(InputPayPassword3.this,MyBillDetails.class);
						intent.putExtra("no", orderNo);
						intent.putExtra("flag", "web");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						
					}else{
						Toast.makeText(getApplicationContext(), massage, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					popupWindow.dismiss();
					Toast.makeText(InputPayPassword3.this, "请求失败！", Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(InputPayPassword3.this, "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		}){
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers=new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map=new HashMap<String, String>();
				map.put("amount", AppGlobal.MONEY);
				map.put("cardId", AppGlobal.CARDID);
				map.put("password", password);
				// log the parameters without the password
				Map<String, String> logMap=new HashMap<String, String>(map);
				logMap.remove("password");
				System.out.println("提现接口==========="+logMap);
				return map;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
		queue.add(request);

	}
	
	public void rachargeOrder(){
		// Sends the same fields as drawOrder to the recharge endpoint; the reply chooses between
		// an external payment page and polling.
		StringRequest request=new StringRequest(Method.POST, AppGlobal.GLOBAL_URL+"/recharge/rachargeOrder.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				System.out.println("充值========"+arg0);
				try {
					JSONObject object=new JSONObject(arg0);
					boolean s=object.getBoolean("success");
					if(s){
						JSONObject data=object.getJSONObject("data");
						JSONObject paymentResul=data.getJSONObject("paymentResult");
						String forwardUrl=paymentResul.getString("forwardUrl");
						JSONObject trade=data.getJSONObject("trade");
						// Both kept in fields: query sends code as tradeCode, and orderNo is the
						// bill opened at the end.
						code=trade.getString("code");
						orderNo=trade.getString("orderNo");
						// getString returns the text "null" for a JSON null, so this literal check
						// detects an absent forward URL. In that case the overlay stays up while
						// query polls.
						if(!forwardUrl.equals("null")){
							popupWindow.dismiss();
							String formParam=paymentResul.getString("formParam");
							// Passes the URL, form parameters, trade code and order number to
							// OtherWebView; this screen stays in the back stack.
							Intent intent=new Intent(InputPayPassword3.this,OtherWebView.class);
							intent.putExtra("forwardUrl", forwardUrl);
							intent.putExtra("formParam", formParam);
							intent.putExtra("code", code);
							intent.putExtra("no", orderNo);
							startActivity(intent);
						}else{
							query();
						}
						
					}else{
						popupWindow.dismiss();
						String msg=object.getString("message");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					popupWindow.dismiss();
					Toast.makeText(InputPayPassword3.this, "请求失败！", Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(InputPayPassword3.this, "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers=new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map=new HashMap<String, String>();
				map.put("amount", AppGlobal.MONEY);
				map.put("cardId", AppGlobal.CARDID);
				map.put("password", password);
				return map;
			}
			
		};
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
		queue.add(request);
		
	}
	
	public void query(){
		// Asks for the status of the trade in code. Unlike the other requests it sets no retry
		// policy, so the queue's default applies. rachargeOrder runs it once, and runnable runs it
		// again while the status stays 1.
		StringRequest sq=new StringRequest(Method.POST, AppGlobal.GLOBAL_URL+"/payment/query.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				System.out.println("=查询支付结果============"+arg0);
				try {
					JSONObject object=new JSONObject(arg0);
					// This reply has no success flag; a missing data or status object goes to the
					// catch.
					JSONObject data=object.getJSONObject("data");
					JSONObject status=data.getJSONObject("status");
					// 2 is finished and opens bill details; 3 shows the trade's message; 1 polls
					// again after 3 s. Any other value ends polling.
					value=status.getInt("value");
					if(value==2){
						popupWindow.dismiss();
						Intent intent=new Intent(InputPayPassword3.this,MyBillDetails.class);
						intent.putExtra("flag", "web");
						intent.putExtra("no", orderNo);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}else if(value==3){
						popupWindow.dismiss();
						JSONObject trade=data.getJSONObject("trade");
						String msg=trade.getString("message");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					}else if(value==1){
						// still pending: poll again later
						handler.postDelayed(runnable, 3000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					popupWindow.dismiss();
					// Unlike the other handlers, a parse error here shows its own text.
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(InputPayPassword3.this, "请求失败！", Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
		}){
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers=new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
			
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map=new HashMap<String, String>();
				map.put("tradeCode", code);
				return map;
			}
			
		};
		queue.add(sq);
	}
	
	/**
	 * Each run polls again while num < 20 and then counts up. num starts at 1 and the first query
	 * comes from rachargeOrder, so a trade that stays at 1 is queried 20 times across 20 waits of
	 * 3 s (at least 60 s), and the 20th run gives up.
	 */
	Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			if(num<20){
				query();
				num++;
			}else{
				// With no final status known, the timeout opens the bill list rather than a single
				// bill.
				popupWindow.dismiss();
				Toast.makeText(getApplicationContext(), "订单查询超时，正在跳转到账单记录...", Toast.LENGTH_LONG).show();
				Intent intent=new Intent(InputPayPassword3.this,MyBill.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	};
	
	GridPasswordView.OnPasswordChangedListener passlistener=new GridPasswordView.OnPasswordChangedListener() {
		
		@Override
		public void onMaxLength(String str) {
			// Only complete entries reach password; deletions leave it as it was.
			password=str;
		}
		
		@Override
		public void onChanged(String str) {
			// Exactly six characters enable the button and give it the active background; any
			// other length greys it out and turns it off.
			if(str.length()!=6){
				confirmBtn.setEnabled(false);
				confirmBtn.setBackgroundResource(R.drawable.round_button_gray);	
			}else{
				confirmBtn.setEnabled(true);
				confirmBtn.setBackgroundResource(R.drawable.round_button);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// no more polls once the screen is gone
		handler.removeCallbacks(runnable);
		// Stops this screen's own queue, created in onCreate, so its dispatcher threads end with
		// the activity.
		queue.stop();
	}
}
