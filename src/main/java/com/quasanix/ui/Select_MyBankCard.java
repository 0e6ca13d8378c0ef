/*
 * Lists the user's bound bank cards fetched from the server and lets the user pick one for the
 * calling screen. initview wires the views and click handlers once, and onResume posts the card
 * request each time the screen is shown, so the list is refreshed after returning from adding a
 * card. The response handler rebuilds the shared list field and sets a new MyAdapter over it. A
 * tapped card's fields are copied into static AppGlobal fields and the activity finishes, so the
 * choice reaches the caller through AppGlobal rather than a result intent.
 */
package com.quasanix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

/**
 * @description:我的银行卡
 */
public class Select_MyBankCard extends Activity {
    /**
     * Holds one row per card plus the add-card footer row built in initview.
     */
    ListView bankcardmanagenmentList;
    MyAdapter adapter;
    /**
     * Created in initview and used by bankCards to send the card request.
     */
    RequestQueue queue = null;
    /**
     * Raw cookie text read once in initview, or an empty string when none is stored; bankCards
     * sends it as the Cookie header.
     */
    String cookie;
    /**
     * Null until the first successful response. Each response replaces it with a new list whose
     * maps use the keys bankName, id, account, statc, verifyMethod and bankCode, and row positions
     * in the ListView index it directly.
     */
    List<Map<String, String>> list;
    /**
     * A single holder shared by all rows; getView reassigns it on every call before using it.
     */
    MyAdapter.ViewHolder holder = null;

    /**
     * Only builds the views here; the first request is sent from onResume, which runs after
     * onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_my_bankcard);
        initview();

    }

    /**
     * Sets up the request queue, cookie, footer, back button and row click handling, and must run
     * before bankCards because that method uses queue and cookie.
     */
    private void initview() {
        // 网络请求队列初始化
        queue = Volley.newRequestQueue(this);
        SharedPreferences cookiesp = getSharedPreferences("Cookie", MODE_PRIVATE);
        cookie = cookiesp.getString("rawCookies", "");
        bankcardmanagenmentList = (ListView) findViewById(R.id.bankcardmanagenmentList);

        // Footer row built in code; taps on it are handled by its own click listener, which opens
        // SelectBank.
        TextView t = new TextView(this);
        t.setText("点击添加银行卡");
        t.setGravity(Gravity.CENTER);
        t.setPadding(40, 40, 40, 40);
        t.setTextSize(20);
        t.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Select_MyBankCard.this, SelectBank.class);
                startActivity(i);
            }

        });
        t.setBackgroundResource(R.drawable.border);
        // Added before any adapter is set, as older Android versions require for list footers.
        bankcardmanagenmentList.addFooterView(t);
        findViewById(R.id.mSMback).setOnClickListener(new OnClickListener() {// 返回键
            public void onClick(View v) {
                finish();
            }

        });

        // 选中银行卡后保存并返回，维护中的银行卡不可选
        bankcardmanagenmentList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the tapped row's position and indexes list directly. statc holds the
                // bank status text from the server, and a card whose status reads as under
                // maintenance is refused with a toast instead of being chosen.
                if (list.get(arg2).get("statc").toString().equals("维护中")) {
                    Toast.makeText(getApplicationContext(), "银行维护中...", Toast.LENGTH_LONG).show();
                } else {
                    String id = list.get(arg2).get("id").toString();
                    String bankName = list.get(arg2).get("bankName").toString();
                    String account = list.get(arg2).get("account").toString();
                    String verifyMethod = list.get(arg2).get("verifyMethod").toString();
                    String bankCode = list.get(arg2).get("bankCode").toString();
                    // The caller reads the chosen card from these static fields once this screen
                    // finishes.
                    AppGlobal.BANK = bankName;
                    AppGlobal.CARDID = id;
                    AppGlobal.Account4 = account;
                    AppGlobal.verifyMethod = verifyMethod;
                    AppGlobal.CODE = bankCode;
                    finish();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent after every listener is wired, and again on return, for example after adding a
        // card. The list fills in asynchronously when the response arrives.
        bankCards();
    }

    /**
     * 获取用户绑定的银行卡列表
     */
    public void bankCards() {

        // POST with no form parameters; the user is identified only by the Cookie header added in
        // getHeaders.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobal.GLOBAL_URL + "/bank/bankCards.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("获取用户绑定的银行卡列表================" + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing "items" array throws JSONException, which is caught below
                            // and shown as a failure toast.
                            JSONArray array = jsonObject.getJSONArray("items");
                            // A fresh list on each response drops the rows from any earlier
                            // request.
                            list = new ArrayList<Map<String, String>>();

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String bankName = obj.getString("bankName");
                                String bankCode = obj.getString("bankCode");
                                String id = obj.getString("id");
                                String account = obj.getString("account");
                                // Each card's status is a nested object, and only its text field
                                // is kept, stored under "statc".
                                JSONObject bankStatus = obj.getJSONObject("bankStatus");
                                String statc = bankStatus.getString("text");
                                String verifyMethod = obj.getString("verifyMethod");

                                Map<String, String> map = new HashMap<String, String>();
                                map.put("bankName", bankName);
                                map.put("id", id);
                                map.put("account", account);
                                map.put("statc", statc);
                                map.put("verifyMethod", verifyMethod);
                                map.put("bankCode", bankCode);
                                list.add(map);

                            }

                            // A new adapter is set on every response, so the ListView redraws from
                            // the new list.
                            adapter = new MyAdapter();
                            bankcardmanagenmentList.setAdapter(adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Select_MyBankCard.this, "请求失败！", Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                // Network or HTTP errors only show a toast, and any list already shown stays as it
                // was.
                Toast.makeText(Select_MyBankCard.this, "请求失败！", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built on each call, so the request always carries the cookie value read in
                // initview.
                HashMap<String, String> localHashMap = new HashMap<String, String>();
                localHashMap.put("Cookie", cookie);
                return localHashMap;
            }
        };
        queue.add(stringRequest);

    }

    /**
     * Reads the outer list field directly, so it is only set on the ListView after list has been
     * filled; getCount covers cards only, because the ListView adds the footer itself.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself rather than the card map; callers read the map from list
            // instead.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View view, ViewGroup arg2) {
            // Inflates and caches the child views only when there is no recycled row to reuse.
            if (view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.select_mybankcard_item, null);
                holder.bankName = (TextView) view.findViewById(R.id.bankName);
                holder.bankImg = (ImageView) view.findViewById(R.id.bankImg);
                holder.account = (TextView) view.findViewById(R.id.account);
                holder.statc = (TextView) view.findViewById(R.id.statc);

                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            String bankName = list.get(arg0).get("bankName").toString();
            holder.bankName.setText(bankName);
            // For example, a statc of "维护中" is shown as "(维护中)".
            holder.statc.setText("(" + list.get(arg0).get("statc").toString() + ")");
            // For example, an account value of "1234" is shown as "尾号  1234  储蓄卡".
            holder.account.setText("尾号" + "  " + list.get(arg0).get("account").toString() + "  储蓄卡");

            // Icons are chosen by exact match on the bank name text from the server, so a name
            // that differs even slightly gets no icon.
            if (bankName.equals("北京银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_bjyh);
            } else if (bankName.equals("储蓄银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_cxyh);
            } else if (bankName.equals("光大银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_gdyh);
            } else if (bankName.equals("工商银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_gsyh);
            } else if (bankName.equals("建设银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_jsyh);
            } else if (bankName.equals("农业银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_nyyh);
            } else if (bankName.equals("平安银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_payh);
            } else if (bankName.equals("兴业银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_xyyh);
            } else if (bankName.equals("中国银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_zgyh);
            } else if (bankName.equals("招商银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_zsyh);
            } else if (bankName.equals("广发银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_gfyh);
            } else if (bankName.equals("华夏银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_hxyh);
            } else if (bankName.equals("交通银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_jtyh);
            } else if (bankName.equals("民生银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_msyh);
            } else if (bankName.equals("浦发银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_pfyh);
            } else if (bankName.equals("上海银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_shyh);
            } else if (bankName.equals("中信银行")) {
                holder.bankImg.setBackgroundResource(R.drawable.icon_zxyh);
            } else {
                // Clears the background so a recycled row does not keep the previous bank's icon.
                holder.bankImg.setBackgroundResource(0);
            }
            return view;
        }

        /**
         * Caches a row's four child views so getView skips findViewById on recycled rows.
         */
        public class ViewHolder {
            public TextView bankName;
            public ImageView bankImg;
            public TextView account;
            public TextView statc;
        }

    }

}
