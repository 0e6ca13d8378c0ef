/*
 * Collects a six-digit pay password and sends it to the server in Volley POST requests that carry
 * the session cookie saved in the "Cookie" preferences. The confirm tap chooses by the "name"
 * intent extra: "RollOut" makes one turnOut call, and any other value runs submit. Submit's
 * success stores the new order number and only then starts paymentOrder, which needs it. The
 * password and orderNo fields are written by listeners and replies, and are read when Volley
 * builds each request body. Results appear as toasts and, on success, by opening MyBillDetails for
 * the order number.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

public class InputPayPassword2 extends Activity{
	/**
	 * Enabled only by the password listener when exactly six digits are present; each tap turns it
	 * off so that one tap sends one request.
	 */
	Button confirmBtn;
	/**
	 * Set only by onMaxLength, so it holds the last complete entry. Deleting digits leaves it
	 * unchanged, and the disabled button keeps that stale value from being sent.
	 */
	String password="";
	GridPasswordView paypassword;
	RequestQueue queue=null;
	/**
	 * cookie is the raw string saved under "rawCookies", or empty if none is saved. orderNo is
	 * written by submit's reply and read by paymentOrder.
	 */
	String cookie,orderNo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_pay_password);
		queue = Volley.newRequestQueue(this);
		SharedPreferences prefers = getSharedPreferences("Cookie", MODE_PRIVATE);
		cookie = prefers.getString("rawCookies", "");
		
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
				// Turned off before sending. No response handler turns it back on; only a change
				// to the entered digits does.
				confirmBtn.setEnabled(false);
				// "RollOut" takes the single-request path. Every other value goes through the
				// two-step order and payment.
				if(getIntent().getStringExtra("name").equals("RollOut")){
					turnOut();
				}else{
					submit();
				}
				
			}
		});
		
		findViewById(R.id.payPassword).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(InputPayPassword2.this, ForgotPassword.class);
				i.putExtra("titleName", "password");
				startActivity(i);
			}
		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back, for example from ForgotPassword, keeps confirm off until six digits are
		// entered, and after a tap until the entry changes, so a payment is not sent twice.
		confirmBtn.setEnabled(paypassword.getText().length() == 6 && confirmBtn.isEnabled());
	}

	/**
	 * 转出
	 */
	public void turnOut(){
		// POSTs AppGlobal.MONEY with paymentMethod "1", an empty cardId and the password. On
		// success the reply must hold data.state.value and data.no.
		StringRequest sr=new StringRequest(Method.POST, AppGlobal.GLOBAL_URL+"/assets/turnOut.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				System.out.println("活期产品转出==="+arg0);
				try {
					JSONObject object=new JSONObject(arg0);
					boolean suc=object.getBoolean("success");
					if(suc){
						// data.no is read before the state check, so a reply without it falls into
						// the catch and opens nothing. With it, bill details open whether or not
						// the state value was "success", after the matching toast.
						JSONObject data=object.getJSONObject("data");
						JSONObject state=data.getJSONObject("state");
						String no=data.getString("no");
						if(state.getString("value").equals("success")){
							Toast.makeText(InputPayPassword2.this.getApplicationContext(), "转出成功", Toast.LENGTH_LONG).show();
							
						}else{
							
							String msg=object.getString("message");
							Toast.makeText(InputPayPassword2.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
						Intent intent=new Intent(InputPayPassword2.this,MyBillDetails.class);
						// If a MyBillDetails is already in the task, CLEAR_TOP finishes everything
						// above it, including this screen; otherwise a new one starts on top.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("no", no);
						intent.putExtra("flag", "web");
						startActivity(intent);
					}else{
						String msg=object.getString("message");
						Toast.makeText(InputPayPassword2.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A malformed reply is only printed, so the user sees no toast and the button
					// stays off.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(InputPayPassword2.this.getApplicationContext(), "请求失败！", Toast.LENGTH_LONG).show();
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
				map.put("paymentMethod", "1");
				map.put("money", AppGlobal.MONEY);
				map.put("cardId", "");
				map.put("payPass", password);
				return map;
			}
			
		};
		// A 20 000 ms timeout, 0 retries and a backoff multiplier of 1.0 give one attempt only, so
		// Volley never resends this payment POST when the server is slow.
		sr.setRetryPolicy(new DefaultRetryPolicy(20*1000, 0, 1.0f));
		queue.add(sr);
	}

	
	/**
	 * 提交订单
	 */
	public void submit(){
		// First step of a purchase. POSTs the order fields held in AppGlobal (id, no, type, money)
		// with an empty couponId and the password; the new order number comes from model.no, not
		// data.
		StringRequest request=new StringRequest(Method.POST, AppGlobal.GLOBAL_URL+"/payment/submit.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				System.out.println("=订单提交============"+arg0);
				try {
					JSONObject object= new JSONObject(arg0);
					boolean su=object.getBoolean("success");
					if(su){
						JSONObject data=object.getJSONObject("model");
						// Stored before the next call because paymentOrder's getParams reads
						// orderNo when Volley builds that request.
						orderNo=data.getString("no");
						paymentOrder();
					}else{
						String msg=object.getString("message");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(InputPayPassword2.this, "请求失败！", Toast.LENGTH_LONG).show();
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
				map.put("id", AppGlobal.ID);
				map.put("no", AppGlobal.NO);
				map.put("type", AppGlobal.TYPE);
				map.put("money",AppGlobal.MONEY);
				map.put("couponId", "");
				map.put("payPass", password);
				// log the parameters without the pay password
				Map<String, String> logMap=new HashMap<String, String>(map);
				logMap.remove("payPass");
				System.out.println("订单提交===="+logMap);
				return map;
			}
			
		};
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
		queue.add(request);
	}
	
	/**
	 * 提交支付
	 */
	public void paymentOrder(){
		
		// Second step, run only from submit's success: pays the stored order with methods
		// "TRIALPAY", the password under the key "password", AppGlobal.rewardId and the amount.
		StringRequest  sr=new StringRequest(Method.POST, AppGlobal.GLOBAL_URL+"/payment/paymentOrder.json", new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				System.out.println("提交支付=============="+arg0);
				try {
					JSONObject object=new JSONObject(arg0);
					boolean su=object.getBoolean("success");
					if(su){
						JSONObject data=object.getJSONObject("data");
						// The result is discarded; this line only sends a reply without data.trade
						// into the catch block.
						data.getJSONObject("trade");
						JSONObject status=data.getJSONObject("status");
						// The status is compared as text; only "2" counts as paid and opens bill
						// details for the order number from submit.
						if(status.getString("value").equals("2")){
							Toast.makeText(getApplicationContext(), "交易成功!", Toast.LENGTH_LONG).show();
							Intent intent=new Intent(InputPayPassword2.this,MyBillDetails.class);
							intent.putExtra("no", orderNo);
							intent.putExtra("flag", "web");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							
						}else{
							Toast.makeText(getApplicationContext(), "交易失败,请与客服联系!", Toast.LENGTH_LONG).show();
						}
						
					}else{
						String msg=object.getString("message");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						// A refused payment shows the server message and returns to MainActivity,
						// clearing the screens above it if it is already in the task.
						Intent i=new Intent(InputPayPassword2.this,MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(InputPayPassword2.this, "请求失败！", Toast.LENGTH_LONG).show();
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
				map.put("orderNo", orderNo);
				map.put("TradeType", "");
				map.put("methods", "TRIALPAY");
				map.put("password", password);
				map.put("rewardId", AppGlobal.rewardId);
				map.put("cardId", "");
				map.put("description", "现金券兑换");
				map.put("amount", AppGlobal.MONEY);
				// log the parameters without the password
				Map<String, String> logMap=new HashMap<String, String>(map);
				logMap.remove("password");
				System.out.println("提交支付=========="+logMap);
				return map;
			}
			};
			sr.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
			queue.add(sr);
		
	}
	
	/**
	 * onMaxLength fires with the full entry and is the only place that sets password. onChanged
	 * keeps the button's enabled state and background in step with the length.
	 */
	GridPasswordView.OnPasswordChangedListener passlistener=new GridPasswordView.OnPasswordChangedListener() {
		
		@Override
		public void onMaxLength(String str) {
			password=str;
		}
		
		@Override
		public void onChanged(String str) {
			if(str.length()!=6){
				confirmBtn.setEnabled(false);
				confirmBtn.setBackgroundResource(R.drawable.round_button_gray);	
			}else{
				confirmBtn.setEnabled(true);
				confirmBtn.setBackgroundResource(R.drawable.round_button);
			}
		}
	};
}
