/*
 * Collects a six-digit pay password and drives a payment through a chain of POST requests,
 * choosing the chain from static values in AppGlobal. A tap on confirm either starts a fixed 0.01
 * recharge or submits an order, and the order number that comes back feeds a payment call; bank
 * SMS verification instead hands off to InputPhone. Payment and recharge replies open OtherWebView
 * with a forward URL, open the bill details, or start polling query with the trade code until a
 * final status or the attempt limit. The fields orderNo, code and popupWindow are shared across
 * these callbacks, so each step relies on the one before it having set them. A full-screen loading
 * overlay stays up while requests are in flight.
 */
package com.quasanix.ui;

import static com.welvodor.constants.AppGlobal.AddBankCardStatic;
import static com.welvodor.constants.AppGlobal.Balance;
import static com.welvodor.constants.AppGlobal.CARDID;
import static com.welvodor.constants.AppGlobal.GLOBAL_URL;
import static com.welvodor.constants.AppGlobal.ID;
import static com.welvodor.constants.AppGlobal.MONEY;
import static com.welvodor.constants.AppGlobal.NO;
import static com.welvodor.constants.AppGlobal.TYPE;
import static com.welvodor.constants.AppGlobal.couponId;
import static com.welvodor.constants.AppGlobal.payWay;
import static com.welvodor.constants.AppGlobal.rewardId;
import static com.welvodor.constants.AppGlobal.useBlancePay;
import static com.welvodor.constants.AppGlobal.verifyMethod;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.amberwhitesky.pwd.GridPasswordView;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quasanix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InputPayPassword extends Activity {

	GridPasswordView paypassword;
	Button confirmBtn;
	PopupWindow popupWindow;
	/**
	 * cookie is read once in init and sent as the Cookie header on every request. orderNo comes
	 * from submit's reply or from a trade in a later reply, and code is the trade code that query
	 * sends as tradeCode.
	 */
	String cookie, record, orderNo, code, status, cardId;
	/**
	 * Set only when the grid reaches full length, so it keeps the last complete entry even after
	 * digits are erased, and stays empty until the first full entry.
	 */
	String password = "";
	/**
	 * Last status number parsed by query; only 2 and 3 end polling.
	 */
	int value;
	/**
	 * Created in init and stopped in onDestroy; every request on this screen goes through it.
	 */
	RequestQueue queue = null;
	/**
	 * Schedules the delayed polling runnable; onDestroy removes any pending post.
	 */
	Handler handler = new Handler();
	/**
	 * Starts at 1 for the first query, and the runnable increments it before the limit of 20 in
	 * run. That allows 19 delayed re-queries after the first, roughly 57 s of waiting at 3 s each,
	 * plus request time.
	 */
	int num = 1;// 已查询次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_pay_password);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enabled when the screen returns to the front, for example after InputPhone or the web
		// view, once six digits are entered and no request is still running under the overlay.
		confirmBtn.setEnabled(paypassword.getText().length() == 6
				&& (popupWindow == null || !popupWindow.isShowing()));
	}

	private void init() {
		// The queue is created before any listener can fire, because every request method adds to
		// it.
		queue = Volley.newRequestQueue(this);
		SharedPreferences perPreferences = getSharedPreferences("Cookie", MODE_PRIVATE);
		// Read only here, so a cookie stored later is not seen by this screen until the activity
		// is created again.
		cookie = perPreferences.getString("rawCookies", "");

		Intent intent = getIntent();
		// record only matters on the purchase path that is not balance-only, where equals is
		// called on it, so the launching intent is expected to carry this extra there.
		record = intent.getStringExtra("record");

		confirmBtn = (Button) findViewById(R.id.confirmBtn);
		paypassword = (GridPasswordView) findViewById(R.id.paypassword);

		// passlistener is a field initialized when the activity is constructed, so it is already
		// non-null when init runs.
		paypassword.setOnPasswordChangedListener(passlistener);

		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled on tap so a second tap cannot start another request. onResume
				// re-enables it once no request runs.
				confirmBtn.setEnabled(false);
				// 加载视图
				View view = getLayoutInflater().inflate(R.layout.activity_load, null, false);
				// A focusable overlay fills the screen and covers the controls until a callback
				// dismisses it; onResume also checks it before re-enabling the button.
				popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
				popupWindow.showAtLocation(confirmBtn, Gravity.CENTER, 0, 0);

				// The recharge path sends only the card and the entered password with a fixed
				// amount. The purchase path first submits the order and then pays it.
				if (AddBankCardStatic.equals("bankmanagenment")) {
					rachargeOrder(); // 默认充值0.01元
				} else if (AddBankCardStatic.equals("goumai")) {
					// Balance-only ways, and youka records, skip the verify method and go straight
					// to submit, which then calls paymentOrder.
					if (payWay.equals("BALANCE") || payWay.equals("BALANCE,TRIALPAY")) {
						submit();
					} else {
						if (record.equals("youka")) {
							submit();
						}
						// 按验证方式处理
						else {
							// SMS verification leaves this screen. The overlay is dismissed first
							// so it does not stay up behind InputPhone, and no request is made
							// from here.
							if (verifyMethod.equals("BANK_SMSCODE")) {
								popupWindow.dismiss();
								Toast.makeText(getApplicationContext(), "王小明", Toast.LENGTH_LONG).show();
								Intent intent = new Intent();
								intent.setClass(InputPayPassword.this, InputPhone.class);
								startActivity(intent);
							} else if (verifyMethod.equals("PAYMENT_VERIFY")) {
								submit();
							} else if (verifyMethod.equals("BANK_VERIFYPWD")) {
								popupWindow.dismiss();
								Toast.makeText(getApplicationContext(), "暂未开通银联通道", Toast.LENGTH_LONG).show();
							}
						}

					}
				} else {
					// Any other AddBankCardStatic value makes no request, so the overlay is
					// removed at once.
					popupWindow.dismiss();
				}
			}
		});

		findViewById(R.id.mIPPback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.payPassword).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InputPayPassword.this, ForgotPassword.class);
				intent.putExtra("titleName", "password");
				startActivity(intent);
			}
		});
	}

	/********************************* 6位密码输入监听 ************************************************/
	GridPasswordView.OnPasswordChangedListener passlistener = new GridPasswordView.OnPasswordChangedListener() {

		@Override
		public void onMaxLength(String psw) {
			// Stores the full entry that submit, paymentOrder and rachargeOrder send.
			password = psw;
		}

		@Override
		public void onChanged(String psw) {

			// The button is enabled only at exactly six characters and restyled to match.
			if (psw.length() != 6) {
				confirmBtn.setEnabled(false);
				confirmBtn.setBackgroundResource(R.drawable.round_button_gray);
			} else {
				confirmBtn.setEnabled(true);
				confirmBtn.setBackgroundResource(R.drawable.round_button);
			}

		}
	};

	/****************************** 支付接口 ***************************************************/
	public void paymentOrder() {
		// Posts the order number from submit together with the AppGlobal pay way, card, reward,
		// amount and balance flag. It must run after submit has set orderNo, because getParams
		// reads the field when the request is sent.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, GLOBAL_URL + "/payment/paymentOrder.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("提交支付==============" + response);
						try {
							// The overlay is dismissed before parsing, so the polling branch below
							// has to show a new one.
							popupWindow.dismiss();
							JSONObject jsonAll = new JSONObject(response);
							boolean success = jsonAll.getBoolean("success");
							if (success) {
								JSONObject jsonObj = jsonAll.getJSONObject("data");
								JSONObject trade = jsonObj.getJSONObject("trade");
								// code is kept for query's tradeCode and for the timeout screen
								// opened by the runnable.
								code = trade.getString("code");
								// Balance-only ways settle at once. The status value picks the
								// toast: 2 for success, 1 for pending, anything else for failure.
								// Every outcome then opens the bill with CLEAR_TOP.
								if (payWay.equals("BALANCE") || payWay.equals("BALANCE,TRIALPAY")) {
									JSONObject status = jsonObj.getJSONObject("status");
									String values = status.getString("value");
									if (values.equals("2")) {
										Toast.makeText(getApplicationContext(), "交易成功!", Toast.LENGTH_LONG).show();
									} else if (values.equals("1")) {
										Toast.makeText(getApplicationContext(), "处理中!", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getApplicationContext(), "交易失败,请与客服联系!", Toast.LENGTH_LONG)
												.show();
									}
									Intent intent = new Intent(InputPayPassword.this, MyBillDetails.class);
									intent.putExtra("no", orderNo);
									intent.putExtra("flag", "web");
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								} else {
									// Evaluates as (MONEY below Balance and way
									// BALANCE,BANK,TRIALPAY) or way BALANCE,BANK, since && binds
									// tighter than ||. For example, MONEY 50 with Balance 80 under
									// BALANCE,BANK,TRIALPAY takes this branch, while MONEY 100
									// goes to the forward or polling branch.
									if (Double.parseDouble(MONEY) < Balance
											&& payWay.equals("BALANCE,BANK,TRIALPAY")
											|| payWay.equals("BALANCE,BANK")) {
										JSONObject status = jsonObj.getJSONObject("status");
										String values = status.getString("value");
										if (values.equals("2")) {
											Toast.makeText(getApplicationContext(), "交易成功!", Toast.LENGTH_LONG).show();
										} else if (values.equals("1")) {
											Toast.makeText(getApplicationContext(), "处理中!", Toast.LENGTH_LONG).show();
										} else {
											Toast.makeText(getApplicationContext(), "交易失败,请与客服联系!",
													Toast.LENGTH_LONG).show();
										}
										Intent intent = new Intent(InputPayPassword.this, MyBillDetails.class);
										intent.putExtra("no", orderNo);
										intent.putExtra("flag", "web");
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									} else {
										// For other ways, a forward URL other than the text null
										// opens OtherWebView with the form parameters, trade code
										// and order number. Otherwise the result is polled.
										JSONObject paymentResult = jsonObj.getJSONObject("paymentResult");
										String forwardUrl = paymentResult.getString("forwardUrl");
										if (!forwardUrl.equals("null")) {
											String formParam = paymentResult.getString("formParam");
											Intent intent = new Intent(InputPayPassword.this, OtherWebView.class);
											intent.putExtra("forwardUrl", forwardUrl);
											intent.putExtra("formParam", formParam);
											intent.putExtra("code", code);
											intent.putExtra("no", orderNo);
											startActivity(intent);
										} else {
											// 加载视图
											View view = getLayoutInflater()
													.inflate(R.layout.activity_load, null, false);
											// Replaces the dismissed overlay; the field now refers
											// to this one, which query's callbacks dismiss.
											popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
											popupWindow.showAtLocation(confirmBtn, Gravity.CENTER, 0, 0);
											query();// 查询支付结果
										}
									}
								}
							} else {
								// A refused payment shows the server message and returns to
								// MainActivity, clearing the screens above it.
								String message = jsonAll.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
								Intent intent = new Intent(InputPayPassword.this, MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// the order went to payment: its bill shows how it stands
							popupWindow.dismiss();
							Intent intent = new Intent(InputPayPassword.this, MyBillDetails.class);
							intent.putExtra("no", orderNo);
							intent.putExtra("flag", "web");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure or the 20 s timeout removes the overlay and leaves
						// this screen in place.
						Toast.makeText(InputPayPassword.this, "请求失败！", Toast.LENGTH_LONG).show();
						popupWindow.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("orderNo", orderNo);
				map.put("TradeType", "PRODUCT_PAYMENT");
				map.put("methods", payWay);// 产品交易支付方式
				map.put("password", password);// 支付密码
				map.put("rewardId", rewardId);
				map.put("cardId", CARDID);
				map.put("description", "产品交易");
				map.put("amount", MONEY);// 支付金额
				map.put("useBlancePay", useBlancePay);
				return map;
			}
		};
		// The 20 s timeout with zero retries means Volley never resends the payment by itself; a
		// timeout still reaches the error listener.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
		queue.add(stringRequest);
	}

	/****************************** 提交订单接口 ***************************************************/
	public void submit() {
		// This is the first step of a purchase. It posts the AppGlobal order fields, coupon and
		// password, and on success chains into paymentOrder while the overlay stays up.
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
				GLOBAL_URL + "/payment/submit.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						System.out.println("=订单提交============" + response);
						try {
							JSONObject jsonAll = new JSONObject(response);
							boolean success = jsonAll.getBoolean("success");
							if (success) {
								JSONObject model = jsonAll.getJSONObject("model");
								// orderNo must be set before paymentOrder is queued, since that
								// request's parameters read it.
								orderNo = model.getString("no");
								paymentOrder();// 支付接口
							} else {
								popupWindow.dismiss();
								String message = jsonAll.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							popupWindow.dismiss();
							Toast.makeText(InputPayPassword.this, "请求失败！", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(InputPayPassword.this, "请求失败！", Toast.LENGTH_LONG).show();
						popupWindow.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", ID);
				map.put("no", NO);
				map.put("type", TYPE);
				map.put("money", MONEY);
				map.put("couponId", couponId); // 优惠券id
				map.put("payPass", password); // 支付密码
				return map;
			}
		};
		// Same no-retry policy as the payment call, so an order is never submitted twice by
		// Volley.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
		queue.add(stringRequest);
	}

	/********************************* 订单查询页 ***********************************************/
	public void query() {
		// Polls the payment status by trade code; each pending reply schedules runnable, which
		// calls this method again.
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
				GLOBAL_URL + "/payment/query.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						System.out.println("=查询支付结果============" + response);
						try {
							JSONObject jsonAll = new JSONObject(response);
							JSONObject jsonObj = jsonAll.getJSONObject("data");
							JSONObject status = jsonObj.getJSONObject("status");
							value = status.getInt("value"); // 1处理中、2成功、3失败
							if (value == 2) {
								popupWindow.dismiss();
								JSONObject trade = jsonObj.getJSONObject("trade");
								// On success the order number is taken from the trade, replacing
								// any earlier value.
								orderNo = trade.getString("orderNo");
								Intent intent = new Intent(InputPayPassword.this, MyBillDetails.class);
								intent.putExtra("no", orderNo);
								intent.putExtra("flag", "web");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else if (value == 3) {
								// On failure the server's message is shown, and the bill opens
								// with the orderNo already held.
								popupWindow.dismiss();
								JSONObject trade = jsonObj.getJSONObject("trade");
								String message = trade.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
								Intent intent = new Intent(InputPayPassword.this, MyBillDetails.class);
								intent.putExtra("no", orderNo);
								intent.putExtra("flag", "web");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								// Status 1 or any other value waits 3 s and asks again through
								// runnable.
								handler.postDelayed(runnable, 3000);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse error ends polling and shows the exception text.
							popupWindow.dismiss();
							Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(InputPayPassword.this, "请求失败！", Toast.LENGTH_LONG).show();
						popupWindow.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("tradeCode", code); // 订单查询
				return map;
			}
		};
		// No retry policy is set here, so polls use Volley's default policy.
		queue.add(stringRequest);
	}

	/********************************* 默认充值0.01 ***********************************************/

	public void rachargeOrder() {
		// Posts a fixed 0.01 recharge with the AppGlobal card and the entered password.
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST,
				GLOBAL_URL + "/recharge/rachargeOrder.json", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("默认充值0.01元==========" + response);
						try {
							JSONObject jsonAll = new JSONObject(response);
							boolean success = jsonAll.getBoolean("success");
							if (success) {
								popupWindow.dismiss();
								JSONObject jsonObj = jsonAll.getJSONObject("data");
								JSONObject paymentResult = jsonObj.getJSONObject("paymentResult");
								String forwardUrl = paymentResult.getString("forwardUrl");

								JSONObject trade = jsonObj.getJSONObject("trade");
								// orderNo is read before the branch, so the web view receives it
								// and a failed poll can open its bill.
								orderNo = trade.getString("orderNo");
								if (!forwardUrl.equals("null")) {
									String formParam = paymentResult.getString("formParam");
									Intent intent = new Intent(InputPayPassword.this, OtherWebView.class);
									intent.putExtra("forwardUrl", forwardUrl);
									intent.putExtra("formParam", formParam);
									intent.putExtra("no", orderNo);
									startActivity(intent);
								} else {
									// code is only needed when the result is polled, so it is read
									// only on this branch.
									code = trade.getString("code");
									// 加载视图
									View view = getLayoutInflater().inflate(R.layout.activity_load, null, false);
									popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
									popupWindow.showAtLocation(confirmBtn, Gravity.CENTER, 0, 0);
									query();
								}
							} else {
								popupWindow.dismiss();
								String message = jsonAll.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							popupWindow.dismiss();
							Toast.makeText(InputPayPassword.this, "请求失败！", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(InputPayPassword.this, "请求失败！", Toast.LENGTH_LONG).show();
						popupWindow.dismiss();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("amount", "0.01");
				map.put("cardId", CARDID);
				map.put("password", password);
				return map;
			}
		};
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
		queue.add(stringRequest);
	}

	/****************************** 定时任务，执行查询指令 ****************************************/
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Calls query while num is below 20 and counts the attempt; query schedules this
			// runnable again only on a pending reply.
			if (num < 20) {// 查询次数上限
				query();
				num++;
			} else {
				// After the limit, the overlay is removed and CertificationPay opens with the
				// trade code, clearing the screens above it.
				popupWindow.dismiss();
				Toast.makeText(getApplicationContext(), "订单查询超时，正在跳转到账单详情...", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(InputPayPassword.this, CertificationPay.class);
				intent.putExtra("code", code);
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
		// Stops the queue's dispatchers so no queued request is sent after the screen is gone.
		queue.stop();
	}
}
