/*
 * Takes a second entry of the payment password, compares it with the first entry passed from
 * SetPayPassword, and on a match posts both to the server with the stored cookie. On a SUCCESS
 * reply it reopens the screen chosen by the "mark" extra with FLAG_ACTIVITY_CLEAR_TOP. The queue
 * is created in onCreate, used by payPassInit and stopped in onDestroy.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.amberwhitesky.pwd.GridPasswordView;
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
 * @description:再次输入确认支付密码
 */

public class SetPayPassword2 extends Activity {
	/**
	 * The first entry, forwarded from SetPayPassword.
	 */
	String password;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pay_password2);
		queue = Volley.newRequestQueue(this);
		SharedPreferences cookiesp = getSharedPreferences("Cookie", MODE_PRIVATE);
		cookie = cookiesp.getString("rawCookies", "");

		password = this.getIntent().getStringExtra("password");

		paypassword2 = (GridPasswordView) findViewById(R.id.paypassword2);
		confirmBtn2 = (Button) findViewById(R.id.confirmBtn2);

		paypassword2.setOnPasswordChangedListener(passlistener2);
		confirmBtn2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// newpassword is null until the second grid has been filled, and equals(null) is
				// false, so an unfilled entry gets the mismatch toast.
				if (password.equals(newpassword)) {
					payPassInit();// 发起支付密码设置请求
				} else {
					Toast.makeText(getApplicationContext(), "两次支付密码不一致", Toast.LENGTH_LONG).show();
				}
			}
		});

		findViewById(R.id.mSPP2back).setOnClickListener(new OnClickListener() {// 返回键
			public void onClick(View v) {
				finish();
			}

		});
	}

	GridPasswordView paypassword2;
	Button confirmBtn2;
	/**
	 * Set only by onMaxLength when the second grid is full.
	 */
	String newpassword;
	GridPasswordView.OnPasswordChangedListener passlistener2 = new GridPasswordView.OnPasswordChangedListener() {

		@Override
		public void onMaxLength(String psw) {// 输入完毕后监听
			newpassword = psw;
		}

		@Override
		public void onChanged(String psw) {// 输入中监听

			// Same six-character rule as the first screen, for example a four-character entry
			// keeps the button disabled.
			if (psw.length() != 6) {
				confirmBtn2.setEnabled(false);
				confirmBtn2.setBackgroundResource(R.drawable.round_button_gray);
			} else {
				confirmBtn2.setEnabled(true);
				confirmBtn2.setBackgroundResource(R.drawable.round_button);
			}
		}
	};

	// 支付密码初始化
	RequestQueue queue = null;
	String cookie;

	public void payPassInit() {

		// Sends both entries as form fields. Once the check in the click handler has passed, they
		// hold the same value.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + "/center/payPassInit.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("支付密码初始化========" + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Only the exact text "SUCCESS" counts as success, and any other
							// message shows the failure toast below.
							String message = jsonObject.getString("message");
							if (message.equals("SUCCESS")) {
								Toast.makeText(getApplicationContext(), "支付密码设置成功", Toast.LENGTH_LONG)
										.show();
								// Set by whoever opened SetPayPassword. Any value other than the
								// four named ones, or none, returns to PersonalCenter.
								String mark = String.valueOf(SetPayPassword2.this.getIntent().getStringExtra("mark"));
									// String.valueOf turns a missing extra into the text "null",
									// so these equals calls never run on a null reference.
									if (mark.equals("product")) {// 回到产品详情
										Intent i = new Intent(SetPayPassword2.this, ProductDetails.class);
										// If ProductDetails is already in the back stack, the
										// activities above it, including both password screens,
										// are closed instead of stacking a new copy.
										i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);// 清除之上的所有的Activity
										// ProductDetails is reopened with the product id and type
										// held in AppGlobal.
										i.putExtra("id", AppGlobal.ID);
										i.putExtra("type", AppGlobal.TYPE);
										SetPayPassword2.this.startActivity(i);
									} else if (mark.equals("current")) {// 回到活期详情
										Intent i = new Intent(SetPayPassword2.this, CurrentDetails.class);
										i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);// 清除之上的所有的Activity
										startActivity(i);
									} else if (mark.equals("experience")) {// 回到体验金
										Intent i = new Intent(SetPayPassword2.this, Experience.class);
										i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);// 清除之上的所有的Activity
										startActivity(i);
									} else if (mark.equals("balance")) {// 回到ManDo余额
										Intent i = new Intent(SetPayPassword2.this, ManDoBalance.class);
										// The balance extra has been carried through both password
										// screens so ManDoBalance can show it again.
										i.putExtra("balance", SetPayPassword2.this.getIntent().getStringExtra("balance"));
										i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);// 清除之上的所有的Activity
										startActivity(i);
									} else {// 回到个人中心
										Intent i = new Intent(SetPayPassword2.this, PersonalCenter.class);
										i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);// 清除之上的所有的Activity
										startActivity(i);
									}

							}else {
								Toast.makeText(getApplicationContext(), "支付密码设置失败", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "支付密码设置失败", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				// Network or HTTP failures leave the user on this screen so they can try again.
				Toast.makeText(SetPayPassword2.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> localHashMap = new HashMap<String, String>();
				localHashMap.put("Cookie", cookie);
				return localHashMap;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("password", password);
				params.put("newPassword", newpassword);
				return params;
			}
		};
		queue.add(stringRequest);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue from dispatching further requests once the screen is gone. It is never
		// null here because onCreate creates it.
		queue.stop();
	}
}
