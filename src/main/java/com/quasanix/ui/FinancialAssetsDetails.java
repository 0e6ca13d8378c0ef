/*
 * Shows one fixed-term product's details, fetched from periodical.json for the id passed in the
 * starting Intent, and opens related screens for that same id. init reads the id and cookie and
 * binds views, while onResume sends the request each time the screen comes to the front, so the
 * figures reload after returning from a linked screen. onClick forwards the id to the chosen
 * screen, and onDestroy stops the Volley queue.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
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
import com.quasanix.entity.CurrentAssetsModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FinancialAssetsDetails extends Activity implements View.OnClickListener{
	TextView FAname,FArate,FAdays,FAinterest,FAinterested,FAmoney;
	LinearLayout mFAback,mProjectpDetails,mFundsSafeguard,mRemittancePlan;
	String  cookie,id;
	RequestQueue queue = null;
	CurrentAssetsModel c;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.financial_assets_details);
		init();
	}

	private void init() {
		// The id extra as put by FinancialAssets' row click; it is sent as the request's only form
		// field.
		id = getIntent().getStringExtra("id");
		queue = Volley.newRequestQueue(this);
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		FAname = (TextView) findViewById(R.id.FAname);
		FArate = (TextView) findViewById(R.id.FArate);
		FAdays = (TextView) findViewById(R.id.FAdays);
		FAinterest = (TextView) findViewById(R.id.FAinterest);
		FAinterested = (TextView) findViewById(R.id.FAinterested);
		FAmoney = (TextView) findViewById(R.id.FAmoney);
		mRemittancePlan = (LinearLayout) findViewById(R.id.mRemittancePlan);
		mProjectpDetails = (LinearLayout) findViewById(R.id.mProjectpDetails);
		mFundsSafeguard = (LinearLayout) findViewById(R.id.mFundsSafeguard);
		mFAback = (LinearLayout) findViewById(R.id.mFAback);
		mRemittancePlan.setOnClickListener(this);
		mProjectpDetails.setOnClickListener(this);
		mFundsSafeguard.setOnClickListener(this);
		mFAback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		periodical();
	}
	//定期详情
	private void periodical() {
		// Reads name, rate, money, interest, interested and days from the data object; the four
		// amounts are formatted by AppGlobal.setScale and rate gets a percent sign.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + "/assets/periodical.json", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println(id+"=periodical===" + response);
				try {
					JSONObject json = new JSONObject(response);
					//data 对象
					JSONObject data = json.getJSONObject("data");
					String name = data.getString("name");
					String rate = data.getString("rate");
					String money = data.getString("money");
					String interest = data.getString("interest");
					String interested = data.getString("interested");
					String days = data.getString("days");
					// interest not yet earned may come as null or empty
					if ("null".equals(interest) || interest.isEmpty()) interest = "0";
					if ("null".equals(interested) || interested.isEmpty()) interested = "0";
					String rate2 = AppGlobal.setScale(Double.parseDouble(rate));
					String money2 = AppGlobal.setScale(Double.parseDouble(money));
					String interest2 = AppGlobal.setScale(Double.parseDouble(interest));
					String interested2 = AppGlobal.setScale(Double.parseDouble(interested));
					// days is displayed as text without parsing, and a literal "null" becomes a
					// dash.
					if("null".equals(days)){
						days = "-";
					}
					FAname.setText(name);
					FArate.setText(rate2+"%");
					FAdays.setText(days);
					FAinterest.setText(interest2);
					FAinterested.setText(interested2);
					FAmoney.setText(money2);
				} catch(JSONException | NumberFormatException e) {
					e.printStackTrace();
					Toast.makeText(FinancialAssetsDetails.this, "请求失败", Toast.LENGTH_LONG).show();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(FinancialAssetsDetails.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Cookie", cookie);
				return params;
			}
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", id);
				return params;
			}
		};
		queue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		// One Intent carries the id for every branch; type "1" or "2" is added only for
		// ProjectDescription, and ReceivablePlan gets the id alone.
		Intent mainIntent = new Intent();
		mainIntent.putExtra("id", id);
		switch (v.getId()) {
		case R.id.mProjectpDetails:
			mainIntent.setClass(this, ProjectDescription.class);
			mainIntent.putExtra("type", "1");
			break;
		case R.id.mRemittancePlan:
			mainIntent.setClass(this, ReceivablePlan.class);
			break;
		case R.id.mFundsSafeguard:
			mainIntent.setClass(this, ProjectDescription.class);
			mainIntent.putExtra("type", "2");

			break;
		default:
			break;
		}
		startActivity(mainIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue created in init so that its dispatcher threads end with the activity.
		queue.stop();
	}
}
