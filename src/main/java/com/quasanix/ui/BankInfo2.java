/*
 * Collects a bank-card number for the bank chosen earlier in AppGlobal.BANK and starts binding it
 * by the method in AppGlobal.verifyMethod. The SMS method moves on to InputPhone; the
 * payment-channel method posts the card to addFirst; the remaining method only shows a toast.
 * addFirst stores the returned cardId and branches on its status. A pending status opens a
 * full-screen loading popup and starts getBankCard polling, which the handler and runnable repeat
 * every 3 seconds and count in num. The fields cookie, BankId, cardId, taodong and popupWindow
 * carry state between these steps, so addFirst must set cardId and popupWindow before any poll
 * runs.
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
import com.android.volley.Request;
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

public class BankInfo2 extends Activity{

	EditText etbankID;
	/**
	 * Set from the text field on each "next" tap and read by addFirst's getParams when Volley
	 * builds the request body.
	 */
	String BankId=null;
	/**
	 * Created in init and stopped in onDestroy; both requests in this screen go through it.
	 */
	RequestQueue queue=null;
	/**
	 * Raw cookie string loaded in init, empty when none was saved, and sent as the Cookie header
	 * on every request.
	 */
	String cookie;
	ImageView bankImg;
	TextView bankName;
	/**
	 * Created only in addFirst's pending-status branches; getBankCard and the runnable dismiss it,
	 * so polling is only reached after it exists.
	 */
	PopupWindow popupWindow;
	/**
	 * Built when the activity is constructed, so the delayed runnable runs on that same thread.
	 */
	Handler handler=new Handler();
	/**
	 * Starts at 1 and is never reset. The first poll comes straight from addFirst, then the
	 * runnable runs polls 2 to 20 with num 1 to 19. On the next run, num is 20 and it times out.
	 * That makes 20 polls with about 3 s between them, roughly 60 s.
	 */
	int num=1;//认证状态查询次数
	String cardId;//查询认证结果时需要
	String status;
	/**
	 * Set to "lianlian" before addFirst runs; addFirst reads it to choose between the two response
	 * branches.
	 */
	String taodong;//判断走哪个通道
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_info2);
		init();
	}
	private void init() {
		queue=Volley.newRequestQueue(this);//获得volley请求队列对象实例
		SharedPreferences sp = getSharedPreferences("Cookie",MODE_PRIVATE); 
         cookie=sp.getString("rawCookies", "");
         
         // Views are looked up after setContentView so that the ids resolve against bank_info2.
         bankImg = (ImageView) findViewById(R.id.bankImg);
         bankName= (TextView) findViewById(R.id.bankName);
         etbankID= (EditText) findViewById(R.id.bankID);
         
         // AppGlobal.BANK must be non-null here, since the chain below calls equals on it.
         bankName.setText(AppGlobal.BANK);
         
         // Each known bank name selects its icon; a name outside this chain leaves bankImg without
         // a background.
         String bank=AppGlobal.BANK;
         if(bank.equals("北京银行")){
        	 bankImg.setBackgroundResource(R.drawable.icon_bjyh);         	
         }else if(bank.equals("储蓄银行")){
        	bankImg.setBackgroundResource(R.drawable.icon_cxyh);
         }else if(bank.equals("光大银行")){
        	bankImg.setBackgroundResource(R.drawable.icon_gdyh);
         }else if(bank.equals("工商银行")){
        	bankImg.setBackgroundResource(R.drawable.icon_gsyh);
         }else if(bank.equals("建设银行")){
        	bankImg.setBackgroundResource(R.drawable.icon_jsyh);
         }else if(bank.equals("农业银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_nyyh);
         }else if(bank.equals("平安银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_payh);
         }else if(bank.equals("兴业银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_xyyh);
         }else if(bank.equals("中国银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_zgyh);
         }else if(bank.equals("招商银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_zsyh);
         }else if(bank.equals("广发银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_gfyh);
         }else if(bank.equals("华夏银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_hxyh);
         }else if(bank.equals("交通银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_jtyh);
         }else if(bank.equals("民生银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_msyh);
         }else if(bank.equals("浦发银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_pfyh);
         }else if(bank.equals("上海银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_shyh);
         }else if(bank.equals("中信银行")){
         	bankImg.setBackgroundResource(R.drawable.icon_zxyh);
         }
         
         //返回
         findViewById(R.id.mBIback).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
         	  });
        
       //下一步
        findViewById(R.id.bankInfoNext).setOnClickListener(new OnClickListener(){
     			@Override
     			public void onClick(View v) {
     				// The emptiness check below rejects only an empty string, so whitespace-only
     				// input still passes.
     				BankId=etbankID.getText().toString();
     				if(!BankId.equals("")){
     					// Stored globally before branching so that later screens, such as
     					// InputPhone, can read the card number.
     					AppGlobal.Account=BankId;
     					// AppGlobal.verifyMethod must be non-null; a value matching none of the
     					// three leaves the tap with no effect.
     					if(AppGlobal.verifyMethod.equals("BANK_SMSCODE")){//短信验证码认证
     						Intent i=new Intent();
     	    			  	i.setClass(BankInfo2.this, InputPhone.class);
     	    			  	i.putExtra("IsOne", "one");	
     	    			  	startActivity(i);
     					}else if (AppGlobal.verifyMethod.equals("PAYMENT_VERIFY")){//支付通道认证
     						// Must be set before addFirst, because addFirst's response handler
     						// compares it.
     						taodong="lianlian";
     						addFirst();
     					}else if(AppGlobal.verifyMethod.equals("BANK_VERIFYPWD")){//银联支付方式
     						Toast.makeText(getApplicationContext(), "暂未开通银联通道", Toast.LENGTH_LONG).show();
     					}
     				}else{
     					Toast.makeText(getApplicationContext(), "银行卡号不能为空", Toast.LENGTH_LONG).show();
     				}
     			}
          });
    
      }
	
	public void addFirst(){
		String url=AppGlobal.GLOBAL_URL+"/bank/addFirst.json";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("首次添加银行卡=="+response);
				try {
					JSONObject jsonObject=new JSONObject(response);
					// A missing "success" key throws JSONException, which the catch below shows as
					// a toast.
					boolean suc=jsonObject.getBoolean("success");
					if(suc){
						JSONObject json=jsonObject.getJSONObject("data");
						cardId=json.getString("cardId");//查询认证结果时需要使用
						// Also published globally so that other screens can query this card.
						AppGlobal.CARDID=cardId;
						status=json.getString("status");
						if(taodong.equals("lianlian")){//走支付通道认证
							if(status.equals("FAILED")){//认证失败
								Toast.makeText(getApplicationContext(), "认证失败，请检查信息输入是否有误，正在跳转到主界面...", Toast.LENGTH_LONG).show();
								Intent intent=new Intent(BankInfo2.this, MainActivity.class);
								// CLEAR_TOP returns to an existing MainActivity by finishing the
								// activities stacked above it, this one included.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
								startActivity(intent);
							}else if(status.equals("OK")||status.equals("HOLD")){//进入支付密码界面
								// An empty ROrW goes to InputPayPassword with record "youka"; any
								// other value is passed as "name" to InputPayPassword3.
								if(AppGlobal.ROrW.equals("")){
									Intent intent2=new Intent(BankInfo2.this, InputPayPassword.class);	
									intent2.putExtra("record", "youka");
				    			  	startActivity(intent2);
								}else{
									Intent intent2=new Intent(BankInfo2.this, InputPayPassword3.class);	
									intent2.putExtra("name", AppGlobal.ROrW);
				    			  	startActivity(intent2);
								}
							}else{//其他状态，显示加载框并轮询认证结果
								View contentView=getLayoutInflater().inflate(R.layout.activity_load, null, false);
			 					// Full-screen and focusable, so it covers the form while the
			 					// status is being polled; it is anchored through bankImg's window.
			 					popupWindow=new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			 	        		popupWindow.showAtLocation(bankImg, Gravity.CENTER, 0, 0);
			 	        		// The first poll runs at once; later ones are scheduled by the
			 	        		// runnable from getBankCard's pending branch.
			 	        		getBankCard();
							}
						}else{//走的是银联通道
							if(status.equals("FAILED")){//认证失败
								Toast.makeText(getApplicationContext(), "认证失败，请检查信息输入是否有误，正在跳转到主界面...", Toast.LENGTH_LONG).show();
								Intent intent=new Intent(BankInfo2.this, MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
								startActivity(intent);
							}else if(status.equals("OK")||status.equals("HOLD")){//跳转到银联网页
								// getString throws when a key is absent, so a missing pgRetUrl or
								// message ends in the JSONException toast.
								String forwardUrl=json.getString("pgRetUrl");
								String message=json.getString("message");
								if(forwardUrl!=null){
									// formParam goes to OtherWebView both as its raw JSON text and
									// as the six fields read from it below.
									String formParam=json.getString("formParam");
									JSONObject mm=json.getJSONObject("formParam");
									String orderKey=mm.getString("orderKey");
									String merchantId=mm.getString("merchantId");
									String merchantOrderTime=mm.getString("merchantOrderTime");
									String sign=mm.getString("sign");
									String merchantOrderId=mm.getString("merchantOrderId");
									String pgRetUrl=mm.getString("pgRetUrl");
									Intent intent=new Intent();
									intent.setClass(BankInfo2.this, OtherWebView.class);
									intent.putExtra("tongdao", "yinlian");//绑定银行卡时银联认证方式
									intent.putExtra("forwardUrl", forwardUrl);
									intent.putExtra("formParam", formParam);
									intent.putExtra("orderKey", orderKey);
									intent.putExtra("merchantId", merchantId);
									intent.putExtra("merchantOrderTime", merchantOrderTime);
									intent.putExtra("sign", sign);
									intent.putExtra("merchantOrderId", merchantOrderId);
									intent.putExtra("pgRetUrl1", pgRetUrl);
									startActivity(intent);
								}else{
									Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
								}
							}else{//其他状态，显示加载框并轮询认证结果
								View contentView=getLayoutInflater().inflate(R.layout.activity_load, null, false);
			 					popupWindow=new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			 	        		popupWindow.showAtLocation(bankImg, Gravity.CENTER, 0, 0);
			 	        		getBankCard();
							}
						}
					}else{
						// On success false, the server's own message is shown and nothing else
						// happens.
						String message=jsonObject.getString("message");
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		},
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure only shows a toast; the user can tap "next" again to resend.
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
			}
		}) {
			// 在这里设置请求头和需要post的参数
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("Cookie",cookie);
				return hashMap;
			}
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Bank code, holder name and ID number come from globals set by earlier screens;
				// mobile and mobileCode are sent empty.
				params.put("bankCode",AppGlobal.CODE);
				params.put("accountName",AppGlobal.NAME);
				params.put("idcard",AppGlobal.IDCARD);
				params.put("mobile","");//Mobile传空值
				params.put("account",BankId);//本次绑卡的银行卡号
				params.put("mobileCode","");
				return params;
			}
		};
		queue.add(stringRequest);
	}
	
	 public void getBankCard(){
         // Posts the cardId saved by addFirst to read the card's verification state.
         String url=AppGlobal.GLOBAL_URL+"/bank/getBankCard.json";
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							  System.out.println("是否添加成功=="+response);
	                          try {
	                        	JSONObject jsonObject=new JSONObject(response);
					         	JSONObject json = jsonObject.getJSONObject("data");
					         	JSONObject verified=json.getJSONObject("verified");
					         	// According to the branch comments, verified.value 2 means success
					         	// and 3 means failure; any other value is treated as still
					         	// verifying.
					         	int value=verified.getInt("value");
					         	// The popup is closed only on a final result; while the state is
					         	// pending it stays up for the next poll.
					         	if(value==2||value==3){
					         		popupWindow.dismiss();
					         	}
					         	if(value==2){//认证成功
					         		if(AppGlobal.ROrW.equals("")){
					         			Intent intent=new Intent(BankInfo2.this, InputPayPassword.class);	
					         			intent.putExtra("record", "youka");
						    			startActivity(intent);
					         		}else{
					         			Intent intent2=new Intent(BankInfo2.this, InputPayPassword3.class);	
					         			intent2.putExtra("name", AppGlobal.ROrW);
					    			  	startActivity(intent2);
					         		}
					         	}else if(value==3){//认证失败
					         		Toast.makeText(getApplicationContext(), "认证失败，请检查信息输入是否有误，正在跳转到主界面...", Toast.LENGTH_LONG).show();
									Intent intent=new Intent(BankInfo2.this, MainActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
									startActivity(intent);
								}else{//验证中
									// Each pending answer schedules one more runnable run, so
									// polls never overlap; the counter in num stops the chain.
									handler.postDelayed(runnable,3000);//3秒钟请求一次
								}
	                          } catch (JSONException e) {
				        	    e.printStackTrace();
				        	    // A parse failure dismisses the popup and schedules nothing, which
				        	    // ends polling.
				        	    popupWindow.dismiss();
				        	    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
				        	  }
						 }
					},new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network error also ends polling, since no further runnable is
							// posted.
							popupWindow.dismiss();
							Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
						}
					}) {
				// 在这里设置请求头和需要post的参数
		        @Override
		        public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("Cookie",cookie);
					return hashMap;
		        }
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					// Set from addFirst's response before the first poll.
					params.put("cardId", cardId);
					return params;
				}
			};
			queue.add(stringRequest);
      }

	 Runnable runnable=new Runnable() {
			@Override
			public void run() {
				// Below 20 it polls again and counts; at 20 it gives up, closes the popup and
				// returns to MainActivity.
				if (num<20) {
					getBankCard();//查询认证状态
					num++;
				}else{
					popupWindow.dismiss();
					Toast.makeText(getApplicationContext(), "认证状态查询超时，正在跳转到主界面...", Toast.LENGTH_LONG).show();
					Intent intent=new Intent(BankInfo2.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(intent);
				}
			}
		};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// no more polls once the screen is gone
		handler.removeCallbacks(runnable);
		// Stopping the queue halts its dispatchers, so requests still waiting are not sent after
		// the screen is gone.
		queue.stop();
	}
}
