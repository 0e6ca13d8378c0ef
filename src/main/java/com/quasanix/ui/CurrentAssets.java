/*
 * Shows the user's current (demand) holdings and links to the product's detail, risk-control, buy
 * and redeem screens. init binds the views and reads the session cookie once. Every onResume posts
 * currentIncome, whose response fills the revenue, principal and rate views and stores the product
 * id and formatted principal in fields. onClick reads those fields when it builds intents, so they
 * carry the last values received, or null if no response has arrived yet. Each instance owns its
 * Volley queue, which onDestroy stops.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活期资产
 */
public class CurrentAssets extends Activity implements View.OnClickListener {

	/**
	 * Created in init and stopped in onDestroy; every request from this screen goes through it.
	 */
	RequestQueue queue = null;
	LinearLayout layoutAI, layoutCurrentDetials;
	LinearLayout mFAback, mProjectpDetails, mFundsSafeguard;
	TextView mDescription, mSecurity;
	/**
	 * cookie is sent as the Cookie header; id is filled from the last currentIncome response and
	 * passed to ProjectDescription.
	 */
	String cookie, id;
	TextView mTextbuy, mTextrollout, mTexty, mTextt, mTextp, mTextrate;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.current_assets);
		init();
	}

	/**
	 * Formatted principal from the last response, handed to RollOut as the "p" extra; null until a
	 * response has been parsed.
	 */
	String principalText;

	private void init() {
		queue = Volley.newRequestQueue(this);
		SharedPreferences share = getSharedPreferences("Cookie",
				Activity.MODE_PRIVATE);
		// Falls back to an empty string when no cookie was saved, in which case the Cookie header
		// is sent empty.
		cookie = share.getString("rawCookies", "");
		// 项目描述
		mDescription = (TextView) findViewById(R.id.mDescription);
		// 风险保证
		mSecurity = (TextView) findViewById(R.id.mSecurity);
		// 返回
		mFAback = (LinearLayout) findViewById(R.id.mFAback);
		mTextbuy = (TextView) findViewById(R.id.mTextbuy);
		mTextrollout = (TextView) findViewById(R.id.mTextrollout);
		// 项目详情
		mProjectpDetails = (LinearLayout) findViewById(R.id.mProjectpDetails);
		// funds safeguard
		mFundsSafeguard = (LinearLayout) findViewById(R.id.mFundsSafeguard);
		layoutAI = (LinearLayout) findViewById(R.id.layoutAI);
		// 活期详情里
		layoutCurrentDetials = (LinearLayout) findViewById(R.id.layoutCurrentDetials);

		// 昨日收益
		mTexty = (TextView) findViewById(R.id.yesterdayRevenue);
		// 累计收益
		mTextt = (TextView) findViewById(R.id.totalRevenue);
		// 本金
		mTextp = (TextView) findViewById(R.id.principal);
		// 利率
		mTextrate = (TextView) findViewById(R.id.mTextrate);

		mProjectpDetails.setOnClickListener(this);
		mFundsSafeguard.setOnClickListener(this);
		mTextbuy.setOnClickListener(this);
		mTextrollout.setOnClickListener(this);
		mFAback.setOnClickListener(this);
		layoutAI.setOnClickListener(this);
		layoutCurrentDetials.setOnClickListener(this);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate refreshes the figures each time the user comes
		// back, for example after redeeming in RollOut.
		currentIncome();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 项目
		case R.id.mProjectpDetails:
			Intent intent0 = new Intent(CurrentAssets.this,
					ProjectDescription.class);
			// id is null until the first response is parsed, so a tap before then sends a null
			// extra.
			intent0.putExtra("id", id);
			intent0.putExtra("type", "1");// 项目详情
			startActivity(intent0);
			break;
		case R.id.mFundsSafeguard:
			Intent intent1 = new Intent(CurrentAssets.this,
					ProjectDescription.class);
			intent1.putExtra("id", id);
			intent1.putExtra("type", "2");// 风控
			startActivity(intent1);
			break;
		// 返回
		case R.id.mFAback:
			finish();
			break;
		// 详情
		case R.id.layoutCurrentDetials:
			Intent intent2 = new Intent(CurrentAssets.this,
					CurrentDetails.class);
			startActivity(intent2);
			break;
		// 赎回
		case R.id.mTextrollout:
			Intent intent3 = new Intent(CurrentAssets.this, RollOut.class);
			intent3.putExtra("p", principalText);
			startActivity(intent3);
			break;
		// 买入
		case R.id.mTextbuy:
			// Buying opens the same CurrentDetails screen as the details row; the login and
			// pay-password checks start there.
			Intent intent4 = new Intent(CurrentAssets.this,
					CurrentDetails.class);
			startActivity(intent4);
			break;
		}
	}

	/**
	 * 昨日收益
	 */
	public void currentIncome() {

		// The request has no body; the session is identified only by the Cookie header added in
		// getHeaders.
		String urlstring = AppGlobal.GLOBAL_URL + "/assets/currentIncome.json";
		StringRequest request = new StringRequest(Request.Method.POST, urlstring,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("currentIncome===" + response);
						try {
							JSONObject obj = new JSONObject(response);
							JSONObject model = obj.getJSONObject("model");
							JSONObject lastProduct = model
									.getJSONObject("lastProduct");
							String id = lastProduct.getString("id");
							// The local id shadows the field, so the qualified name is needed to
							// store it for onClick.
							CurrentAssets.this.id = id;
							String rate = lastProduct.getString("rate");

							JSONObject data = obj.getJSONObject("data");
							String totalRevenue = data
									.getString("totalRevenue");// 累计
							String principal = data.getString("principal");// 本金
							String yesterdayRevenue = data
									.getString("yesterdayRevenue");// 昨日
							// 项目描述
							String description = lastProduct
									.getString("description");
							// 风险保证
							String security = lastProduct.getString("security");

							// Every key above is read before any view changes, so a missing key
							// leaves all views with their previous text.
							mDescription.setText(description + " ");
							mSecurity.setText(security + " ");
							// 格式化金额、收益
							String parseResult1 = AppGlobal.setScale(Double
									.valueOf(Double.parseDouble(totalRevenue))) + "";
							String parseResult2 = AppGlobal
									.setScale(Double.valueOf(Double
											.parseDouble(yesterdayRevenue))) + "";
							 principalText = AppGlobal.setScale(Double
									.valueOf(Double.parseDouble(principal))) + "";
							mTexty.setText(parseResult2);
							mTextt.setText(parseResult1);
							// 本金
							mTextp.setText(principalText);
							// The rate gets a percent sign after scaling, so a rate string such as
							// "4.5" is parsed, passed through setScale, and shown with "%"
							// appended.
							mTextrate
									.setText(AppGlobal.setScale(Double
											.valueOf(Double.parseDouble(rate)))
											+ "%");
						} catch (JSONException e) {
							// A missing key ends parsing here with a message.
							e.printStackTrace();
							Toast.makeText(CurrentAssets.this, "请求失败",
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(CurrentAssets.this, "请求失败",
								Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				// The cookie read once in init is attached to this request.
				headers.put("Cookie", cookie);
				return headers;
			}
		};
		queue.add(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue halts its dispatch threads, so the queue does not keep running after
		// the activity is gone; a new instance creates its own in init.
		queue.stop();
	}
}
