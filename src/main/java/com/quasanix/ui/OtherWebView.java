/*
 * Opens a payment or bank-verification page in a WebView by POSTing form data from the launching
 * Intent to its forwardUrl extra. The static AppGlobal.verifyMethod picks the body. PAYMENT_VERIFY
 * sends a URL-encoded req_data field, BANK_VERIFYPWD sends a GBK-encoded field string built from
 * several extras, and any other value posts nothing. Navigation is intercepted: a bindResult
 * SUCCESS or FAIL address opens MyBillDetails for the order in the "no" extra, and any other
 * address loads in place.
 */
package com.quasanix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvodor.constants.AppGlobal;
import com.quasanix.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class OtherWebView extends Activity{
	WebView mWebview;
	String tongdao="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webxml);
		init();
		
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
	private void init(){
		tongdao = getIntent().getStringExtra("tongdao");
		String forwardUrl = getIntent().getStringExtra("forwardUrl");
		String formParam = getIntent().getStringExtra("formParam");
		mWebview = (WebView)findViewById(R.id.mWebview);
		
		mWebview.getSettings().setJavaScriptEnabled(true);
		String data =null;
		try {
			// The formParam extra must be present, because calling toString on null throws before
			// anything loads.
			data = URLEncoder.encode(formParam.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if(AppGlobal.verifyMethod.equals("PAYMENT_VERIFY")){
			mWebview.postUrl(forwardUrl,("req_data=" + data).getBytes());	
		}else if(AppGlobal.verifyMethod.equals("BANK_VERIFYPWD")){
			String orderKey = getIntent().getStringExtra("orderKey");
			String merchantId = getIntent().getStringExtra("merchantId");
			String merchantOrderTime = getIntent().getStringExtra("merchantOrderTime");
			String sign = getIntent().getStringExtra("sign");
			String merchantOrderId = getIntent().getStringExtra("merchantOrderId");
			String pgRetUrl = getIntent().getStringExtra("pgRetUrl1");
			
			// The extras are joined as given into name=value pairs separated by "&".
			String newdata = "orderKey="+orderKey+"&merchantId="+merchantId+"&merchantOrderTime="+merchantOrderTime+"&sign="+sign+"&merchantOrderId="+merchantOrderId+"&pgRetUrl="+pgRetUrl;
			mWebview.postUrl(forwardUrl, EncodingUtils.getBytes(newdata, "GBK"));
			System.out.println("newdata============" + newdata);
		}
		
		mWebview.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				System.out.println("跳转的URL==========="+url);
				System.out.println(url+"=="+"xxxxx=="+AppGlobal.GLOBAL_URL+"index.html#/bindResult?sign=SUCCESS");
				// SUCCESS and FAIL go to the same screen with the same extras, so MyBillDetails
				// must work out the result itself.
				if(url!=null&&url.contains(AppGlobal.GLOBAL_URL+"/index.html#/bindResult?sign=SUCCESS")){
					
					String  orderNo = getIntent().getStringExtra("no");
					Intent i = new Intent(OtherWebView.this, MyBillDetails.class);
		            i.putExtra("no", orderNo);
		            i.putExtra("flag", "web");
		            // CLEAR_TOP reuses an existing MyBillDetails in the task and closes the
		            // activities above it, including this WebView.
		            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(i);
				}else if(url!=null&&url.contains(AppGlobal.GLOBAL_URL+"/index.html#/bindResult?sign=FAIL")){

					String  orderNo = getIntent().getStringExtra("no");
					Intent i = new Intent(OtherWebView.this, MyBillDetails.class);
		            i.putExtra("no", orderNo);
		            i.putExtra("flag", "web");
		            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(i);
				}else{
					view.loadUrl(url);
				}
				// Returning true on every path stops the WebView from navigating by itself, so
				// other addresses load only through loadUrl above.
				return true;
			}
		});
		findViewById(R.id.webBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set before MainActivity starts so that it can read which page to show.
				AppGlobal.Page = "2";
				Intent i = new Intent(OtherWebView.this,MainActivity.class);
				startActivity(i);
				
			}
		});
	}

}
