/*
 * Lets the user choose how to pay for a purchase: from the account balance, from a bound bank
 * card, or both, with TRIALPAY added when AppGlobal.rewardId is non-empty. On start it posts two
 * Volley requests, one for the bound cards and one for the balance, each carrying the saved
 * cookie. The results go into static AppGlobal fields (BANK, CARDID, CODE, verifyMethod, Balance),
 * which the Okpay handler and other screens read. Okpay builds AppGlobal.payWay from the two
 * toggle flags and then goes to password entry, to card selection, or through the server's
 * card-record check (existsCardRecord, then possibly addVerify). onResume redraws the card label
 * and fetches the balance again.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Buy2Activity extends Activity implements View.OnClickListener {

	ImageButton balance_pay_bg,bank_pay_bg;
	LinearLayout balance_pay,bank_pay,history_bank;
	Button Okpay;
	/**
	 * Not read by any method in this class.
	 */
	int chechknum =1;

	TextView mBalance;
	RequestQueue queue = null;
	// true 表示余额支付未选中
	boolean balanceChecked = true;
	// true 表示银行卡支付未选中
	boolean bankChecked = false;
	/**
	 * Raw cookie string from the "Cookie" preferences; every request's getHeaders sends it as the
	 * Cookie header, and an empty string is sent when nothing is stored.
	 */
	String cookie;
	String bank, realname, idcard, bID,paymentMethod, verifyMethod;
	TextView bankName;
	ImageView bankImg;
	PopupWindow popupWindow;
	View popupWindow_view;
	String code;
	/**
	 * Starts as the "payState" intent extra and is forced to "false" when bankCards gets an empty
	 * card list; the value "false" means no card is bound.
	 */
	String payState;
	/**
	 * Card maps from the latest bankCards response, each holding bankName, id, account,
	 * verifyMethod and bankCode; it is null until the first response parses.
	 */
	List<Map<String,String>> list2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy2);
		initview();
	}

	private void initview() {
		// AppGlobal fields are static, so this marker stays set after the activity finishes.
		AppGlobal.AddBankCardStatic = "goumai";
		// The single queue used by all four request methods; onDestroy stops it.
		queue = Volley.newRequestQueue(this);
		SharedPreferences sharedPreferences = getSharedPreferences("Cookie",
				Context.MODE_PRIVATE);
		cookie = sharedPreferences.getString("rawCookies", "");

		payState = getIntent().getStringExtra("payState");
		balance_pay = (LinearLayout) findViewById(R.id.balance_pay);
		bank_pay = (LinearLayout) findViewById(R.id.bank_pay);
		balance_pay_bg = (ImageButton) findViewById(R.id.balance_pay_bg);
		bank_pay_bg = (ImageButton) findViewById(R.id.bank_pay_bg);
		Okpay = (Button) findViewById(R.id.Okpay);
		history_bank = (LinearLayout) findViewById(R.id.history_bank);
		bankName = (TextView) findViewById(R.id.bankName);
		bankImg = (ImageView) findViewById(R.id.bankImg);
		mBalance = (TextView)findViewById(R.id.mBalance);
		balance_pay.setOnClickListener(this);
		bank_pay.setOnClickListener(this);
		Okpay.setOnClickListener(this);
		history_bank.setOnClickListener(this);
		findViewById(R.id.mABback).setOnClickListener(this);
		
		// Both requests are asynchronous, so their views and AppGlobal fields fill in later, in
		// any order, after initview returns.
		bankCards();
		allIncome();
	}
	
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mABback:
			finish();
			break;
		case R.id.balance_pay:
			// The payWay written by both toggle cases is replaced when Okpay is pressed, so only
			// the flags decide the final value.
			AppGlobal.payWay = "BALANCE";
			// balanceChecked true means unselected, so a tap from the initial state shows the
			// choose drawable and marks balance as selected.
			if (balanceChecked == true) {
				Drawable btnDrawable_nor = getResources().getDrawable(
						R.drawable.choose);
				balance_pay_bg.setBackgroundDrawable(btnDrawable_nor);
				balanceChecked = false;
			} else {
				Drawable btnDrawable_nor = getResources().getDrawable(
						R.drawable.unchoose);
				balance_pay_bg.setBackgroundDrawable(btnDrawable_nor);
				balanceChecked = true;
			}
			break;
		case R.id.bank_pay:
			AppGlobal.payWay = "BANK";
			// The bank flag is inverted the same way: false means selected, and the screen starts
			// with the bank card selected.
			if (bankChecked == false) {
				Drawable btnDrawable_nor = getResources().getDrawable(
						R.drawable.unchoose);
				bank_pay_bg.setBackgroundDrawable(btnDrawable_nor);
				bankChecked = true;
			} else {
				Drawable btnDrawable_nor = getResources().getDrawable(
						R.drawable.choose);
				bank_pay_bg.setBackgroundDrawable(btnDrawable_nor);
				bankChecked = false;
			}
			break;
		case R.id.history_bank:
			Intent l = new Intent(this, Select_MyBankCard.class);
            startActivity(l);
			break;
		case R.id.Okpay:
			AppGlobal.ROrW = "";
			// Four-way table over the two inverted flags, each with or without TRIALPAY; for
			// example, both selected and rewardId "r1" gives "BALANCE,BANK,TRIALPAY" and sets
			// useBlancePay to "true".
			if (balanceChecked) {
				if(!bankChecked){
					if(AppGlobal.rewardId.equals("")){
						//只有银行卡
						 AppGlobal.payWay ="BANK";
					}else{
						AppGlobal.payWay ="BANK,TRIALPAY";
					}
				}else{
					if(AppGlobal.rewardId.equals("")){
						// Neither method is selected here, so payWay is "" or "TRIALPAY", and the
						// check below shows a toast instead of continuing.
						AppGlobal.payWay="";
						
					}else{
						AppGlobal.payWay="TRIALPAY";
					}
				}
			} else {
				if(!bankChecked){//余额和银行卡都选中
					if(AppGlobal.rewardId.equals("")){
						AppGlobal.payWay="BALANCE,BANK";
						AppGlobal.useBlancePay = "true";
					}else{
						AppGlobal.payWay="BALANCE,BANK,TRIALPAY";
						AppGlobal.useBlancePay = "true";
					}
					
				}else{
					if(AppGlobal.rewardId.equals("")){
						AppGlobal.payWay="BALANCE";
					}else{
						AppGlobal.payWay="BALANCE,TRIALPAY";
					}
				}
			}
			// Both flags true means nothing is selected, whatever payWay was set to above.
			if (balanceChecked && bankChecked) {
				Toast.makeText(getApplicationContext(), "请选择支付方式", Toast.LENGTH_LONG).show();
			}else{
				// Balance-only payment continues only if the balance covers AppGlobal.MONEY; for
				// example, Balance 50.0 with MONEY "80" shows the toast, while MONEY "30" opens
				// InputPayPassword.
				if(AppGlobal.payWay.equals("BALANCE")||AppGlobal.payWay.equals("BALANCE,TRIALPAY")){//只选中余额
					if(AppGlobal.Balance < Double.parseDouble(AppGlobal.MONEY)){
						Toast.makeText(getApplicationContext(),
								"购买金额不能大于满兜余额,或选择银行卡支付",
								Toast.LENGTH_LONG).show();
					}else{
						Intent i = new Intent(this, InputPayPassword.class);
						startActivity(i);
					}	
				}else{		
					// Any payWay that includes BANK goes through the card path: with no bound card
					// it opens SelectBank, otherwise it asks the server whether the current
					// AppGlobal.CARDID has a verified record.
					if (payState.equals("false")) {
						Intent k = new Intent(this, SelectBank.class);
						startActivity(k);
					} else {// 已绑定过
						existsCardRecord();
					}
				}
			}							
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The label and icon change only when AppGlobal.Account4 is non-null; the balance is
		// fetched again on every resume, so a fresh start fetches it twice (once from initview,
		// once here).
		String dd = AppGlobal.Account4;
		String name = AppGlobal.BANK;
		if (dd != null) {
			String bankname = AppGlobal.Account4;
			// Label format is bank name, two spaces, then Account4.
			bankName.setText(name + "  " + bankname);
			String rt = name;
			// Each of the listed bank names maps to its own icon drawable; a name not in the list
			// leaves the previous icon in place.
			if (rt.equals("北京银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_bjyh);
			} else if (rt.equals("储蓄银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_cxyh);
			} else if (rt.equals("光大银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_gdyh);
			} else if (rt.equals("工商银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_gsyh);
			} else if (rt.equals("建设银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_jsyh);
			} else if (rt.equals("农业银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_nyyh);
			} else if (rt.equals("平安银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_payh);
			} else if (rt.equals("兴业银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_xyyh);
			} else if (rt.equals("中国银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_zgyh);
			} else if (rt.equals("招商银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_zsyh);
			} else if (rt.equals("广发银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_gfyh);
			} else if (rt.equals("华夏银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_hxyh);
			} else if (rt.equals("交通银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_jtyh);
			} else if (rt.equals("民生银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_msyh);
			} else if (rt.equals("浦发银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_pfyh);
			} else if (rt.equals("上海银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_shyh);
			} else if (rt.equals("中信银行")) {
				bankImg.setBackgroundResource(R.drawable.icon_zxyh);
			}
		}
		allIncome();
	}

	/**
	 * 获取用户绑定过银行卡列表
	 */
	public void bankCards() {
		// POST with no body parameters; the server identifies the user only by the cookie header.
		StringRequest post = new StringRequest(com.android.volley.Request.Method.POST,
				AppGlobal.GLOBAL_URL+"/bank/bankCards.json",
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						System.out.println("获取用户绑定的银行卡列表================" + arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							// A missing "items" key or a missing field in any card throws
							// JSONException, which stops the parse and leaves the views unchanged,
							// with list2 only partly filled.
							JSONArray items = obj.getJSONArray("items");
							list2 = new ArrayList<Map<String, String>>();		
							for (int i = 0; i < items.length(); i++) {
								JSONObject model = items.getJSONObject(i);
								String bankName = model.getString("bankName");// 银行名称
								String id = model.getString("id");
								String account = model.getString("account");// 卡号
								String verifyMethod = model.getString("verifyMethod");
								String bankCode = model.getString("bankCode");

								Map<String, String> map = new HashMap<String, String>();
								map.put("bankName", bankName);
								map.put("id", id);
								map.put("account", account);
								map.put("verifyMethod", verifyMethod);
								map.put("bankCode", bankCode);
								list2.add(map);
							}
							// Only payState decides which view shows; a card bound before but no
							// longer listed counts as none.
							if (list2.isEmpty()) {
								payState = "false";
							}
							if (payState.equals("false")) {// 未绑定过
								TextView bangding = (TextView) findViewById(R.id.bangding);
								bangding.setVisibility(View.VISIBLE);
								history_bank.setVisibility(View.GONE);
							} 
							else {// 已绑定过
								history_bank.setVisibility(View.VISIBLE);
								// Only the first card in the list is shown and written to
								// AppGlobal, so later payment steps use that card's id, bank code
								// and verification method.
								String name = list2.get(0).get("bankName");
								bID = list2.get(0).get("id").toString();
															
								String bandcode = list2.get(0).get("bankCode").toString();
								AppGlobal.CODE = bandcode;
								AppGlobal.BANK = name;// 银行名称
								AppGlobal.CARDID = bID;// 银行卡Id
								paymentMethod = list2.get(0).get("verifyMethod").toString();
								AppGlobal.verifyMethod = paymentMethod;
								// The label shows the card's account field as returned by the
								// server.
								bankName.setText(name + "  " + list2.get(0).get("account"));
								String rt = name;
								if (rt.equals("北京银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_bjyh);
								} else if (rt.equals("储蓄银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_cxyh);
								} else if (rt.equals("光大银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_gdyh);
								} else if (rt.equals("工商银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_gsyh);
								} else if (rt.equals("建设银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_jsyh);
								} else if (rt.equals("农业银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_nyyh);
								} else if (rt.equals("平安银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_payh);
								} else if (rt.equals("兴业银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_xyyh);
								} else if (rt.equals("中国银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_zgyh);
								} else if (rt.equals("招商银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_zsyh);
								} else if (rt.equals("广发银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_gfyh);
								} else if (rt.equals("华夏银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_hxyh);
								} else if (rt.equals("交通银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_jtyh);
								} else if (rt.equals("民生银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_msyh);
								} else if (rt.equals("浦发银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_pfyh);
								} else if (rt.equals("上海银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_shyh);
								} else if (rt.equals("中信银行")) {
									bankImg.setBackgroundResource(R.drawable.icon_zxyh);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					
					public void onErrorResponse(VolleyError arg0) {
						// On a network or server error, payState and the views keep their previous
						// values.
						Toast.makeText(Buy2Activity.this, "请求失败！", Toast.LENGTH_LONG).show();
					}
				}){
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			};

		};
		queue.add(post);
	}
	
	//验证是否有验卡记录
	public void existsCardRecord() {
		StringRequest post = new StringRequest(com.android.volley.Request.Method.POST,
				AppGlobal.GLOBAL_URL+"/bank/existsCardRecord.json",
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						System.out.println("验证是否有验卡记录 ===============" + arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							// When success is false, the server's message is shown and nothing
							// else happens.
							boolean  success =obj.getBoolean("success");
							if(success){
								boolean data =obj.getBoolean("data");
								// data true means the card already has a verified record, so the
								// flow goes straight to InputPayPassword with record "youka".
								if(data){//有验卡成功的记录
									Intent l1 = new Intent();
									l1.setClass(Buy2Activity.this, InputPayPassword.class);
									l1.putExtra("record", "youka");
									startActivity(l1);
								}
								else{
									// Without a record, the next step depends on the verifyMethod
									// stored by bankCards: BANK_SMSCODE opens InputPhone in
									// "addVerify" mode, PAYMENT_VERIFY calls addVerify here,
									// BANK_VERIFYPWD only shows a notice, and any other value does
									// nothing.
									if(AppGlobal.verifyMethod.equals("BANK_SMSCODE")){//普通卡
										Toast.makeText(getApplicationContext(), "赵明", Toast.LENGTH_LONG).show();
										Intent l1 = new Intent();
										l1.setClass(Buy2Activity.this, InputPhone.class);
										l1.putExtra("IsOne", "addVerify");
										startActivity(l1);
									}else if(AppGlobal.verifyMethod.equals("PAYMENT_VERIFY")){//连连用
										Toast.makeText(getApplicationContext(), "连连", Toast.LENGTH_LONG).show();
										addVerify();
									}else if(AppGlobal.verifyMethod.equals("BANK_VERIFYPWD")){//银联用
										Toast.makeText(getApplicationContext(), "银联通道暂未开放", Toast.LENGTH_LONG).show();
									}
									
								}											
							}
							else{
								String message =obj.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(Buy2Activity.this, "请求失败！", Toast.LENGTH_LONG).show();
					}
				}){
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			};

			// Sends AppGlobal.CARDID as the form field cardId; that field is set from the first
			// card in bankCards.
			protected java.util.Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("cardId", AppGlobal.CARDID);// 银行卡ID
				return map;
			};

		};
		queue.add(post);
	}
	
	
	 //连连加扣卡确认
	public void addVerify() {
		// Reached only from existsCardRecord when verifyMethod is PAYMENT_VERIFY; it posts the
		// same cardId to add a verification record.
		StringRequest post = new StringRequest(com.android.volley.Request.Method.POST,
				AppGlobal.GLOBAL_URL+"/bank/addVerify.json",
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						System.out.println("添加银行卡驗卡記錄====" + arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							boolean  success =obj.getBoolean("success");
							if(success){
								JSONObject data =obj.getJSONObject("data");  
								String status= data.getString("status");
								// Status HOLD counts as success and opens InputPayPassword with
								// the record extra. Any other status shows a failure toast and
								// opens InputPayPassword without that extra and with
								// FLAG_ACTIVITY_CLEAR_TOP.
								if(status.equals("HOLD")){//添加验卡记录成功
									Intent l1 = new Intent();
									l1.setClass(Buy2Activity.this, InputPayPassword.class);
									l1.putExtra("record", "youka");
									startActivity(l1);
								}else{
									Toast.makeText(getApplicationContext(), "添加验卡记录失败", Toast.LENGTH_LONG).show();
									Intent l1 = new Intent();
									l1.setClass(Buy2Activity.this, InputPayPassword.class);
									l1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(l1);
								}																				
							}
							else{
								// success false shows the server message and stays on this screen.
								String message =obj.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(Buy2Activity.this, "请求失败！", Toast.LENGTH_LONG).show();
					}
				}){
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			};

			protected java.util.Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("cardId", AppGlobal.CARDID);
				return map;
			};

		};
		queue.add(post);
	}
	
	//获取满兜总收益（余额）
	public void allIncome() {
		// Called from initview and from every onResume, so the balance check in onClick uses the
		// latest value received.
		StringRequest post = new StringRequest(com.android.volley.Request.Method.POST,
				AppGlobal.GLOBAL_URL+"/assets/allIncome.json",
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						System.out.println("个人总收益==" + arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							JSONObject data = obj.getJSONObject("data");
							// The balance is read as a string and parsed with Double.parseDouble.
							String balance =data.getString("balance");
							// The label and AppGlobal.Balance are both built from
							// AppGlobal.setScale's result, so the comparison in onClick uses the
							// same value the user sees.
							mBalance.setText(AppGlobal.setScale(Double.valueOf(Double.parseDouble(balance)))+"元");
							AppGlobal.Balance = Double.parseDouble(AppGlobal.setScale(Double.parseDouble(balance)));
						}catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
				
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_LONG).show();
					}
				}){
			public Map<String, String> getHeaders() throws AuthFailureError {

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			};
		};
		queue.add(post);
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the shared queue when the activity is destroyed, so it dispatches no further
		// requests.
		queue.stop();
	}
}
