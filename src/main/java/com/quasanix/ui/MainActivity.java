/*
 * Hosts four tab fragments switched by a bottom radio group and remembers the selected tab in
 * AppGlobal.Page, so reopening this screen restores it. Each change of checked tab replaces the
 * content fragment and records its class name in AppGlobal.FragmentName.
 */
package com.quasanix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.fragment.HomeFragment;
import com.quasanix.fragment.MoreFragment;
import com.quasanix.fragment.MyAssetsFragment;
import com.quasanix.fragment.ProductListFragment;

/**
 * 主页面：底部四个选项卡（首页、产品、我的资产、更多），AppGlobal.Page 为 "0"~"3"
 */
public class MainActivity extends FragmentActivity implements OnCheckedChangeListener {

	/**
	 * Index matches AppGlobal.Page: "0" is main_rad1 and "3" is main_rad4; any other value makes
	 * onCreate throw.
	 */
	private static final int[] TABS = { R.id.main_rad1, R.id.main_rad2,
			R.id.main_rad3, R.id.main_rad4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		RadioGroup mainRadgroup = (RadioGroup) findViewById(R.id.mainRadgroup);
		// Registered before the tab is checked below, so that a change of checked tab made there
		// reaches onCheckedChanged and loads a fragment.
		mainRadgroup.setOnCheckedChangeListener(this);
		// 进入时显示 AppGlobal.Page 指定的选项卡
		((RadioButton) findViewById(TABS[Integer.parseInt(AppGlobal.Page)]))
				.setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Fragment fragment;
		switch (checkedId) {
		case R.id.main_rad2:
			fragment = ProductListFragment.getInstantiate(null);
			AppGlobal.Page = "1";
			break;
		case R.id.main_rad3:
			fragment = MyAssetsFragment.getInstantiate(null);
			AppGlobal.Page = "2";
			break;
		case R.id.main_rad4:
			fragment = MoreFragment.getInstantiate(null);
			AppGlobal.Page = "3";
			break;
		// main_rad1 and any unexpected id both fall back to the home tab.
		default:
			fragment = HomeFragment.getInstantiate(null);
			AppGlobal.Page = "0";
			break;
		}
		// 产品列表和我的资产只在 onResume 中按此名字加载
		AppGlobal.FragmentName = fragment.getClass().getSimpleName();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_content, fragment).commit();
	}
}
