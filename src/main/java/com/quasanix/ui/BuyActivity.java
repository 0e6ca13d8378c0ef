/*
 * Purchase-amount screen. On creation it clears any earlier reward or coupon choice in AppGlobal,
 * loads the session cookie, and asks the settlement endpoint for the minimum unit, the new-buyer
 * flag and the first-order rate flag. Each non-empty edit of the amount resets the reward choice
 * and requests the expected maturity return. The next-step button checks the amount against the
 * remaining quota, the minimum, its multiple and the agreement toggle, then asks whether a bank
 * card is bound and opens Buy2Activity with the answer. The red-packet row opens RedPacket, and
 * onResume shows whatever reward state AppGlobal holds on return.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

import org.json.JSONException;
import org.json.JSONObject;

//购买产品
public class BuyActivity extends Activity implements View.OnClickListener {
	/**
	 * One Volley queue, created in initview and shared by all three requests; every request sends
	 * the stored cookie as its Cookie header.
	 */
	RequestQueue queue = null;
	/**
	 * Raw cookie string read from the "Cookie" preferences; it is the empty string when none is
	 * stored.
	 */
	String cookie;
	Button next_step;
	LinearLayout checkLyout;
	ImageButton check;
	TextView redPacket;// 红包
	TextView balance;// 余额
	EditText etMoney;// 支付金额
	TextView matures;// 到期回款
	TextView actualPay;// 实际支付
	LinearLayout layout_buy;//去选择红包或礼券
	/**
	 * Stays null until settlement succeeds, and while it is null the next-step button does nothing
	 * at all.
	 */
	String aAmount;//aAmount 最小限额
	/**
	 * Mirrors the amount field on every change, so it becomes "" again after the user clears the
	 * field.
	 */
	String money = "";//输入的金额
	/**
	 * Starts false and each tap on checkLyout2 flips it; the purchase only proceeds while it is
	 * false.
	 */
	boolean num = false;// 判读用户是否勾选
	LinearLayout mBAback;
	/**
	 * Filled from the settlement response and forwarded to RedPacket as the "addedRate" extra; it
	 * stays false if settlement has not answered.
	 */
	boolean addedRate;//判断是否有首单加息福利
	LinearLayout checkLyout2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		initview();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both ids empty means nothing is chosen. initview and every amount edit reset them to "",
		// so only a choice made after the latest edit shows here.
		if(AppGlobal.rewardId.equals("") && AppGlobal.couponId.equals("")){
			redPacket.setText("未选择 ");
		}else{
			redPacket.setText(AppGlobal.reward+" ");
			// Subtracts the reward amount from the stored purchase amount; for example, MONEY
			// "1000" with rewardMoney 20 gives 980, which is displayed through setScale.
			double actualMoney=Double.parseDouble(AppGlobal.MONEY)-AppGlobal.rewardMoney;//实际支付
			actualPay.setText(AppGlobal.setScale(actualMoney)+"元");
		}
	
	}

	private void initview() {
		queue = Volley.newRequestQueue(this);
		SharedPreferences app = this.getSharedPreferences("Cookie", MODE_PRIVATE);
		cookie = app.getString("rawCookies", "");
		
		//初始化奖励id和礼券id
		
		AppGlobal.rewardId="";
		AppGlobal.couponId="";
		
		
		
		checkLyout = (LinearLayout) findViewById(R.id.checkLyout);
		checkLyout2 = (LinearLayout) findViewById(R.id.checkLyout2);
		check = (ImageButton) findViewById(R.id.check);
		next_step = (Button) findViewById(R.id.next_step);
		
		layout_buy = (LinearLayout) findViewById(R.id.layout_buy);
		mBAback = (LinearLayout) findViewById(R.id.mBAback);
		balance = (TextView) findViewById(R.id.balance);
		etMoney = (EditText) findViewById(R.id.etMoney);
		matures = (TextView) findViewById(R.id.matures);
		actualPay = (TextView) findViewById(R.id.actualPay);//实际支付
		redPacket = (TextView) findViewById(R.id.redPacket);
		
		// next_step and layout_buy strip commas from this same value before they parse it.
		balance.setText(AppGlobal.rAmount);
		
		
		next_step.setOnClickListener(this);
		layout_buy.setOnClickListener(this);
		mBAback.setOnClickListener(this);
		checkLyout.setOnClickListener(this);
		checkLyout2.setOnClickListener(this);

		etMoney.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				
				// Reads the field again instead of using s. Any non-empty change drops the chosen
				// reward or coupon, so a reward picked for an older amount is not kept, and it
				// sends one incomeCalculation request per keystroke.
				money = etMoney.getText().toString();
				if (!money.equals("")){
					//重新输入金额后初始化礼券红包选择
					AppGlobal.rewardId="";
					AppGlobal.couponId="";
					AppGlobal.reward="";
					redPacket.setText("未选择");
					// Until a reward is picked, the actual payment shown equals the typed amount.
					actualPay.setText(money+"元");
					
					//到期回款计算
					incomeCalculation();
					
				}
				
					

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// 购买限制接口
		settlement();
		
	}

	/**
	 * Posts the product id and no. On success it stores the minimum unit in aAmount, puts it in
	 * the hint, warns a non-new buyer and keeps addedRate. If success is false, minAmount cannot
	 * be read or the network fails, aAmount stays null and next_step stays inert.
	 */
	public void settlement() {
		StringRequest request = new StringRequest(
				Method.POST,
				AppGlobal.GLOBAL_URL + "/payment/settlement.json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String ret) {
						System.out.println("购买限制接口==============="+ret);
						try {
							JSONObject obj = new JSONObject(ret);
							boolean succes = obj.getBoolean("success");
							if (succes) {
								JSONObject data = obj.getJSONObject("data");
								String amount = data.getString("minAmount");
								double mAmount = Double.parseDouble(amount);
								aAmount=AppGlobal.setScale(mAmount);
								etMoney.setHint(" 请输入"+AppGlobal.setScale(mAmount)+"的整数倍");
								// A non-new buyer only gets a toast; the screen stays usable.
								boolean newBuy =data.getBoolean("newBuy");
								if(newBuy==false){
									Toast.makeText(getApplicationContext(), "亲，您不是新手哦，请前往产品列表购买其它产品", 2).show();
								}
								
								addedRate=data.getBoolean("addedRate");
								
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(BuyActivity.this, "请求失败！",
								Toast.LENGTH_LONG).show();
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
				map.put("id", AppGlobal.ID);
				map.put("no", AppGlobal.NO);
				return map;
			}
		};
		queue.add(request);

	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.next_step:// 下一步
			// Commas are removed because Double.parseDouble rejects a value such as "1,000".
			AppGlobal.rAmount = AppGlobal.rAmount.replace(",", "");
			// The numeric comparison also rejects inputs such as "0.00", not only "0".
			if (money.equals("") || Double.parseDouble(money) == 0) {
				Toast.makeText(getApplicationContext(), "请输入购买金额",
						Toast.LENGTH_LONG).show();
			} else if (aAmount != null) {// 购买规则返回前不作判断
				//判断金额先取整
				double mo=Double.parseDouble(AppGlobal.setScale(Double.parseDouble(money)));
				// Both values are scaled by 100 into ints so the multiple check works on whole
				// numbers. Assuming setScale keeps them, 300 and 100 give 30000 % 10000 = 0 and
				// pass, while 250 gives 25000 % 10000 = 5000 and is rejected.
				int gMoney=(int)(mo*100);
				double am=Double.parseDouble(AppGlobal.setScale(Double.parseDouble(aAmount)));
				int gAmount=(int)(am*100);
				// The checks run in order (over the remaining quota, under the minimum, not a
				// multiple), and only the first failure is reported.
				if ( Double.parseDouble(money) > Double.parseDouble(AppGlobal.rAmount)) {//购买金额不能大于剩余金额
					Toast.makeText(getApplicationContext(), "购买金额不能大于剩余金额",
							Toast.LENGTH_LONG).show();
				} else if (Double.parseDouble(money) < Double.parseDouble(aAmount)) {//购买金额不能小于最小限额
					Toast.makeText(getApplicationContext(), "购买金额不能小于最小限额,最小限额为"+aAmount+"元",
							Toast.LENGTH_LONG).show();
				}else if(gMoney%gAmount !=0){//购买金额应该是最低限额的整数倍
					Toast.makeText(getApplicationContext(), "购买金额应该是最低限额的整数倍,最低限额为"+aAmount+"元",
							Toast.LENGTH_LONG).show();
				}
				
				else {
					if (num == true) {
						Toast.makeText(getApplicationContext(), "请选择我已阅读并同意满兜理财服务协议",
								Toast.LENGTH_LONG).show();
					} else {
						// Stores the raw field text, not the scaled value, for the next screens to
						// read.
						AppGlobal.MONEY = etMoney.getText().toString();
						// 判断是否绑定银行卡
						exists();
					}
				}
			}

			break;
		case R.id.layout_buy://选择红包

				AppGlobal.rAmount = AppGlobal.rAmount.replace(",", "");
				// Unlike next_step, this string test only rejects an empty field or exactly "0",
				// and it checks neither the minimum nor the multiple before a reward is chosen.
				if (money.equals("") || money.equals("0")) {
					Toast.makeText(getApplicationContext(), "请输入购买金额",
							Toast.LENGTH_LONG).show();
				}else if ( Double.parseDouble(money) > Double.parseDouble(AppGlobal.rAmount)) {//购买金额不能大于剩余金额
					Toast.makeText(getApplicationContext(), "购买金额不能大于剩余金额",
							Toast.LENGTH_LONG).show();
				}else{
					AppGlobal.MONEY = etMoney.getText().toString();
					i = new Intent();
					// The amount travels through AppGlobal.MONEY, which onResume reads on return
					// to compute the actual payment.
					i.setClass(this, RedPacket.class);
					i.putExtra("addedRate", addedRate);
					startActivity(i);
				}
				

				
			
			break;
		case R.id.mBAback:
			finish();
			break;
		case R.id.checkLyout:// 跳转到服务协议
			Intent intent = new Intent(BuyActivity.this,
					ServiceAgreement.class);
			startActivity(intent);
			break;
		case R.id.checkLyout2:// 勾选用户是否已阅读并接受
			// The icon and the flag change together, so readcheck pairs with num true (purchase
			// blocked) and readchecked with num false.
			if (num == false) {
				check.setBackgroundResource(R.drawable.readcheck);
				num = true;
			} else if (num == true) {
				check.setBackgroundResource(R.drawable.readchecked);
				num = false;
			}
			break;

		default:
			break;
		}

	}

	// 收益计算
	public void incomeCalculation() {
		// Posts the current amount with the product id, type and no, always with an empty
		// couponId, and shows the returned data value in matures. Non-numeric data or bad JSON is
		// only printed and leaves the previous value on screen.
		StringRequest request = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL + "/payment/incomeCalculation.json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String ret) {
						System.out.println("收益计算================" + ret);
						try {
							JSONObject obj2 = new JSONObject(ret);
							String data = obj2.getString("data");
							double da=Double.parseDouble(data);
							matures.setText(AppGlobal.setScale(da));
						} catch (JSONException | NumberFormatException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(BuyActivity.this, "请求失败！",
								Toast.LENGTH_LONG).show();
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
				map.put("id", AppGlobal.ID);
				map.put("type", AppGlobal.TYPE);
				map.put("no", AppGlobal.NO);
				map.put("money", money);
				map.put("couponId", "");
				return map;
			}
		};
		queue.add(request);
	}

	//判断是否绑定银行卡
	public void exists() {
		// Sends only the Cookie header with no body parameters; the boolean data field decides the
		// payState extra.
		StringRequest request = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL + "/bank/exists.json",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String ret) {
						System.out.println("判断是否已绑定银行卡================" + ret);
						try {
							JSONObject obj2 = new JSONObject(ret);
							boolean data = obj2.getBoolean("data");
							Intent i;
							// Buy2Activity opens whether or not a card is bound, and it receives
							// the answer as the string "true" or "false", not as a boolean.
							i = new Intent(BuyActivity.this, Buy2Activity.class);
							if (data==false) {
								i.putExtra("payState", "false");//没有绑定银行卡，需绑定
							}else
							{
								i.putExtra("payState", "true");//已绑定，不需要再绑定
							}
							startActivity(i);
							
						
							
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(BuyActivity.this, "请求失败！",
									Toast.LENGTH_LONG).show();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(BuyActivity.this, "请求失败！",
								Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}

		};
		queue.add(request);
	}
	
}
