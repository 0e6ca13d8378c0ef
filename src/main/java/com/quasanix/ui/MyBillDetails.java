/*
 * Shows the details of one account transaction, looked up on the server by the "no" intent extra.
 * onCreate calls init, which binds the views, reads the saved cookie and sends the first query
 * through purchaseDetail. The response's "items" array is turned into a list of maps. The first
 * item sets the title, amount, icon and status for each of four transaction types, and for
 * purchases up to three items fill separate payment lines. While the state value is "payment", a
 * Handler re-runs the query every three seconds up to a fixed count, and onDestroy cancels pending
 * polls and stops the request queue.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBillDetails extends Activity {
	/**
	 * Views bound once in init and filled only from the response callback.
	 */
	TextView name, statc, money, createDate, changeTimeStatc;
	LinearLayout progress;
	TextView paymentMethodtitle, paymentMethod,paymentMethod1, paymentMethod2, createTime, modifyDate, changeTime;
	/**
	 * Created in init before the first request; purchaseDetail adds to it and onDestroy stops it.
	 */
	RequestQueue queue = null;
	String no;
	/**
	 * Replaced with a new list on every response, so a re-poll never mixes items from an earlier
	 * reply.
	 */
	List<Map<String, Object>> list = null;
	ImageView img, progress_img;	
	Button mBackMains;
	/**
	 * Raw cookie text sent as the Cookie header of every query; it is an empty string when nothing
	 * was saved under "rawCookies".
	 */
	String cookie;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bill_details);
		init();
	}

	private void init() {
		findViewById(R.id.mMBDback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opened with flag "web", back sets AppGlobal.Page to "2" and returns to
				// MainActivity, clearing the activities above it. Any other flag just closes this
				// screen.
				if(getIntent().getStringExtra("flag").equals("web")){
					AppGlobal.Page="2";
					Intent intent = new Intent(MyBillDetails.this,
							com.quasanix.ui.MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				else{
				finish();}
			}
		});
		
		// The queue must exist before purchaseDetail runs at the end of init, because the request
		// is added to it there.
		queue = Volley.newRequestQueue(this);
		SharedPreferences preferences = this.getSharedPreferences("Cookie",MODE_PRIVATE);
		cookie = preferences.getString("rawCookies", "");
		
		// Transaction number sent as the "no" form parameter by getParams on the first query and
		// on every re-poll.
		no = this.getIntent().getStringExtra("no");

		this.name = (TextView) this.findViewById(R.id.name);
		this.statc = (TextView) this.findViewById(R.id.statc);
		this.money = (TextView) this.findViewById(R.id.money);
		this.createDate = (TextView) this.findViewById(R.id.createDate);
		this.img = (ImageView) this.findViewById(R.id.img);
		this.progress = (LinearLayout) this.findViewById(R.id.progress);
		this.progress_img = (ImageView) this.findViewById(R.id.progress_img);

		this.paymentMethodtitle = (TextView) this
				.findViewById(R.id.paymentMethodtitle);
		this.paymentMethod = (TextView) this.findViewById(R.id.paymentMethod);	
		paymentMethod1 = (TextView) findViewById(R.id.paymentMethod1);
		paymentMethod2 = (TextView) findViewById(R.id.paymentMethod2);	
		this.createTime = (TextView) this.findViewById(R.id.createTime);
		this.modifyDate = (TextView) this.findViewById(R.id.modifyDate);
		this.changeTime = (TextView) this.findViewById(R.id.changeTime);
		this.changeTimeStatc = (TextView) this
				.findViewById(R.id.changeTimeStatc);
		this.mBackMains=(Button) findViewById(R.id.mBackMains);
		this.mBackMains.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MyBillDetails.this,
						com.quasanix.ui.MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);				
			}
		});
		// Runs last, after every view field is assigned, because the response listener writes into
		// those fields.
		this.purchaseDetail();

	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// no more polls once the screen is gone
		handler.removeCallbacks(runnable);
		// Stopping the queue after removing the poll means neither a scheduled re-query nor the
		// queue's dispatchers keep working after the screen is gone.
		queue.stop();
		System.gc();
	}

	/**
	 * Created at construction on the main thread, so the poll runnable runs there and can touch
	 * views directly.
	 */
	Handler handler=new Handler();
	/**
	 * Poll counter, starting at 1 and raised by the runnable after each re-query.
	 */
	int num=1;
	

	//购买交易记录详情
	public void purchaseDetail() {
		// POSTs to the purchaseDetail endpoint with the cookie header and "no" parameter. The
		// listener parses the reply and updates the views; the error listener only shows a toast.
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL + "/transaction/purchaseDetail.json",
				new Response.Listener<String>() {
					public void onResponse(String arg0) {

						System.out.println("购买产品记录详情===" + arg0);
						try {
							JSONObject obj = new JSONObject(arg0);
							// A missing "items" key, or a missing key in any item, throws
							// JSONException. That skips the whole update, and no further poll is
							// scheduled.
							JSONArray array = obj.getJSONArray("items");
							list = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < array.length(); i++) {

								JSONObject jo = array.getJSONObject(i);
								// Each item must hold a "type" object; its "value" later chooses
								// the BUY, DRAW, INCOME or REDEEM branch.
								JSONObject type = jo.getJSONObject("type");
								// 交易类型
								String value = type.getString("value");
								// 交易金额
								String m = jo.getString("money");
								// 交易方式
								String p = jo.getString("paymentMethod");
								// 卡号连接
								String account = jo.getString("account");
								// The whole state object is kept under "s". Its "value" is read
								// into both v and vstatc, so those two map entries always hold the
								// same text.
								JSONObject s = jo.getJSONObject("state");
								String v=s.getString("value");
								// 交易状态
								String text = s.getString("text");

								// 交易记录金额
								String amount = jo.getString("amount");
								// 交易的type
								String tradeType = jo.getString("tradeType");
								// 产品名称
								String name = jo.getString("name");

								// productType is kept as the JSON text of an object and parsed
								// again in the BUY and REDEEM branches to read its own "value".
								String ptype = jo.getString("productType");
								// 卡名称
								String cardName = jo.getString("cardName");
								// 创建日期
								String createDate = jo.getString("createDate");
								// 提现时间
								String modifyDate = jo.getString("modifyDate");
								// 到账时间
								String changeTime = jo.getString("changeTime");
								// 到账状态
								String vstatc = s.getString("value");
								// 产品id
								String productId = jo.getString("productId");
								//优惠券类型
								String voucherType =jo.getString("voucherType");							
								Map<String, Object> map = new HashMap<String, Object>();								
								map.put("value", value);
								map.put("m", m);
								map.put("p", p);
								map.put("account", account);
								map.put("s", s);
								map.put("amount", amount);
								map.put("tradeType", tradeType);
								map.put("name", name);
								map.put("ptype", ptype);
								map.put("cardName", cardName);
								map.put("vstatc", vstatc);
								map.put("productId", productId);
								map.put("text", text);
								map.put("createDate", createDate);
								map.put("modifyDate", modifyDate);
								map.put("changeTime", changeTime);
								map.put("v", v);
								map.put("voucherType", voucherType);	
								list.add(map);
								
							}
							// An empty items array leaves every view unchanged and schedules no
							// poll.
							if (list.isEmpty()) {
								return;// 没有该交易
							}
							// Only the first item decides the title, amount, icon, status and
							// date; later items are used only for the extra payment lines of a
							// purchase.
							Map<String, Object> map = list.get(0);
							String m = map.get("m").toString();
							

							// The money text is the first item's "money" field parsed as a double
							// and passed through AppGlobal.setScale and getMoneyType, prefixed "-"
							// for BUY and DRAW and "+" for INCOME and REDEEM.
							if (map.get("value").equals("BUY")) {

								MyBillDetails.this.name.setText(map.get("name") + "-购买");
								MyBillDetails.this.money
										.setText("-"
												+ AppGlobal
														.getMoneyType(AppGlobal
																.setScale((Double
																		.valueOf(Double
																				.parseDouble(m))))));
								JSONObject jb = new JSONObject(map.get("ptype")
										.toString());

								// A periodical product sets the fixed-term icon and keeps the
								// "<name>-购买" title. A current product replaces both the title and
								// the icon.
								if (jb.getString("value").equals("periodical")) {
									MyBillDetails.this.img.setImageDrawable(getResources()
											.getDrawable(R.drawable.icon_ding));
									
								} else if (jb.getString("value").equals(
										"current")) {
									MyBillDetails.this.name.setText("活期宝-购买");
									MyBillDetails.this.img.setBackgroundResource(R.drawable.icon_huo);
								}
								
								// The item count picks how many payment lines are filled: one, two
								// or three. With more than three items, no payment line is filled
								// or made visible.
								if(array.length()==1){
									
									// A single item is described by its paymentMethod code.
									// TRIALPAY and BALANCE get fixed labels, the text "null" gets
									// dashes, and anything else shows card name, account and
									// amount.
									if (map.get("p").equals("TRIALPAY")) {								
										MyBillDetails.this.paymentMethod.setText("体验金支付");
										
									}else if(map.get("p").equals("BALANCE")){
										MyBillDetails.this.paymentMethod.setText("余额支付");
									}else if(map.get("p").equals("null")){
										MyBillDetails.this.paymentMethod.setText("--------");
									}else{
									MyBillDetails.this.paymentMethod
											.setText(map.get("cardName")
													+ "("
													+ map.get("account")
													+ ")"
													+ map.get("amount") + "元");
									}
									MyBillDetails.this.paymentMethod.setVisibility(View.VISIBLE);									
								}
									
								else if(array.length()==2){
									Map<String, Object> map1 = list.get(1);
									// With several items, each line is chosen by tradeType. "1"
									// shows card, account and amount in yuan, "4" shows a balance
									// amount, and "6" shows a voucher. For example, tradeType "6"
									// with voucherType "INTEREST" and amount "1.5" gives "加息券
									// +1.5%". Other codes leave the line's text unchanged.
									if (map.get("tradeType").equals("1")) {
										MyBillDetails.this.paymentMethod.setText(map.get("cardName")
												+ "("
												+ map.get("account")
												+ ")"
												+ map.get("amount") + "元");
										
									}else if (map.get("tradeType").equals("4")) {
										MyBillDetails.this.paymentMethod.setText("余额支付 "+map.get("amount")+"元");
									}else if(map.get("tradeType").equals("6")){
										if (map.get("voucherType").equals("CASH")) {
											MyBillDetails.this.paymentMethod.setText("现金券 "+map.get("amount")+"元");
										}else if(map.get("voucherType").equals("INTEREST")){
											MyBillDetails.this.paymentMethod.setText("加息券 +"+map.get("amount")+"%");
										}
									}
									
									
									
									//第二种
									if (map1.get("tradeType").equals("1")) {
										MyBillDetails.this.paymentMethod1.setText(map1.get("cardName")
												+ "("
												+ map1.get("account")
												+ ")"
												+ map1.get("amount") + "元");
										
									}else if (map1.get("tradeType").equals("4")) {
										MyBillDetails.this.paymentMethod1.setText("余额支付 "+map1.get("amount")+"元");
									}else if(map1.get("tradeType").equals("6")){
										if (map1.get("voucherType").equals("CASH")) {
											MyBillDetails.this.paymentMethod1.setText("现金券 "+map1.get("amount")+"元");
										}else if(map1.get("voucherType").equals("INTEREST")){
											MyBillDetails.this.paymentMethod1.setText("加息券 +"+map1.get("amount")+"%");
										}
									}
									
									
									MyBillDetails.this.paymentMethod.setVisibility(View.VISIBLE);	
									MyBillDetails.this.paymentMethod1.setVisibility(View.VISIBLE);										
								}else if(array.length()==3){
									// Three items fill all three payment lines in list order:
									// paymentMethod from the first item, then paymentMethod1 and
									// paymentMethod2.
									Map<String, Object> map1 = list.get(1);	
									Map<String, Object> map2 = list.get(2);
									//第一种
									if (map.get("tradeType").equals("1")) {
										MyBillDetails.this.paymentMethod.setText(map.get("cardName")
												+ "("
												+ map.get("account")
												+ ")"
												+ map.get("amount") + "元");
										
									}else if (map.get("tradeType").equals("4")) {
										MyBillDetails.this.paymentMethod.setText("余额支付 "+map.get("amount")+"元");
									}else if(map.get("tradeType").equals("6")){
										if (map.get("voucherType").equals("CASH")) {
											MyBillDetails.this.paymentMethod.setText("现金券 "+map.get("amount")+"元");
										}else if(map.get("voucherType").equals("INTEREST")){
											MyBillDetails.this.paymentMethod.setText("加息券 +"+map.get("amount")+"%");
										}
									}
									
									
									
									//第二种
									if (map1.get("tradeType").equals("1")) {
										MyBillDetails.this.paymentMethod1.setText(map1.get("cardName")
												+ "("
												+ map1.get("account")
												+ ")"
												+ map1.get("amount") + "元");
										
									}else if (map1.get("tradeType").equals("4")) {
										MyBillDetails.this.paymentMethod1.setText("余额支付 "+map1.get("amount")+"元");
									}else if(map1.get("tradeType").equals("6")){
										if (map1.get("voucherType").equals("CASH")) {
											MyBillDetails.this.paymentMethod1.setText("现金券 "+map1.get("amount")+"元");
										}else if(map1.get("voucherType").equals("INTEREST")){
											MyBillDetails.this.paymentMethod1.setText("加息券 +"+map1.get("amount")+"%");
										}
									}
									
																		
									//第三种
									if (map2.get("tradeType").equals("1")) {
										MyBillDetails.this.paymentMethod2.setText(map2.get("cardName")
												+ "("
												+ map2.get("account")
												+ ")"
												+ map2.get("amount") + "元");
										
									}else if (map2.get("tradeType").equals("4")) {
										MyBillDetails.this.paymentMethod2.setText("余额支付 "+map2.get("amount"));
									}else if(map2.get("tradeType").equals("6")){
										if (map2.get("voucherType").equals("CASH")) {
											MyBillDetails.this.paymentMethod2.setText("现金券 "+map2.get("amount"));
										}else if(map2.get("voucherType").equals("INTEREST")){
											MyBillDetails.this.paymentMethod2.setText("加息券 +"+map2.get("amount")+"%");
										}
									}
									
									MyBillDetails.this.paymentMethod.setVisibility(View.VISIBLE);	
									MyBillDetails.this.paymentMethod1.setVisibility(View.VISIBLE);
									MyBillDetails.this.paymentMethod2.setVisibility(View.VISIBLE);
									
								}
								
								
								
								

							} else if (map.get("value").equals("DRAW")) {
								// A withdrawal shows the arrival progress panel and relabels the
								// payment line as the destination.
								MyBillDetails.this.name.setText("余额提现");
								MyBillDetails.this.money
										.setText("-"
												+ AppGlobal
														.getMoneyType(AppGlobal
																.setScale((Double
																		.valueOf(Double
																				.parseDouble(m))))));
								MyBillDetails.this.progress.setVisibility(View.VISIBLE);
								// 卡类型
								MyBillDetails.this.paymentMethodtitle.setText("提现到:");
								// A cardName that reads as the text "null" counts as having no
								// card, and the agent-withdrawal label is shown instead.
								if(!map.get("cardName").equals("null")){
									MyBillDetails.this.paymentMethod.setText(map.get("cardName")
											+ "(" + map.get("account") + ")");
								}else{
									MyBillDetails.this.paymentMethod.setText("代理提现");
								}
								
								MyBillDetails.this.img.setBackgroundResource(R.drawable.icon_ti);
								// createTime and modifyDate both show the item's modifyDate value;
								// changeTime shows the expected arrival time.
								MyBillDetails.this.createTime.setText(map.get("modifyDate")
										.toString());
								MyBillDetails.this.modifyDate.setText(map.get("modifyDate")
										.toString());
								MyBillDetails.this.changeTime.setText(map.get("changeTime")
										.toString());
								// 到账状态
								String vstatc = map.get("vstatc").toString();

								// The state value picks the progress image. "success" and
								// "failure" share the third icon, "success" also recolours the
								// arrival label, and "failure" rewrites that label to show the
								// failure. "payment" shows the middle icon.
								if (vstatc.equals("success")) {
									MyBillDetails.this.progress_img
											.setBackgroundResource(R.drawable.progress_icon3);
									MyBillDetails.this.changeTimeStatc.setTextColor(getResources().getColor(R.color.tabtextcolor_check));
								} else if (vstatc.equals("payment")) {
									MyBillDetails.this.progress_img
											.setBackgroundResource(R.drawable.progress_icon2);
								} else if (vstatc.equals("failure")) {
									MyBillDetails.this.progress_img
											.setBackgroundResource(R.drawable.progress_icon3);
									MyBillDetails.this.changeTimeStatc.setText("到账失败");

								}
								
							} else if (map.get("value").equals("INCOME")) {
								MyBillDetails.this.name.setText("余额充值");
								MyBillDetails.this.money
										.setText("+"
												+ AppGlobal
														.getMoneyType(AppGlobal
																.setScale((Double
																		.valueOf(Double
																				.parseDouble(m))))));
								MyBillDetails.this.img.setBackgroundResource(R.drawable.icon_chong);
								// The deposit source follows paymentMethod. BANK shows the card,
								// or the agent label when cardName is "null", and OFFLINE always
								// shows the agent label.
								if (map.get("p").equals("BALANCE")) {
									MyBillDetails.this.paymentMethod.setText("余额支付");
								} else if (map.get("p").equals("TRIALPAY")) {
									MyBillDetails.this.paymentMethod.setText("体验金支付");
								} else if (map.get("p").equals("BANK")) {
									if(!map.get("cardName").equals("null")){
										MyBillDetails.this.paymentMethod.setText(map.get("cardName")
												+ "(" + map.get("account") + ")");
									}else{
										MyBillDetails.this.paymentMethod.setText("代理充值");
									}									
								} else if (map.get("p").equals("OFFLINE")) {
									MyBillDetails.this.paymentMethod.setText("代理充值");
								}

								
							} else if (map.get("value").equals("REDEEM")) {
								MyBillDetails.this.money
										.setText("+"
												+ AppGlobal
														.getMoneyType(AppGlobal
																.setScale((Double
																		.valueOf(Double
																				.parseDouble(m))))));
								

								// Product ids "-3" and "-4" are shown as a current-product
								// redemption without parsing productType; any other id is
								// classified by productType's value.
								if (map.get("productId").equals("-3")
										|| map.get("productId").equals("-4")) {
									MyBillDetails.this.img.setBackgroundResource(R.drawable.icon_huo);
									MyBillDetails.this.name.setText("活期宝-赎回");
								} else {
									JSONObject jb = new JSONObject(map
											.get("ptype").toString());

									if (jb.getString("value").equals(
											"periodical")) {
										MyBillDetails.this.img.setImageDrawable(getResources()
												.getDrawable(R.drawable.icon_ding));
										MyBillDetails.this.name.setText(map.get("name")
												+ "-赎回");
									} else if (jb.getString("value").equals(
											"current")) {
										MyBillDetails.this.img.setBackgroundResource(R.drawable.icon_huo);
										MyBillDetails.this.name.setText("活期宝-赎回");
									}
								}
								// BALANCE here means redeemed into the balance. BANK and OFFLINE
								// reuse the card or agent-withdrawal wording used for withdrawals.
								if (map.get("p").equals("BALANCE")) {
									MyBillDetails.this.paymentMethod.setText("赎回到余额");
								} else if (map.get("p").equals("TRIALPAY")) {
									MyBillDetails.this.paymentMethod.setText("体验金支付");
								} else if (map.get("p").equals("BANK")) {
									if(!map.get("cardName").equals("null")){
										MyBillDetails.this.paymentMethod.setText(map.get("cardName")
												+ "(" + map.get("account") + ")");
									}else{
										MyBillDetails.this.paymentMethod.setText("代理提现");
									}									
								} else if (map.get("p").equals("OFFLINE")) {
									MyBillDetails.this.paymentMethod.setText("代理提现");
								}

								
							}

							// The status text and creation date are set for every non-empty reply,
							// whichever type branch ran.
							MyBillDetails.this.statc.setText(map.get("text").toString());
							MyBillDetails.this.createDate.setText(map.get("createDate")
									.toString());

							// While the first item's state is still "payment", another query is
							// scheduled three seconds later. Each reply checks again, so polling
							// continues until the state changes or the runnable's limit is
							// reached.
							if (map.get("v").equals("payment")) {						

								handler.postDelayed(runnable, 3000);

							}						
							
							// Returning here is what happens after a normal parse; only
							// JSONException reaches the catch below.
							return;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					// A failed request only shows a toast. No new poll is scheduled, so a network
					// error ends the polling loop.
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_LONG).show();

					}
				}) {
			
			// Attaches the saved cookie to each query, including re-polls, so the server sees the
			// same session.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}

			// Form body with the transaction number read from the intent in init.
			protected Map<String, String> getParams() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("no", no);
				return param;
			}
		};
		queue.add(request);
	}
	
	// 状态为处理中时重新查询，最多重试有限次数
	Runnable runnable = new Runnable() {  
	     
	    @Override  
	    public void run() {  
	        // num starts at 1 and re-queries run for values 1 through 19, so at most 19 re-polls
	        // follow the first request. Once num reaches 20, a scheduled run does nothing.
	        if (num < 20) {
	            purchaseDetail();
	            num++;
	        }
	    }  
	};
}
