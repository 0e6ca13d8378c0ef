/*
 * Payment-result screen. It takes a trade code from the starting intent's "code" extra, posts it
 * to the payment query endpoint with the stored cookie, and fills the status and trade detail
 * views from the reply. The back control finishes the screen, the home control opens MainActivity,
 * and onDestroy stops the request queue that onCreate created.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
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

//认购支付结果
public class CertificationPay extends Activity{
	RequestQueue queue = null;
	String cookie;//cookie密钥
	TextView mStatus;
	TextView mMoney;
	TextView mName;
	TextView mTime;
	TextView payWay;
	TextView mNo;
	/**
	 * Trade code from the intent; it is null if the extra is absent, and getParams sends this
	 * field.
	 */
	String code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certification_pay);
		queue = Volley.newRequestQueue(this);
		SharedPreferences app = this.getSharedPreferences("Cookie",MODE_PRIVATE);
		cookie = app.getString("rawCookies", "");
		Intent intent=getIntent();
		code=intent.getStringExtra("code");
		mStatus=(TextView)findViewById(R.id.mStatus);
		mMoney=(TextView)findViewById(R.id.mMoney);
		mName=(TextView)findViewById(R.id.mName);
		mTime=(TextView)findViewById(R.id.mTime);
		payWay=(TextView)findViewById(R.id.payWay);
		mNo=(TextView)findViewById(R.id.mNo);
		findViewById(R.id.mCPback).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});findViewById(R.id.mBackMain).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts MainActivity without finishing this screen, so this screen stays on the
				// back stack.
				Intent i=new Intent(CertificationPay.this,MainActivity.class);
				startActivity(i);
				
			}
		});
		query();
	}
	// 查询交易结果
		public void query() {
			// Reads success, then data.status.value and data.trade with amount, code, paymentTime,
			// tradeType.text and description; a false success shows the server's message instead.
			StringRequest request = new StringRequest(Method.POST,
					AppGlobal.GLOBAL_URL + "/payment/query.json",
					new Response.Listener<String>() {

						@Override
						public void onResponse(String ret) {
							System.out.println("查询支付结果============" + ret);

							try {
								JSONObject obj = new JSONObject(ret);
								boolean succes=obj.getBoolean("success");
								if(succes){
									JSONObject data=obj.getJSONObject("data");
									JSONObject status=data.getJSONObject("status");
									int value=status.getInt("value");
									// A status value of 2 reads as bought, 3 as failed, and any
									// other value as still paying.
									if(value==2){
										mStatus.setText("恭喜，购买成功！");
									}else if(value==3){
										mStatus.setText("购买失败！");
									}else{
										mStatus.setText("支付中！");
									}
									// The status text is set before the trade object is read, so a
									// reply without trade keeps the status, fills no details and
									// lands in the catch.
									JSONObject trade=data.getJSONObject("trade");
									String amount=trade.getString("amount");
									// This local code is the trade serial from the reply and
									// shadows the field; getParams still sends the intent's code.
									String code=trade.getString("code");
									String paymentTime=trade.getString("paymentTime");
									JSONObject tradeType=trade.getJSONObject("tradeType");
									String pWay=tradeType.getString("text");
									String description=trade.getString("description");
									mMoney.setText("￥"+AppGlobal.setScale(Double.parseDouble(amount)));
									mName.setText("认购产品:  "+description);
									mNo.setText("交易流水:  "+code);
									mTime.setText("交易时间:  "+paymentTime);
									payWay.setText("支付方式:  "+pWay);
								}else{
									String message=obj.getString("message");
									Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
								}
							
							} catch (JSONException e) {

								e.printStackTrace();
								 // A parse error shows the exception text itself in a toast and
								 // also prints it.
								 Toast.makeText(getApplicationContext(),
								 e.toString(), Toast.LENGTH_LONG) .show();
								 
								 System.out.println("e.toString()==="+e.toString());
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(CertificationPay.this, "请求失败！", Toast.LENGTH_LONG).show();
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
					map.put("tradeCode", code);
					return map;
				}
			};
			queue.add(request);
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the dispatcher threads of the queue created in onCreate when the screen goes away.
		queue.stop();
	}
}
