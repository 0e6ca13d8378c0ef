/*
 * Keeps app-wide mutable state as public static fields that screens read and overwrite. These
 * include the server and picture base URLs, account and card data, payment choice, coupon, page
 * flag and the current fragment's name. Next to them sit money formatting helpers, a helper that
 * cancels and stops a Volley queue, and a loader that turns a file into a bitmap. A value set by
 * one screen stays visible to all others for the life of the process.
 */
package com.welvodor.constants;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class AppGlobal {
	
	/**
	 * Request paths such as /main/index.json are appended to this base.
	 */
	public static String GLOBAL_URL = "https://mobile.app.example";
	/**
	 * Picture file names from the banner answer are appended to this base.
	 */
	public static String IMG_URL = "https://mobile.app.example/picture/";
	public static String Account, Account4;
	public static String IDCARD, MONEY, CODE, verifyMethod;
	//是否是添加银行卡时产生
	public static String AddBankCardStatic = "";
	//支付方式，默认为银行卡
	public static String payWay = "BANK";
	//判断分页
	public static String Page = "0";
	//根据是否有优惠券分别修改优惠券的值，默认为空， rewardId，rewardMoney 分别为优惠券的id和金额
	public static String rewardId = "";
	public static int    rewardMoney = 0;
	//银行卡种类
	public static String BANK, NO;
	//复投的时候，重投的金额
	public static String rAmount;
	//优惠券id，默认为空
	public static String couponId = "";
	//奖励方式，奖励金额
	public static String TYPE, reward;
	//ROrW变量
	public static String ROrW = "";
	//备用可用余额字段
	public static double Balance;
	//是否使用余额支付,默认为不使用
	public static String useBlancePay = "false";
	//当前所在的fragment页面名字
	public static String FragmentName = "HomeFragment";
	/**
	 * Only CARDID starts as an empty string; ID and NAME start as null.
	 */
	public static String ID, CARDID = "", NAME;
	
	 @SuppressLint("NewApi") 
	 public static String setScale(Object variable) {
	    	 // Two fixed fraction digits, rounding toward negative infinity: 3.459 gives 3.45 and
	    	 // -3.451 gives -3.46. An argument that is not a Number makes format throw
	    	 // IllegalArgumentException.
	    	 DecimalFormat formater = new DecimalFormat("0.00");
	    	 formater.setMaximumFractionDigits(2);
	    	 formater.setGroupingSize(0);
	         formater.setRoundingMode(RoundingMode.FLOOR);
	         return formater.format(variable);
	     }
	 
	 public static boolean isInteger(String input){
		    // Accepts one or more ASCII digits and nothing else, so "", "-1" and "1.0" all fail.
		    return Pattern.compile("^[0-9]+$").matcher(input).find();
	}
	 
	 /*
	  * 转成会计记账
	  */
	 @SuppressLint("NewApi") 
	   public static String getMoneyType(String money){
		   // A non-numeric string throws NumberFormatException here. The pattern groups by three
		   // and keeps two decimals with the default half-even rounding, so "1234567.891" gives
		   // 1,234,567.89.
		   BigDecimal bd = new BigDecimal(money);
		   
		   DecimalFormat df = new DecimalFormat(",###,##0.00");
		   
			return df.format(bd);
		   
	 }
	/**
	 * For a screen whose view is gone: drops the answers still on their way, which would find no
	 * activity for their toasts and views, and stops the queue's threads.
	 */
	public static void stopQueue(RequestQueue queue) {
		// The filter accepts every request, so all pending ones are cancelled before the queue
		// stops.
		queue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		queue.stop();
	}

	//获取头像Bitmap
	    public Bitmap getLoacalBitmap(String url) {
	         Bitmap bitmap = null;
	         // Returns null on any failure, including a missing file, and also when BitmapFactory
	         // cannot decode the file.
	         try (FileInputStream fis = new FileInputStream(url)) {
	              bitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片        
	        } catch (Exception e) {
	              
	        }
	          return bitmap;
	    }
	
}
