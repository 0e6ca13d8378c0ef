/*
 * Shows the current product's rate and available money, and drives the buy flow. onResume posts
 * current, which fills the views and writes the product id, number and type into static AppGlobal
 * fields that other screens read. The same response leaves the remaining investable amount,
 * description and security in fields. Tapping buy chains three steps: isLogin, then payPassIsNull
 * when the user is logged in, then either SetPayPassword or BuyActivity. The huoqi row passes the
 * stored description and security to CurrentDetails2, so those extras are null until current's
 * response has arrived.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

/**
 * 活期详情
 * 
 */
public class CurrentDetails extends Activity {

	Button mBtnbuy;
	RequestQueue queue = null;
	/**
	 * Read once in init and sent as the Cookie header by isLogin and payPassIsNull; current sends
	 * no cookie.
	 */
	String cookie;
	// 剩余可投资额
	float rAmount;
	// 项目描述
	String description;
	// 风险保证
	String security;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.current_details);
		init();

	}

	private void init() {
		queue = Volley.newRequestQueue(this);
		SharedPreferences share = getSharedPreferences("Cookie",
				Activity.MODE_PRIVATE);
		// Empty string when no cookie has been saved.
		cookie = share.getString("rawCookies", "");
		mBtnbuy = (Button) findViewById(R.id.mBtnbuy);
		// 返回
		findViewById(R.id.mCDback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// 立即买入
		findViewById(R.id.mBtnbuy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only starts the checks; the next screen is chosen later in the response
				// handlers.
				isLogin();
			}
		});

		// 活期
		findViewById(R.id.huoqi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent  intent = new Intent(CurrentDetails.this, CurrentDetails2.class);
				intent.putExtra("description", description);
				intent.putExtra("security", security);
				startActivity(intent);
				
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on resume refreshes the rate, money and button state each time the screen
		// returns to the foreground.
		current();
	}

	public void current() {
		// There is no getHeaders override here, so this product request carries no cookie.
		String urlstring = AppGlobal.GLOBAL_URL + "/product/current.json";
		StringRequest request = new StringRequest(Request.Method.POST, urlstring,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("活期产品===" + response);
						try {
							JSONObject object = new JSONObject(response);
							JSONObject data = object.getJSONObject("data");
							String rate = AppGlobal.setScale(data.getDouble("rate"));
							JSONObject model = object.getJSONObject("model");
							String money = model.getString("money");
							TextView mRate = (TextView) findViewById(R.id.rate);
							TextView mMoney = (TextView) findViewById(R.id.money);
							mRate.setText(rate + "");
							mMoney.setText(AppGlobal.getMoneyType(AppGlobal
									.setScale(Double.valueOf(Double
											.parseDouble(money)))));
							// These statics are shared with other screens; for example,
							// CurrentDetails2 passes AppGlobal.ID to ProjectDescription. They are
							// written before later keys are read, so a missing later key leaves
							// them updated while description and security keep their old values.
							AppGlobal.ID = data.getString("id");
							AppGlobal.NO = data.getString("no");
							AppGlobal.TYPE = data.getJSONObject("type")
									.getString("value");
							// The remaining amount is raise minus raised, parsed as floats:
							// "100000" and "25000" give 75000. It is copied to AppGlobal.rAmount
							// only when the user passes both buy checks.
							String rais = data.getString("raise");
							String raised = data.getString("raised");
							// 剩余可投资额
							rAmount = Float.parseFloat(rais)
									- Float.parseFloat(raised);
							JSONObject state = data.getJSONObject("state");
							String value = state.getString("value");
							// Any state other than "raising" makes the buy button unclickable and
							// gray.
							if (!value.equals("raising")) {
								mBtnbuy.setClickable(false);
								mBtnbuy.setBackgroundResource(R.drawable.round_button_gray);
							}
							// 项目描述
							description = data.getString("description");
							// 风险保证
							security = data.getString("security");

						} catch (JSONException e) {
							// A missing key stops parsing here with no message to the user,
							// keeping whatever views and fields were already set.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "请求失败！",
								Toast.LENGTH_LONG).show();
					}
				});
		queue.add(request);
	}

	/**
	 * 是否登录
	 */
	public void isLogin() {

		String urlstring = AppGlobal.GLOBAL_URL + "/user/isLogin.json";
		StringRequest request = new StringRequest(Request.Method.POST, urlstring,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject object = new JSONObject(response);
							JSONObject model = object.getJSONObject("model");
							boolean login = model.getBoolean("login");
							// Only a logged-in user moves on to the pay-password check; otherwise
							// the login screen opens.
							if (login) {
								payPassIsNull();
							} else {
								Toast.makeText(getApplicationContext(),
										"尚未登录", Toast.LENGTH_LONG).show();
								Intent intent = new Intent(
										CurrentDetails.this,
										LoginActivity.class);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CurrentDetails.this, "请求失败",
								Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
		};
		queue.add(request);
	}

	/**
	 * 是否设置支付密码
	 */
	public void payPassIsNull() {
		String urlstring = AppGlobal.GLOBAL_URL
				+ "/center/payPassIsNull.json";
		StringRequest request = new StringRequest(Request.Method.POST, urlstring,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// 判断是否有支付密码
						System.out.println("判断是否有支付密码================" + response);
						try {
							JSONObject object = new JSONObject(response);
							JSONObject model = object.getJSONObject("model");
							boolean payPassNull = model
									.getBoolean("payPassNull");
							Intent intent = new Intent();
							// When payPassNull is true the user is sent to set a pay password,
							// with the mark extra set to "current"; otherwise the purchase screen
							// opens.
							if (payPassNull) {
								intent.setClass(CurrentDetails.this,
										SetPayPassword.class);
								intent.putExtra("mark", "current");
							} else {
								// 剩余可投资额
								AppGlobal.rAmount = AppGlobal.setScale(rAmount)
										+ "";
								// The remaining amount from the latest current response is
								// published through AppGlobal.rAmount just before BuyActivity
								// starts.
								intent.setClass(CurrentDetails.this,
										BuyActivity.class);
							}
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CurrentDetails.this, "请求失败！",
								Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
		};
		queue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops this instance's own queue, which init created, so its dispatch threads end with
		// the activity.
		queue.stop();
	}
}
