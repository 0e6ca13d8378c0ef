/*
 * Shows the bank cards bound to the signed-in user and lets the user unbind one. `init` reads the
 * saved cookie, sets up the list and its footer, and calls `bankCards`, which POSTs with the
 * cookie header, parses `items` into maps and installs a new `MyAdapter`. Tapping a card stores
 * its `id` and label in fields, rebuilds a full-screen popup and shows it. The popup's delete
 * action runs `isRemove`, which calls `remove` only when the server allows it, and `remove` calls
 * `bankCards` again to refresh. The three requests share the Volley queue, `cookie` and `id`, and
 * `id` must be set by a tap before either unbind request is sent.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here reads the activity's fields, not values captured at call time. Volley calls
 * `getParams` when it builds the request body, so the request sends whatever `id` holds at that
 * moment.
 */
public class BankCardManagenment extends Activity {
	ListView bankcardmanagenmentList;
	RequestQueue queue = null;
	String cookie;
	String id;
	String codeName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bankcard_managenment);
		init();
		
	}

	private void init() {
		//初始化队列
		queue = Volley.newRequestQueue(this);
		//获取cookie
		SharedPreferences sp = getSharedPreferences("Cookie", MODE_PRIVATE); 
		// The cookie is read once, here. A cookie saved later is not picked up until the activity
		// is created again. If nothing is stored, the header carries the default value.
		cookie = sp.getString("rawCookies", "");
		
		//获取listview控件
		bankcardmanagenmentList = (ListView) findViewById(R.id.bankcardmanagenmentList);
		//给listview添加脚布局
		TextView t = new TextView(this);
		t.setText("点击添加银行卡");
		t.setGravity(Gravity.CENTER);
		t.setPadding(40, 40, 40, 40);
		t.setTextSize(20);
		t.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(BankCardManagenment.this,SelectBank.class);
				startActivity(i);
			}
		});
		t.setBackgroundResource(R.drawable.border);
		// The footer is not part of `list`. With no header views, the positions of card rows match
		// indexes into `list`, and the footer handles its own tap through the listener above.
		bankcardmanagenmentList.addFooterView(t);
		
		bankcardmanagenmentList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// `this` is needed because the `long id` parameter of `onItemClick` hides the
					// field `id`. The value written here is the card `id` that `isRemove` and
					// `remove` later send.
					BankCardManagenment.this.id = list.get(position).get("id").toString();
					String bankName = list.get(position).get("bankName");     //银行名
					String account = list.get(position).get("account");	//卡号
					// The label shown in the popup is built here. For example, `bankName` "工商银行"
					// and `account` "1234" give "工商银行(1234)".
					codeName = bankName+"("+account+")";
				// `getPopupWindow` replaces the `popupWindow` field with a new window that shows
				// the `codeName` just set. It has to run before `showAtLocation`, which uses that
				// field.
				getPopupWindow();
				//显示窗口
				popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
			}
		});
		//结束
		findViewById(R.id.mBMback).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BankCardManagenment.this.finish();
			}
		});
		
		//请求用户绑定的所有银行卡列表
		bankCards();
	}
	
	/**
	 * 获取用户绑定的所有银行卡列表
	 */
	public void bankCards(){
		StringRequest stringRequest = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL+"/bank/bankCards.json", 
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("获取用户绑定的银行卡列表================"+response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							JSONArray jsonArray = jsonObject.getJSONArray("items");
							// A fresh list replaces the old one once it is complete. The adapter
							// reads this field directly, so a refresh after remove() shows the new
							// set of cards.
							List<Map<String, String>> cards = new ArrayList<Map<String,String>>();
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								String bankName = jsonObject.getString("bankName");		//银行名
								String id = jsonObject.getString("id");	
								String account = jsonObject.getString("account");	//卡号
								// The status text comes from the nested `bankStatus` object. If
								// it, or any key read above, is missing in any item, a
								// `JSONException` jumps to the catch, so the old `list` and
								// adapter stay on screen.
								String statc = jsonObject.getJSONObject("bankStatus").getString("text");  //状态
								String verifyMethod = jsonObject.getString("verifyMethod");  //验证方式
								Map<String, String> map = new HashMap<String, String>();
								map.put("bankName", bankName);
								map.put("id", id);
								map.put("account", account);
								map.put("statc", statc);
								map.put("verifyMethod", verifyMethod);
								cards.add(map);
							}
							list = cards;
							// A new adapter is installed on each refresh rather than notifying the
							// old one.
							adapter = new MyAdapter();
							bankcardmanagenmentList.setAdapter(adapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or HTTP error only a toast appears, and the current list is
						// left as it was.
						Toast.makeText(BankCardManagenment.this, "请求失败！", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String,String> localHashMap = new HashMap<String,String>();
					// The stored cookie string is sent as-is as the `Cookie` header, and this is
					// the same in all three requests.
					localHashMap.put("Cookie", cookie);
				return localHashMap;
			}
		};
		queue.add(stringRequest);
	}
	
	MyAdapter adapter;
	List<Map<String, String>> list;
	
	/**
	 * 判断当前用户是否能够解绑当前银行卡
	 */
	public void isRemove(){
		StringRequest stringRequest = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL+"/bank/isRemove.json", 
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("银行卡是否能删除==============="+response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							boolean success = jsonObject.getBoolean("success");
							// `remove` is called only when both `success` and `data` are true.
							// Every other result shows the same "withdraw first" toast, and
							// malformed JSON shows nothing.
							if (success) {
								boolean data = jsonObject.getBoolean("data");
								if (data) {
									remove();
								}else {
									Toast.makeText(getApplicationContext(), "请提现此卡充值的金额后解绑", Toast.LENGTH_LONG).show();
								}
							}else {
								Toast.makeText(getApplicationContext(), "请提现此卡充值的金额后解绑", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(BankCardManagenment.this, "请求失败！", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String,String> localHashMap = new HashMap<String,String>();
					localHashMap.put("Cookie", cookie);
				return localHashMap;
			}
			
			//通过getParams()传递参数
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				// The check sends the card id as `cardId`, while `remove` sends the same field as
				// `id`.
				map.put("cardId", id);
				return map;
			}
		};
		queue.add(stringRequest);
	}
	
	/**
	 * 删除银行卡
	 */
	public void remove(){
		StringRequest stringRequest = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL+"/bank/remove.json", 
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("删除银行卡==============="+response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							boolean success = jsonObject.getBoolean("success");
							if (success) {
								// On success the message to show is nested, read from
								// `data.message`.
								jsonObject = jsonObject.getJSONObject("data");
								String message = jsonObject.getString("message");
								Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
								
								//刷新列表
								bankCards();
							}else {
								Toast.makeText(getApplicationContext(), "解绑失败，请提现此卡充值的金额后解绑", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(BankCardManagenment.this, "请求失败！", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String,String> localHashMap = new HashMap<String,String>();
					localHashMap.put("Cookie", cookie);
				return localHashMap;
			}
			
			//通过getParams()传递参数
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
				return map;
			}
		};
		queue.add(stringRequest);
	}
	/**
	 * Reads the activity's `list` on every call, so the field must hold the current cards whenever
	 * the list asks for rows.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// This returns the position itself, not the card map. Callers read the card data from
			// `list` directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A fresh row is inflated and its views are cached in a tag. Recycled rows reuse
				// their cached holder. The `holder` field is shared scratch state that is
				// overwritten on each call.
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.select_mybankcard_item, null);
				holder.bankName = (TextView) convertView
						.findViewById(R.id.bankName);
				holder.bankImg =  (ImageView) convertView
						.findViewById(R.id.bankImg);
				holder.account = (TextView) convertView.findViewById(R.id.account);
				holder.statc = (TextView) convertView.findViewById(R.id.statc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String name = list.get(position).get("bankName").toString();
			holder.bankName.setText(name);
			// For example, a status text of "X" is shown as "(X)".
			holder.statc.setText("("+list.get(position).get("statc").toString()+")");
			// For example, an `account` of "1234" is shown as "尾号  1234  储蓄卡".
			holder.account.setText("尾号  "+list.get(position).get("account").toString()+"  储蓄卡");
			
			// Icons are matched by exact bank name. Names not listed here get no icon.
			if (name.equals("北京银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_bjyh);
			}else if (name.equals("储蓄银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_cxyh);
			}else if (name.equals("光大银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_gdyh);
			}else if (name.equals("工商银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_gsyh);
			}else if (name.equals("建设银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_jsyh);
			}else if (name.equals("农业银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_nyyh);
			}else if (name.equals("平安银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_payh);
			}else if (name.equals("兴业银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_xyyh);
			}else if (name.equals("中国银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_zgyh);
			}else if (name.equals("招商银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_zsyh);
			}else if (name.equals("广发银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_gfyh);
			}else if (name.equals("华夏银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_hxyh);
			}else if (name.equals("交通银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_jtyh);
			}else if (name.equals("民生银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_msyh);
			}else if (name.equals("浦发银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_pfyh);
			}else if (name.equals("上海银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_shyh);
			}else if (name.equals("中信银行")) {
				holder.bankImg.setBackgroundResource(R.drawable.icon_zxyh);
			}else {
				// Clearing the background matters because a recycled row may still carry the icon
				// set for a card it showed earlier.
				holder.bankImg.setBackgroundResource(0);
			}
			
			return convertView;
		}

		public class ViewHolder {

			public TextView bankName;
			public ImageView bankImg;
			public TextView account;
			public TextView statc;
		}
	}
	
	/**
	 * Activity-level slot used by `getView`. It holds only the holder of the row being bound at
	 * the moment.
	 */
	MyAdapter.ViewHolder holder;
	
	/**
	 * Null until the first card tap. After that it is rebuilt on every tap, and it is set back to
	 * null when a touch dismisses it.
	 */
	PopupWindow popupWindow;
	/**
	 * 初始化银行卡编辑弹出窗口
	 */
	protected void initPopuptWindow() {
		// 获取自定义布局文件editor_bank_card.xml的视图
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.editor_bank_card, null, false);
		
		TextView mTextDel = (TextView) popupWindow_view.findViewById(R.id.mTextDel);
		TextView mTextcodeName = (TextView) popupWindow_view.findViewById(R.id.mTextcodeName);
		// The label is copied into the view when the popup is built, which is why each tap builds
		// a new popup.
		mTextcodeName.setText(codeName);
		mTextDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//关闭
				popupWindow.dismiss();
				// The popup closes first, and the unbind check then runs asynchronously with the
				// `id` stored by the tap.
				isRemove();
			}
		});
		
		// 创建全屏的PopupWindow实例
		popupWindow = new PopupWindow(popupWindow_view,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, true);
		// A touch that reaches the popup's root view closes it and nulls the field, so the next
		// `getPopupWindow` skips its `dismiss`. Returning false leaves the event unconsumed.
		popupWindow_view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
				return false;
			}
		});
	}
	
	/**
	 * 银行卡编辑窗口初始化
	 */
	private void getPopupWindow() {
		// The null check covers both the first tap and the case after a touch has dismissed the
		// popup and cleared the field.
		if (null != popupWindow) {
			//已存在则先关闭
			popupWindow.dismiss();
		}
		//重新创建，显示当前选中的银行卡
		initPopuptWindow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue this activity created in `init`, so it does not keep dispatching once
		// the activity is gone.
		queue.stop();
	}
}
