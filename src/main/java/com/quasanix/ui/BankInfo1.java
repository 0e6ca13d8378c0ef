/*
 * Lets the user enter a card number for the bank already chosen in AppGlobal and starts binding
 * that card according to AppGlobal.verifyMethod. For PAYMENT_VERIFY it posts the card to
 * /bank/add.json with the saved session cookie. The reply's status decides the next step: go back
 * to MainActivity, go to a pay-password screen, or show a loading overlay and poll
 * /bank/getBankCard.json. The poll reschedules itself through handler every 3 seconds until
 * verified.value is 2 or 3 or the counter runs out. The add callback must set cardId and
 * popupWindow before polling starts, because getBankCard reads both.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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

/**
 * 
 * 绑定银行卡卡号输入界面
 *
 */
public class BankInfo1 extends Activity{

	TextView bankName,realname;
	/**
	 * Read in init from the "Cookie" preferences and sent as the Cookie header on both requests;
	 * if nothing was saved it is the empty default.
	 */
	String cookie;
	/**
	 * Created in init, shared by add and getBankCard, and stopped in onDestroy.
	 */
	RequestQueue queue = null;
	ImageView bankImg;//银行图片
	String BankId;//输入的银行卡卡号
	/**
	 * cardId is set from the add.json reply and then posted by every getBankCard call.
	 */
	String cardId,status;
	EditText etIdCard;//银行卡卡号文本框
	/**
	 * Set to "lianlian" just before add; getBankCard compares it with "yinlian" to choose between
	 * the web-page route and the pay-password route when verification succeeds.
	 */
	String taodong;//通道
	/**
	 * Created only when add.json returns a pending status; the poll's final outcomes, parse errors
	 * and network errors dismiss it.
	 */
	PopupWindow popupWindow;
	Handler handler = new Handler();
	/**
	 * Counts scheduled polls: add's reply triggers the first query directly, then runs with num 1
	 * to 19 each query again, and the run at 20 gives up, so there are at most 20 queries spaced
	 * about 3 seconds apart.
	 */
	int num = 1;
	
	//轮询绑卡状态，超过次数后回到主界面
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if(num<20){
				getBankCard();
				num++;
			}else{
				// Takes down the loading overlay before leaving, since the poll stops here.
				popupWindow.dismiss();
				// CLEAR_TOP finishes any activities above
				// an existing MainActivity in the task, so the user lands back on it.
				Toast.makeText(getApplicationContext(), "认证状态查询超时，正在跳转到主界面...", Toast.LENGTH_LONG).show();
				Intent i = new Intent(BankInfo1.this,MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_info1);
		init();
	}
	
	private void init(){
		queue = Volley.newRequestQueue(BankInfo1.this);
		SharedPreferences settings = getSharedPreferences("Cookie",  
				Activity.MODE_PRIVATE);
		// Defaults to an empty string, so requests then carry an empty Cookie header.
		cookie = settings.getString("rawCookies", "");
		
		etIdCard = (EditText)findViewById(R.id.etIdCard);
		bankName = (TextView)findViewById(R.id.bankName);
		bankImg = (ImageView)findViewById(R.id.bankImg);
		realname = (TextView)findViewById(R.id.realname);
		realname.setText(AppGlobal.NAME);
		// The icon is picked by exact match on the bank name; a name outside this list leaves
		// bankImg's background unchanged.
		String name = AppGlobal.BANK;
		bankName.setText(name);
		if(name.equals("北京银行")){
			bankImg.setBackgroundResource(R.drawable.icon_bjyh);
		}else if(name.equals("储蓄银行")){
			bankImg.setBackgroundResource(R.drawable.icon_cxyh);
		}else if(name.equals("光大银行")){
			bankImg.setBackgroundResource(R.drawable.icon_gdyh);
		}else if(name.equals("工商银行")){
			bankImg.setBackgroundResource(R.drawable.icon_gsyh);
		}else if(name.equals("建设银行")){
			bankImg.setBackgroundResource(R.drawable.icon_jsyh);
		}else if(name.equals("农业银行")){
			bankImg.setBackgroundResource(R.drawable.icon_nyyh);
		}else if(name.equals("平安银行")){
			bankImg.setBackgroundResource(R.drawable.icon_payh);
		}else if(name.equals("兴业银行")){
			bankImg.setBackgroundResource(R.drawable.icon_xyyh);
		}else if(name.equals("中国银行")){
			bankImg.setBackgroundResource(R.drawable.icon_zgyh);
		}else if(name.equals("招商银行")){
			bankImg.setBackgroundResource(R.drawable.icon_zsyh);
		}else if(name.equals("广发银行")){
			bankImg.setBackgroundResource(R.drawable.icon_gfyh);
		}else if(name.equals("华夏银行")){
			bankImg.setBackgroundResource(R.drawable.icon_hxyh);
		}else if(name.equals("交通银行")){
			bankImg.setBackgroundResource(R.drawable.icon_jtyh);
		}else if(name.equals("民生银行")){
			bankImg.setBackgroundResource(R.drawable.icon_msyh);
		}else if(name.equals("浦发银行")){
			bankImg.setBackgroundResource(R.drawable.icon_pfyh);
		}else if(name.equals("上海银行")){
			bankImg.setBackgroundResource(R.drawable.icon_shyh);
		}else if(name.equals("中信银行")){
			bankImg.setBackgroundResource(R.drawable.icon_zxyh);
		}
		// The back control closes only this screen.
		findViewById(R.id.mBIback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//点击下一步，获取到银行卡号
		findViewById(R.id.addBankCardNext).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				BankId = etIdCard.getText().toString();
				// Only exactly empty text is rejected; for example, a single space passes and is
				// sent as the account.
				if(BankId.equals("")){
					Toast.makeText(getApplicationContext(), "请输入银行卡号", Toast.LENGTH_LONG).show();
				}else{
					// Stored globally before branching, so every verify method sees the entered
					// number.
					AppGlobal.Account = BankId;
					// SMS verification skips add here and continues on InputPhone, flagged with
					// IsOne="more".
					if(AppGlobal.verifyMethod.equals("BANK_SMSCODE")){
						Intent i = new Intent();
						i.setClass(BankInfo1.this,InputPhone.class);
						i.putExtra("IsOne", "more");
						startActivity(i);
						return ;
					}else if(AppGlobal.verifyMethod.equals("PAYMENT_VERIFY")){
						taodong="lianlian";
						add();
					}else if(AppGlobal.verifyMethod.equals("BANK_VERIFYPWD")){
						Toast.makeText(getApplicationContext(), "暂未开通银联通道", Toast.LENGTH_LONG).show();
						
						return ;
					}
					
				}
			}
		});
	}
	
	//添加银行卡的请求
		public void add(){
			// The Cookie header, plus form fields built lazily in getParams from BankId and
			// AppGlobal.CODE at send time.
			StringRequest request = new StringRequest(Method.POST,AppGlobal.GLOBAL_URL+"/bank/add.json",
							new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					System.out.println("添加更多银行卡=="+response);
					try {
						JSONObject obj = new JSONObject(response);
						// When success is false, the server's message is shown and the user stays
						// on this screen to retry.
						boolean success = obj.getBoolean("success");
						if(success){
							JSONObject data = obj.getJSONObject("data");
							// Kept in the field for the poll and in AppGlobal.CARDID for later
							// screens.
							cardId = data.getString("cardId");
							AppGlobal.CARDID = cardId;
							status = data.getString("status");
							// FAILED returns to the main screen, OK and HOLD go straight to the
							// pay password, and any other status is treated as pending and polled.
							if(status.equals("FAILED")){
								Toast.makeText(getApplicationContext(), "认证失败，请检查信息输入是否有误，正在跳转到主界面...", Toast.LENGTH_LONG).show();
								Intent i = new Intent(BankInfo1.this,MainActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}else if(status.equals("OK") || status.equals("HOLD")){
								// The toast shows ROrW itself, so it may show an empty string.
								Toast.makeText(getApplicationContext(), AppGlobal.ROrW, Toast.LENGTH_LONG).show();
								// An empty ROrW leads to InputPayPassword with record "wuka";
								// otherwise InputPayPassword3 receives ROrW as "name".
								if(AppGlobal.ROrW.equals("")){
									Intent i = new Intent(BankInfo1.this,InputPayPassword.class);
									i.putExtra("record", "wuka");
									startActivity(i);
								}else{
									Intent i = new Intent(BankInfo1.this,InputPayPassword3.class);
									i.putExtra("name", AppGlobal.ROrW);
									startActivity(i);
								}
							}else{
								// A full-screen, focusable popup anchored on bankImg covers the
								// form while the status is polled.
								View v = getLayoutInflater().inflate(R.layout.activity_load, null, false);
								popupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
								popupWindow.showAtLocation(bankImg, Gravity.CENTER, 0, 0);
								//查询绑卡状态
								getBankCard();
							}
						}else{
							String message = obj.getString("message");
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						Toast.makeText(getApplicationContext(), e1.toString(), Toast.LENGTH_LONG).show();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					// No overlay exists yet at this point, so there is nothing to dismiss.
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
				}
			}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String,String> headers = new HashMap<String, String>();
					headers.put("Cookie", cookie);
					return headers;
				}
				
				@Override
				protected Map<String,String> getParams(){  
	                Map<String,String> map = new HashMap<String, String>();  
	                map.put("bankCode", AppGlobal.CODE);
					// mobile and mobileCode are sent as empty strings on this path; only the bank
					// code and the card number carry values.
					map.put("mobile", "");
					map.put("account", BankId);
					map.put("mobileCode", "");
	                return map;  
	            }
			};
			queue.add(request);
		}
		
		//查询绑卡状态
		public void getBankCard(){
			// Each call sends one request; rescheduling happens only in the reply handler, so at
			// most one poll is in flight at a time.
			StringRequest request = new StringRequest(Method.POST,AppGlobal.GLOBAL_URL+"/bank/getBankCard.json",
					new Response.Listener<String>() {
						
						@Override
						public void onResponse(String response) {
							System.out.println("是否添加成功=="+response);
							try {
								JSONObject obj = new JSONObject(response);
									// The reply is read as data.verified.value without a success
									// check; if any key is missing, the catch block ends polling.
									JSONObject data = obj.getJSONObject("data");
									JSONObject verified = data.getJSONObject("verified");
									int value = verified.getInt("value");
									// 2 and 3 are final results, so the overlay goes away before
									// navigating; any other value keeps it up.
									if(value == 2 || value == 3){
										popupWindow.dismiss();
									}
									if(value == 2){
										// The "yinlian" route passes pgRetUrl and each formParam
										// field to OtherWebView; formParam is read both as raw
										// text and as an object.
										if(taodong.equals("yinlian")){
											String pgRetUrl = data.getString("pgRetUrl");
											String message = data.getString("message");
											if(pgRetUrl != null){
												String formParam = data.getString("formParam");
												JSONObject formParamObj = data.getJSONObject("formParam");
												String orderKey = formParamObj.getString("orderKey");
												String merchantId = formParamObj.getString("merchantId");
												String merchantOrderTime = formParamObj.getString("merchantOrderTime");
												String sign = formParamObj.getString("sign");
												String merchantOrderId = formParamObj.getString("merchantOrderId");
												String pgRetUrlParam = formParamObj.getString("pgRetUrl");
												Intent i = new Intent();
												i.setClass(BankInfo1.this, OtherWebView.class);
												i.putExtra("tongdao", "yinlian");
												i.putExtra("forwardUrl", pgRetUrl);
												i.putExtra("formParam", formParam);
												i.putExtra("orderKey", orderKey);
												i.putExtra("merchantId", merchantId);
												i.putExtra("merchantOrderTime", merchantOrderTime);
												i.putExtra("sign", sign);
												i.putExtra("merchantOrderId", merchantOrderId);
												i.putExtra("pgRetUrl1", pgRetUrlParam);
												startActivity(i);
											}else{
												Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
											}
										}else{
											// Same pay-password routing as the OK/HOLD branch in
											// add.
											if(AppGlobal.ROrW.equals("")){
												Intent i = new Intent(BankInfo1.this,InputPayPassword.class);
												i.putExtra("record", "wuka");
												startActivity(i);
											}else{
												Intent i = new Intent(BankInfo1.this,InputPayPassword3.class);
												i.putExtra("name", AppGlobal.ROrW);
												startActivity(i);
											}
										}
									}else if(value == 3){
										Toast.makeText(getApplicationContext(), "认证失败，请检查信息输入是否有误，正在跳转到主界面...", Toast.LENGTH_LONG).show();
										Intent i = new Intent(BankInfo1.this,MainActivity.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}else{
										// The next query runs through the runnable after 3
										// seconds, which also advances num toward the 20 limit.
										handler.postDelayed(runnable, 3000);
									}
							} catch (JSONException e1) {
								e1.printStackTrace();
								// A parse error stops polling: the overlay is removed and nothing
								// is rescheduled.
								popupWindow.dismiss();
								Toast.makeText(getApplicationContext(), e1.toString(), Toast.LENGTH_LONG).show();
							}
						}
					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError arg0) {
					// A network failure also ends polling, because only a successful reply
					// reschedules.
					popupWindow.dismiss();
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
				}
			}){
				@Override  
				public Map<String, String> getHeaders() throws AuthFailureError {  
					Map<String,String> headers = new HashMap<String,String>();  
					headers.put("Cookie", cookie); 
					return headers;  
				}  
				@Override
				protected Map<String,String> getParams(){  
					Map<String,String> map = new HashMap<String, String>();  
					// Uses the cardId from add's reply; before add succeeds it is still null.
					map.put("cardId", cardId); 
					return map;  
				} 
			};
			queue.add(request);
		}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// no more polls once the screen is gone
		handler.removeCallbacks(runnable);
		// Stops the queue's dispatchers, so requests still pending are not sent.
		queue.stop();
	}
}
