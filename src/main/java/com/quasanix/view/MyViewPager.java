/*
 * Exposes ViewPager's two standard constructors, the attribute one being what layout inflation
 * calls, and adds no behavior of its own.
 */
package com.quasanix.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 布局中声明的ViewPager，页面由上方的选项卡切换
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
