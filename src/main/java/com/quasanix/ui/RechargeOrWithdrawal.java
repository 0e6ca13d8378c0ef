/*
 * Screen for moving money between the account balance and a bound bank card: it shows the balance
 * passed in the launching intent, loads the first bound card and its withdrawal limits, and on
 * confirm sends the user on to a payment-password, phone-verification or card-management screen.
 * Every server call is a Volley POST to AppGlobal.GLOBAL_URL that carries the stored raw cookie as
 * its Cookie header, and each result arrives later on its listener. bankCards runs once from init
 * and fills HaveCard and the card fields in AppGlobal; in the non-"withdrawal" mode it then calls
 * withdrawalsCard, which fills maxMoney. The confirm handler reads both fields, so until those
 * responses arrive it treats the user as having no card, or it does nothing. For the "withdrawal"
 * value, confirm goes through existsCardRecord and, when needed, addVerify before the password
 * screen.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeOrWithdrawal extends Activity {
	TextView titleName;
	TextView describe,describe2,describe4;
	TextView tongka;
	LinearLayout bankItem;
	EditText et_money;
	LinearLayout layout;
	String orderNo;
	/**
	 * Raw cookie string read in init and sent unchanged as the Cookie header of all four requests;
	 * it is empty when nothing was stored.
	 */
	String cookie;
	ImageView bankImg;
	TextView bankName;
	RequestQueue queue = null;
	TextView mTextbalance;
	String balance;
	String name;
	/**
	 * Stays false until bankCards gets a non-empty "items" array, so a confirm pressed before that
	 * response lands in the no-card branch.
	 */
	boolean HaveCard;
	String bID;
	/**
	 * Card's withdrawable ceiling as returned by withdrawalsCard; it remains null until a response
	 * item's id matches AppGlobal.CARDID.
	 */
	String maxMoney;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_withdrawal);
		init();

	}
	/**
	 * Must run before any request, because it creates the queue that bankCards and the later calls
	 * add to.
	 */
	private void init(){
		queue = Volley.newRequestQueue(this);
		// The "Cookie" preferences file with key "rawCookies" is where the session cookie is read
		// from; a missing key yields "".
		SharedPreferences preferences = getSharedPreferences("Cookie", MODE_PRIVATE);
		cookie = preferences.getString("rawCookies", ""); // 用getString获取值 
		bankItem=(LinearLayout) findViewById(R.id.bankItem);
		titleName=(TextView) findViewById(R.id.titleName);
		layout=(LinearLayout) findViewById(R.id.layout);
		mTextbalance=(TextView) findViewById(R.id.mTextbalance);
		tongka=(TextView) findViewById(R.id.tongka);
		// Trimmed here, but thousands separators are only stripped later in the confirm handler,
		// just before the amount comparison.
		balance=this.getIntent().getStringExtra("balance").trim();
		System.out.println("balance===="+balance);
		mTextbalance.setText(balance);
		name=this.getIntent().getStringExtra("name");
		bankImg=(ImageView) findViewById(R.id.bankImg);
		bankName=(TextView) findViewById(R.id.bankName);
		et_money=(EditText) findViewById(R.id.et_money);
		describe=(TextView) findViewById(R.id.describe);
		describe2=(TextView) findViewById(R.id.describe2);
		describe4=(TextView) findViewById(R.id.describe4);
		// The "name" extra picks the mode: "withdrawal" gets the first title and hides layout, and
		// any other value gets the "余额提现" title that onResume and withdrawalsCard compare against.
		if(name.equals("withdrawal")){
			titleName.setText("余额充值");
			layout.setVisibility(View.INVISIBLE);
		}else{
			titleName.setText("余额提现");
		}
		this.findViewById(R.id.mRWback).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();

			}

		});
		this.findViewById(R.id.confirm_transfer).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Stored in the money field and copied to AppGlobal.MONEY, where later screens can
				// read the amount.
				money=et_money.getText().toString();
				if(money.equals("")){
					Toast.makeText(getApplicationContext(), "请输入充值金额", Toast.LENGTH_LONG).show();
				}else{
					AppGlobal.MONEY=money;
					// With a card, "withdrawal" goes to the card-verification check, while the
					// other mode checks the amount against balance and limit locally.
					if(HaveCard){
						if(name.equals("withdrawal")){
							existsCardRecord();
						}else{
							// Example: balance "1,200.50" becomes "1200.50"; an entry of 1500 then
							// fails the first test (1200.5 < 1500) and shows the over-balance
							// toast.
							balance=balance.replace(",", "").trim();
							System.out.println("balance===="+balance);
							if(Double.parseDouble(balance)<Double.parseDouble(AppGlobal.MONEY)){
								Toast.makeText(getApplicationContext(), "提现金额不能大于账户余额", Toast.LENGTH_LONG).show();
							}else if(maxMoney==null){
								// the card's limit has not come in yet
							}else if(Double.parseDouble(AppGlobal.MONEY)>Double.parseDouble(maxMoney)){
								Toast.makeText(getApplicationContext(), "提现金额不能大于最大提现限额", Toast.LENGTH_LONG).show();
							}else{
								// Only reached when the amount is within both the balance and
								// maxMoney; the mode is passed on as the "name" extra.
								Intent i=new Intent(RechargeOrWithdrawal.this,InputPayPassword3.class);
								i.putExtra("name", name);
								startActivity(i);
							}
						}
					}else{
						// Without a card, the mode is stored in AppGlobal.ROrW; only "withdrawal"
						// opens card management, with FLAG_ACTIVITY_CLEAR_TOP, while the other
						// mode just shows a toast.
						AppGlobal.ROrW=name;
						if(AppGlobal.ROrW.equals("withdrawal")){
							Intent i=new Intent(RechargeOrWithdrawal.this,BankCardManagenment.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}else{
							Toast.makeText(getApplicationContext(), "没有绑卡不能提现", Toast.LENGTH_LONG).show();
						}
					}
				}

			}

		});

		findViewById(R.id.bankItem).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(RechargeOrWithdrawal.this , Select_MyBankCard.class);
				startActivity(i);
			}

		});
		bankCards();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to this screen; the local name here is the bank
		// name and hides the mode field of the same name.
		String account4=AppGlobal.Account4;
		String name=AppGlobal.BANK;
		// Only when AppGlobal.Account4 is set does the card display get overwritten, using
		// AppGlobal.BANK for the label and icon.
		if(account4!=null){
			String account=AppGlobal.Account4;
			bankName.setText(name+"  "+account);
			// Same bank-name-to-icon chain as in bankCards; a bank name outside the list keeps
			// whatever icon was set before.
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
			// Compares against the title set for the non-"withdrawal" mode, so only that mode
			// reveals tongka and refetches limits for the current AppGlobal.CARDID.
			if(titleName.getText().equals("余额提现")){
				tongka.setVisibility(View.VISIBLE);
				withdrawalsCard();
			}
		}

	}
	//获取用户绑定的银行卡列表
	public void bankCards() {
		// No form parameters are sent; the server picks the cards from the Cookie header alone.
		StringRequest request = new StringRequest(Method.POST,AppGlobal.GLOBAL_URL+"/bank/bankCards.json"
				, new Response.Listener<String>(){
			@Override
			public void onResponse(String arg0) {
				System.out.println("获取用户绑定的银行卡列表================"+arg0);
				JSONObject obj;
				try {
					obj = new JSONObject(arg0);
					JSONArray ja=obj.getJSONArray("items");
					int leng=ja.length();
					// An empty list leaves bankItem in its layout-defined visibility and skips any
					// limit lookup.
					if(leng==0){
						HaveCard=false;
					}else{
						HaveCard=true;
						bankItem.setVisibility(View.VISIBLE);
						// Only the first card is used; its id, bank name, code and verifyMethod go
						// into AppGlobal for existsCardRecord, addVerify and withdrawalsCard to
						// read.
						JSONObject j=ja.getJSONObject(0);
						String bankName1=j.getString("bankName");
						String bankCode=j.getString("bankCode");
						bID=j.getString("id");
						AppGlobal.BANK=bankName1;
						AppGlobal.CARDID=bID;
						AppGlobal.CODE=bankCode;
						String account=j.getString("account");
						String verifyMethod=j.getString("verifyMethod");
						AppGlobal.verifyMethod=verifyMethod;
						bankName.setText(bankName1+" "+account);
						if(bankName1.equals("北京银行")){
							bankImg.setBackgroundResource(R.drawable.icon_bjyh);
						}else if(bankName1.equals("储蓄银行")){
							bankImg.setBackgroundResource(R.drawable.icon_cxyh);
						}else if(bankName1.equals("光大银行")){
							bankImg.setBackgroundResource(R.drawable.icon_gdyh);
						}else if(bankName1.equals("工商银行")){
							bankImg.setBackgroundResource(R.drawable.icon_gsyh);
						}else if(bankName1.equals("建设银行")){
							bankImg.setBackgroundResource(R.drawable.icon_jsyh);
						}else if(bankName1.equals("农业银行")){
							bankImg.setBackgroundResource(R.drawable.icon_nyyh);
						}else if(bankName1.equals("平安银行")){
							bankImg.setBackgroundResource(R.drawable.icon_payh);
						}else if(bankName1.equals("兴业银行")){
							bankImg.setBackgroundResource(R.drawable.icon_xyyh);
						}else if(bankName1.equals("中国银行")){
							bankImg.setBackgroundResource(R.drawable.icon_zgyh);
						}else if(bankName1.equals("招商银行")){
							bankImg.setBackgroundResource(R.drawable.icon_zsyh);
						}else if(bankName1.equals("广发银行")){
							bankImg.setBackgroundResource(R.drawable.icon_gfyh);
						}else if(bankName1.equals("华夏银行")){
							bankImg.setBackgroundResource(R.drawable.icon_hxyh);
						}else if(bankName1.equals("交通银行")){
							bankImg.setBackgroundResource(R.drawable.icon_jtyh);
						}else if(bankName1.equals("民生银行")){
							bankImg.setBackgroundResource(R.drawable.icon_msyh);
						}else if(bankName1.equals("浦发银行")){
							bankImg.setBackgroundResource(R.drawable.icon_pfyh);
						}else if(bankName1.equals("上海银行")){
							bankImg.setBackgroundResource(R.drawable.icon_shyh);
						}else if(bankName1.equals("中信银行")){
							bankImg.setBackgroundResource(R.drawable.icon_zxyh);
						}
						// Limits are only fetched in the non-"withdrawal" mode, which is the mode
						// that checks maxMoney on confirm.
						if(!name.equals("withdrawal")){	
							withdrawalsCard();	
						}
					}
				} catch (JSONException e) {
					// A missing key or malformed body ends parsing here with only a stack trace,
					// and the fields set so far keep their values.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(RechargeOrWithdrawal.this, "请求失败！",Toast.LENGTH_LONG).show();

			}

		}){

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("Cookie", cookie);

				return localHashMap;
			}

		};
		queue.add(request);
	}
	/**
	 * Last amount read by the confirm handler.
	 */
	String money;
	//验证是否有验卡记录
	public void existsCardRecord() {
		// Checks whether the card in AppGlobal.CARDID already has a verification record; it is
		// called only from the confirm handler in "withdrawal" mode with a card.
		StringRequest request = new StringRequest(Method.POST,AppGlobal.GLOBAL_URL+"/bank/existsCardRecord.json"
				, new Response.Listener<String>(){
			@Override
			public void onResponse(String arg0) {
				System.out.println("验证是否有验卡记录 ==============="+arg0);
				JSONObject obj;
				try {
					obj = new JSONObject(arg0);
					// When "success" is false, the server's "message" is shown and nothing else
					// happens.
					boolean success=obj.getBoolean("success");
					if(success){

						// True means the card is already verified, so the flow skips verification
						// and goes straight to the password screen.
						boolean data=obj.getBoolean("data");
						if(data){//该银行卡正常添加验卡记录

							Intent i=new Intent(RechargeOrWithdrawal.this,InputPayPassword3.class);
							i.putExtra("name", name);
							startActivity(i);
						}else{//没有添加验卡记录
							// Dispatches on the verifyMethod stored by bankCards; any value other
							// than the three listed here does nothing, with no toast.
							if(AppGlobal.verifyMethod.equals("BANK_SMSCODE")){//手机验证码
								Intent i=new Intent();
								i.setClass(RechargeOrWithdrawal.this, InputPhone.class);
								i.putExtra("IsOne", "recharge");
								startActivity(i);
							}else if(AppGlobal.verifyMethod.equals("PAYMENT_VERIFY")){//支付验证
								// This method needs no further user input first, so the record is
								// created at once and addVerify's response decides the next
								// screen.
								addVerify();//添加验卡记录
							}else if(AppGlobal.verifyMethod.equals("BANK_VERIFYPWD")){//银联验证
								Toast.makeText(getApplicationContext(), "银联通道暂未开放", Toast.LENGTH_LONG).show();
							}
						}
					}else{
						String message=obj.getString("message");
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(RechargeOrWithdrawal.this, "请求失败！",Toast.LENGTH_LONG).show();

			}

		}){

			@Override
			protected Map<String, String> getParams() {
				Map<String,String> maps = new HashMap<String,String>();
				// The card id comes from AppGlobal rather than bID, so a card chosen elsewhere and
				// written to AppGlobal.CARDID is the one checked.
				maps.put("cardId",AppGlobal.CARDID);
				return maps;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("Cookie", cookie);

				return localHashMap;
			}

		};
		queue.add(request);
	}

	//添加验卡记录
	public void addVerify() {
		// Creates a verification record for AppGlobal.CARDID; it is reached only through the
		// "PAYMENT_VERIFY" branch of existsCardRecord.
		StringRequest request = new StringRequest(Method.POST,AppGlobal.GLOBAL_URL+"/bank/addVerify.json"
				, new Response.Listener<String>(){
			@Override
			public void onResponse(String arg0) {
				System.out.println("添加银行卡驗卡記錄===="+arg0);
				JSONObject obj;
				try {
					obj = new JSONObject(arg0);
					boolean success=obj.getBoolean("success");
					if(success){
						JSONObject data=obj.getJSONObject("data");
						String status=data.getString("status");
						// A "HOLD" status counts as success and continues to the same password
						// screen as an existing record.
						if(status.equals("HOLD")){
							Intent i=new Intent(RechargeOrWithdrawal.this,InputPayPassword3.class);
							i.putExtra("name", name);
							startActivity(i);
						}else{
							// Any other status shows a toast and opens InputPayPassword with
							// FLAG_ACTIVITY_CLEAR_TOP instead of InputPayPassword3.
							Toast.makeText(getApplicationContext(), "添加验卡记录失败", Toast.LENGTH_LONG).show();
							Intent i=new Intent();
							i.setClass(RechargeOrWithdrawal.this, InputPayPassword.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					}else{
						String message=obj.getString("message");
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(RechargeOrWithdrawal.this, "请求失败！",Toast.LENGTH_LONG).show();

			}

		}){

			@Override
			protected Map<String, String> getParams() {
				Map<String,String> maps = new HashMap<String,String>();
				maps.put("cardId",AppGlobal.CARDID);
				return maps;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("Cookie", cookie);
				return localHashMap;
			}
		};
		queue.add(request);
	}
	/**
	 * Daily limit string of the matched card; it is stored here and also shown in describe2.
	 */
	String dayOut;
	//银行提现限额
	public void withdrawalsCard() {
		// Fetches limits for all cards and applies only the item whose id equals AppGlobal.CARDID,
		// so AppGlobal.CARDID must be set first (by bankCards) or the call fails.
		StringRequest request = new StringRequest(Method.POST,AppGlobal.GLOBAL_URL+"/bank/withdrawalsCard.json"
				, new Response.Listener<String>(){
			@Override
			public void onResponse(String arg0) {
				System.out.println("银行提现金额限制=============="+arg0);
				JSONObject obj;
				try {
					obj = new JSONObject(arg0);
					boolean success=obj.getBoolean("success");
					if(success){
						JSONArray ja=obj.getJSONArray("items");
						// Every item must have id, outputPrincipal, singleOut and flag; a missing
						// key throws, and the catch then abandons the rest of the list.
						for(int i=0;i<ja.length();i++){
							JSONObject j=ja.getJSONObject(i);
							String id=j.getString("id");
							j.getString("outputPrincipal");
							String singleOut=j.getString("singleOut");
							String flag=j.getString("flag");
							// With no matching id, maxMoney stays as it was and the confirm
							// handler keeps doing nothing for this mode.
							if(AppGlobal.CARDID.equals(id)){
								dayOut=j.getString("dayOut");
								maxMoney=j.getString("maxMoney");
								// The texts are built with AppGlobal.getMoneyType for the two
								// limits and AppGlobal.setScale for maxMoney, which must parse as
								// a double.
								String singMoney="单笔提现限额:"+AppGlobal.getMoneyType(singleOut)+"元";
								String dayMoney="单日限额:"+AppGlobal.getMoneyType(dayOut)+"元";
								String maxMoney1="本卡可提现额度"+AppGlobal.setScale(Double.parseDouble(maxMoney))+"元";
								if(titleName.getText().toString().equals("余额提现")){
									et_money.setHint(maxMoney1);
								}
								SpannableStringBuilder style=new SpannableStringBuilder(singMoney); 
								// The colour span starts after the 7-character label and stops
								// before the trailing unit character; for example, if the
								// formatted amount is "5000", the text has length 12 and the span
								// covers indices 7 to 11, exactly the digits.
								style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabtextcolor_check)),7,singMoney.length()-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
								SpannableStringBuilder style2=new SpannableStringBuilder(dayMoney); 
								// Same idea as above with a 5-character label, so only the amount
								// between the colon and the unit is coloured.
								style2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabtextcolor_check)),5,dayMoney.length()-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
								SpannableStringBuilder style3=new SpannableStringBuilder(maxMoney1); 
								// Here the label has 7 characters and no colon, so the span again
								// begins right at the amount.
								style3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabtextcolor_check)),7,maxMoney1.length()-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
								describe.setText(style);
								describe2.setText(style2);
								describe4.setText(style3);
								// Views are only ever made visible here, never hidden, so a later
								// response with a different flag adds views on top of those
								// already shown.
								if(flag.equals("card")){
									describe4.setVisibility(View.VISIBLE);
								}else{
									describe2.setVisibility(View.VISIBLE);
									describe.setVisibility(View.VISIBLE);
								}
							}

						}
					}else{
						String message=obj.getString("message");
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(RechargeOrWithdrawal.this, "请求失败！",Toast.LENGTH_LONG).show();

			}

		}){

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("Cookie", cookie);
				return localHashMap;
			}
		};
		queue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the request queue's dispatchers so no queued request is sent after the activity is
		// gone.
		queue.stop();
	}
}
