/*
 * Shows one financial product's details, a sale-start countdown and an interest calculator, and
 * starts the purchase flow. onResume posts the product id and type to /product/find.json; the
 * response fills the views, sets the countdown fields and starts a one-second ticker thread whose
 * messages drive computeTime on the main thread. The progress bar is animated by a Runnable on a
 * second Handler. The buy button chains isLogin, then payPassIsNull, then opens the login,
 * set-pay-password or buy screen, with both calls sending the cookie saved in the "Cookie"
 * preferences.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.entity.ProductListModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 理财详情
 */
public class ProductDetails extends Activity implements OnClickListener {
	TextView mProgress;
	TextView name;
	String id;
	TextView available_amount;
	
	LinearLayout mProjectpDetails, mFundsSafeguard, mAlreadyboughtOrders,
			mPdback;
	ImageView calculator;
	EditText Purchase_amount, Financial_period;// 购买金额、理财周期
	TextView calculation_results;// 计算结果
	/**
	 * Product parsed from the latest detail response; its fields are read only inside that
	 * response callback.
	 */
	ProductListModel p;
	/**
	 * day is the period unit text from the product, and rates is the formatted rate string; rates
	 * stays null until the first response, which the calculator checks.
	 */
	String day,rates;
	int progress;
	ProgressBar progressBar;
	TextView raise, rate;
	Button mClickBuy;
	RequestQueue queue = null;
	TextView mDescription, mSecurity, userNumbers, mDay, mTday, mThour, mTmin,
			mTsecond,intervals,miaosu;
	/**
	 * Countdown parts, kept in ranges of 0–59 for minutes and seconds and 0–23 for hours by
	 * computeTime's borrowing.
	 */
	int mDay1, mHour, mMin, mSecond;

	LinearLayout secondLayout;
	LinearLayout shengyuLayout;

	/**
	 * Once-only flag: ProductDetail runs on every onResume and when the countdown ends, but the
	 * ticker thread is started only while i is 1.
	 */
	int i = 1;

	// 判断线程是否运行的的一个布尔值
	private volatile boolean isRun = true;// 默认为线程运行，onDestroy 时停止

	// 计时器
	private Handler timeHandler = new Handler() {
		// Runs on the main thread, so the views can be set here even though the messages come from
		// the ticker thread; each part is padded to two digits, so 7 shows as "07".
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// 每隔1秒后，执行此方法，计算时间
				computeTime();
				// 更新文本框内容,改变时间控件上的值
				if (mDay1<10) {
					mTday.setText("0"+mDay1);
				}else{
					mTday.setText(mDay1+"");
				}
				if (mHour<10) {
					mThour.setText("0"+mHour);
				}else{
					mThour.setText(mHour+"");
				}
				if (mMin<10) {
					mTmin.setText("0"+mMin);
				}else{
					mTmin.setText(mMin+"");
				}if (mSecond<10) {
					mTsecond.setText("0"+mSecond);
				}else{
					mTsecond.setText(mSecond+"");
				}
				
				// 判断倒计时是否结束
				if (mDay1== 0 && mHour == 0 && mMin == 0 && mSecond==0) {
					// 倒计时结束时重新加载详情
					ProductDetail();
				}
			}
		}
	};

	/**
	 * initview must run before onResume, because ProductDetail adds its request to the queue
	 * created there.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_details);
		initview();
	}

	String type;

	// 执行计时方法
	private void startRun() {
		// Sends one message every second until isRun turns false; isRun is volatile because
		// onDestroy writes it on the main thread while this thread reads it.
		new Thread(new Runnable() {
			public void run() {
				while (isRun) {
					try {
						Thread.sleep(1000); // 每隔1s，发送一条消息
						// 然后让handler，执行下面的handlermessage() 方法
						Message message = Message.obtain();
						message.what = 1;
						timeHandler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only ends the ticker loop; the thread exits after its current sleep.
		isRun = false;
	}

	// 时间计算方法
	private void computeTime() {
		// Counts down one second and borrows upward: 1 day 00:00:00 becomes 0 days 23:59:59.
		mSecond--;
		if (mSecond < 0) {
			mMin--;
			mSecond = 59;
			if (mMin < 0) {
				mMin = 59;
				mHour--;
				if (mHour < 0) {
					mHour = 23;
					mDay1--;
				}
			}
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each return to this screen, before the details are reloaded.
		AppGlobal.rewardId="";
		// a log-in since the last visit has saved a new cookie
		cookie = getSharedPreferences("Cookie", MODE_PRIVATE).getString("rawCookies", "");
		ProductDetail();
	}

	private void initview() {
		// One queue serves all three requests of this screen.
		queue = Volley.newRequestQueue(this);
		SharedPreferences settings = ProductDetails.this.getSharedPreferences(
				"Cookie", MODE_PRIVATE);
		cookie = settings.getString("rawCookies", "");

		// id and type come from the launching Intent and are sent as the form parameters of the
		// detail request.
		type = getIntent().getStringExtra("type");
		id = getIntent().getStringExtra("id");
		AppGlobal.ID = id;
		AppGlobal.TYPE=type;

		mTday = (TextView) findViewById(R.id.mTday);
		mThour = (TextView) findViewById(R.id.mThour);
		mTmin = (TextView) findViewById(R.id.mTmin);
		mTsecond = (TextView) findViewById(R.id.mTsecond);

		mDay = (TextView) findViewById(R.id.mDay);

		mDescription = (TextView) findViewById(R.id.mDescription);
		mSecurity = (TextView) findViewById(R.id.mSecurity);
		userNumbers = (TextView) findViewById(R.id.userNumbers);
		
		name= (TextView) findViewById(R.id.name);
		raise= (TextView) findViewById(R.id.raise);
		available_amount = (TextView) findViewById(R.id.available_amount);
		mProgress = (TextView) findViewById(R.id.progress);
		rate = (TextView) findViewById(R.id.rate);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		intervals = (TextView) findViewById(R.id.intervals);
		miaosu = (TextView) findViewById(R.id.miaosu);

		secondLayout = (LinearLayout) findViewById(R.id.secondLayout);
		shengyuLayout = (LinearLayout) findViewById(R.id.shengyuLayout);

		mProjectpDetails = (LinearLayout) findViewById(R.id.mProjectpDetails);
		mFundsSafeguard = (LinearLayout) findViewById(R.id.mFundsSafeguard);
		mAlreadyboughtOrders = (LinearLayout) findViewById(R.id.mAlreadyboughtOrders);
		mPdback = (LinearLayout) findViewById(R.id.mPdback);
		calculator = (ImageView) findViewById(R.id.calculator);
		
		mClickBuy = (Button) findViewById(R.id.mClickBuy);

		mProjectpDetails.setOnClickListener(this);
		mFundsSafeguard.setOnClickListener(this);
		mAlreadyboughtOrders.setOnClickListener(this);
		mPdback.setOnClickListener(this);
		calculator.setOnClickListener(this);
		mClickBuy.setOnClickListener(this);

	}
	String no;
	Handler handler = new Handler();
	// 产品详情网络请求
	public void ProductDetail() {
		// Unlike the login and pay-password requests, this one sends no Cookie header, only the
		// type and id form fields.
		StringRequest stringRequest = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL + "/product/find.json",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("详情==============" + response);

						try {
							JSONObject jsonObject = new JSONObject(response);

							String data = jsonObject.getString("data");
							JSONObject model = jsonObject
									.getJSONObject("model");
							Gson gson = new Gson();

							// "data" is a JSON string turned into the product by Gson, while
							// "model" holds the countdown and buyer count.
							p = gson.fromJson(data, ProductListModel.class);
							String state = p.getState().getValue();
							if (state.equals("released")) {
								// Seconds left until sale, for example 90061.
								int second = model.getJSONObject("countdown")
										.getInt("second");

								// Whole days: 90061 / 86400 = 1.
								mDay1 = second / 60 / 60 / 24;

								// Formatting the seconds as a GMT time of day yields the remainder
								// after whole days, so 90061 gives "01:01:01" for hours, minutes
								// and seconds.
								SimpleDateFormat formatter = new SimpleDateFormat(
										"HH:mm:ss", Locale.getDefault());
								formatter.setTimeZone(TimeZone
										.getTimeZone("GMT+0"));
								Date date = new Date(second * 1000L);

								String time = formatter.format(date);
								String[] str = time.split(":");

								mHour = Integer.parseInt(str[0]);
								mMin = Integer.parseInt(str[1]);
								mSecond = Integer.parseInt(str[2]);

								// Before release the countdown row replaces the remaining-amount
								// row and the buy button turns gray and shows the server's start
								// text.
								shengyuLayout.setVisibility(View.GONE);
								secondLayout.setVisibility(View.VISIBLE);
								mClickBuy
										.setBackgroundResource(R.drawable.round_button_gray);

								JSONObject countdown = model
										.getJSONObject("countdown");
								String countdown1 = countdown
										.getString("countdown");
								mClickBuy.setText(countdown1 + "开售");

								if (i == 1) {
									i++;
									startRun();
								}

							} else {
								secondLayout.setVisibility(View.GONE);
								shengyuLayout.setVisibility(View.VISIBLE);

							}
							// Raised is the amount already sold and Raise the total; both arrive
							// as strings.
							double Raised = Double.parseDouble(p.getRaised());
							double Raise = Double.parseDouble(p.getRaise());
							no=p.getNo();
							AppGlobal.NO=no;
							
							mDescription.setText(p.getDescription() + " ");
							mSecurity.setText(p.getSecurity() + " ");
							// Percentage sold, truncated: 2500 of 10000 gives 25.
							progress = (int) ((Raised / Raise) * 100);
							
							day=p.getUnit().getText();
							mDay.setText("期限(" + day + ")");
							
							userNumbers.setText(model
									.getString("userNumbers") + "  ");
							mProgress.setText(AppGlobal.setScale(Raised));
							name.setText(p.getName());
							raise.setText(AppGlobal.getMoneyType(AppGlobal.setScale(Raise)));

							// Starts the bar animation after 100 ms, by which time the sold-out
							// branch below may have set progress to 100.
							handler.postDelayed(runnable, 100);
							
							rates = AppGlobal.setScale(Double.parseDouble(p.getRate()));
							rate.setText(rates
									+ "%");
							// Shadows the rate TextView field within this block; it holds the
							// rounded rate used for the example.
							double rate=Double.parseDouble(rates);
							
							
							 // Remaining amount is total minus raised: 10000 − 2500 = 7500.
							 Double available=Double.parseDouble(p.getRaise())-Double.parseDouble(p.getRaised());
							 System.out.println("剩余可售====="+available);
							 
							 available_amount.setText(AppGlobal.getMoneyType(AppGlobal.setScale(available)));
							
							intervals.setText(p.getIntervals());
							
							// Example income for a 10,000 purchase over the product's interval
							// count, scaled by unit: with rate 6 and 30 days, 10000 × 6 × 30 / 360
							// / 100 = 50.
							double total=10000*rate;
							double income=total*Double.parseDouble(p.getIntervals()+"");
							String shouyi="";
							// A unit that matches none of day, week, month or year leaves shouyi
							// empty.
							if (day.equals("天")) {
								shouyi=(AppGlobal.setScale((income/360)/100));
							}else if (day.equals("周")) {
								shouyi=(AppGlobal.setScale(((income/360)/100)*7));
							}else if (day.equals("月")) {
								shouyi=(AppGlobal.setScale(income/12/100));
							}else if (day.equals("年")) {
								shouyi=(AppGlobal.setScale(income/100));
							}
							
							String str = "收益示例：购买10,000.00元,预计收益"+shouyi+"元";
							SpannableStringBuilder style = new SpannableStringBuilder(str);
							// Characters 7 to 16 are "10,000.00", after the five-character label
							// and the two-character word for buy.
							style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabtextcolor_check)), 7, 16,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							// Colors the computed income from index 22 up to, but not including,
							// the final currency character.
							style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tabtextcolor_check)), 22, str.length()-1,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							
							miaosu.setText(style);
							
							
							// A sold-out product overrides the values set above: the button is
							// disabled, remaining is zero and the total shows the raised amount.
							if (p.getState().getValue().equals("success")) {
								mClickBuy.setClickable(false);
								mClickBuy
										.setBackgroundResource(R.drawable.round_button_gray);
								mClickBuy.setText("已售罄");
								progress = 100;
								
								available_amount.setText("0.00");
								
								raise.setText(AppGlobal.setScale(Raised));
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "请求失败！", Toast.LENGTH_LONG).show();
					}
				}) {
			// Form body of the detail request, built from the Intent extras.
			protected java.util.Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", type);
				map.put("id", id);
				return map;
			};
		};
		queue.add(stringRequest);

	}

	// 进度条动画
	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// Advances the bar one percent every 10 ms until it reaches progress, so 25 takes
			// about 250 ms; rec is never reset, so a reload continues from the last value.
			if (rec < progress) {
				rec++;
				progressBar.setProgress(rec);
				handler.postDelayed(this, 10);
			}
		}
	};
	/**
	 * Current animated bar value, starting at 0.
	 */
	int rec;


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mProjectpDetails:// 跳转到项目说明
			Intent intent1 = new Intent(ProductDetails.this,
					ProjectDescription.class);
			intent1.putExtra("id", id);
			intent1.putExtra("type", "1");
			ProductDetails.this.startActivity(intent1);
			break;
		case R.id.mFundsSafeguard:// 跳转到资金保障
			Intent intent2 = new Intent(ProductDetails.this,
					ProjectDescription.class);
			intent2.putExtra("id", id);
			intent2.putExtra("type", "2");
			ProductDetails.this.startActivity(intent2);
			break;
		case R.id.mAlreadyboughtOrders:// 跳转到已买订单页面
			Intent intent3 = new Intent(ProductDetails.this,
					PurchaseRecords.class);
			intent3.putExtra("id", id);
			ProductDetails.this.startActivity(intent3);
			break;
		case R.id.mPdback:// 返回上一个页面
			finish();
			break;
		case R.id.mClickBuy:// 购买理财
			// Buying first checks the login state on the server; the rest of the flow continues in
			// the response callbacks.
			isLogin();
			break;
		case R.id.calculator:// 在线计算器
			// Builds the popup only if none exists; otherwise the existing one is dismissed, then
			// it is shown at the center either way.
			getPopupWindow();
			// 显示窗口
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			break;
		}
	}

	private PopupWindow popupWindow;
	String cookie;
	String password;

	/**
	 * Inflates the calculator layout into a focusable full-screen popup whose inputs and result
	 * view are stored in fields for the button listener.
	 */
	protected void initPopuptWindow() {
		// 获取自定义布局文件calculator.xml的视图
		// 获取PopupWindow实例
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.calculator, null, false);
		Purchase_amount = (EditText) popupWindow_view
				.findViewById(R.id.Purchase_amount);
		Financial_period = (EditText) popupWindow_view
				.findViewById(R.id.Financial_period);
		calculation_results = (TextView) popupWindow_view
				.findViewById(R.id.calculation_results);
		Button mBtncalculate = (Button) popupWindow_view
				.findViewById(R.id.mBtncalculate);
		mBtncalculate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				if (rates == null) {
					return;// 产品利率尚未返回
				}
				// Both fields must be non-empty before they are parsed as whole numbers.
				if (!Purchase_amount.getText().toString().equals("")&& !Financial_period.getText().toString().equals("")) {
					int pa = Integer.parseInt(Purchase_amount.getText().toString());
					int fp = Integer.parseInt(Financial_period.getText().toString());
					
					
					double newRate = Double.parseDouble(rates);
					
					
					
					// Simple interest on a 360-day year with the rate in percent: 10000 × 6 × 30 /
					// 360 / 100 = 50.
					String result = (pa*newRate*fp /360/100)+"";
					double newResult = Double.parseDouble(result);
					
					calculation_results.setText(AppGlobal.setScale(newResult)+"元");
					
				} else {
					Toast.makeText(getApplicationContext(), "请输入购买金额或理财期限！", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		popupWindow = new PopupWindow(popupWindow_view,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A touch on the popup's root closes it and clears the field, so the next calculator click
		// builds a fresh popup.
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
	}

	private void getPopupWindow() {

		// A non-null popup means one was built and not closed by a touch.
		if (null != popupWindow) {
			popupWindow.dismiss();
			return;
		} else {
			initPopuptWindow();
		}
	}

	public void payPassIsNull() {

		// Asks whether the logged-in user has a payment password yet; sent with the session
		// cookie.
		StringRequest stringRequest = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL + "/center/payPassIsNull.json",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out
								.println("判断是否有支付密码================" + response);

						try {
							JSONObject jsonObject = new JSONObject(response);
							JSONObject model = jsonObject
									.getJSONObject("model");

							// Without a payment password the user is sent to set one, tagged with
							// "product"; otherwise the buy screen opens.
							boolean payPassNull = model.getBoolean("payPassNull");
							Intent i = new Intent();
							if (payPassNull) {
								i.setClass(ProductDetails.this,
										SetPayPassword.class);
								i.putExtra("mark", "product");
							} else {
								// Passes the remaining amount as it is displayed, already
								// formatted, through AppGlobal.rAmount.
								String rAmount = available_amount.getText().toString();
								
								AppGlobal.rAmount = rAmount;
								i.setClass(ProductDetails.this,
										BuyActivity.class);
							}
							ProductDetails.this.startActivity(i);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(ProductDetails.this, "请求失败！",
								Toast.LENGTH_LONG).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				HashMap<String, String> localHashMap = new HashMap<String, String>();
				// The cookie is read in initview and again in every onResume, so a login done on
				// another screen is picked up here.
				localHashMap.put("Cookie", cookie);

				return localHashMap;
			}

		};
		queue.add(stringRequest);
	}

	public void isLogin() {

		// First step of the buy flow: a logged-in user goes on to payPassIsNull, anyone else is
		// told so and sent to the login screen.
		StringRequest stringRequest = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL + "/user/isLogin.json",
				new Listener<String>() {
					@Override
					public void onResponse(String response) {

						try {
							JSONObject jsonObject = new JSONObject(response);
							JSONObject model = jsonObject
									.getJSONObject("model");

							// The decision rests only on model.login; a response without it raises
							// a JSONException that is printed and nothing opens.
							boolean login = model.getBoolean("login");
							if (login) {

								payPassIsNull();
							} else {

								Toast.makeText(getApplicationContext(),
										"尚未登录", Toast.LENGTH_LONG).show();

								Intent i = new Intent(ProductDetails.this,
										LoginActivity.class);
								ProductDetails.this.startActivity(i);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(ProductDetails.this, "请求失败",
								Toast.LENGTH_LONG).show();
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				HashMap<String, String> localHashMap = new HashMap<String, String>();
				// Same session cookie as in payPassIsNull, so both steps see the same login.
				localHashMap.put("Cookie", cookie);

				return localHashMap;
			}

		};
		queue.add(stringRequest);
	}

}
