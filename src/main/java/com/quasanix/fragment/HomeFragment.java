/*
 * Shows the home screen: it fetches the featured product over a Volley POST and fills the name,
 * minimum, term and rate views, then fetches the banner list and builds a looping image pager with
 * indicator dots. The pager advances by itself through a background thread that messages handler1
 * on the main thread. One queue, made in initview after the layout is inflated, carries both
 * requests and the image loader, and onDestroyView stops it. The banner answer fills imageUrls,
 * which the pager, its tap handlers, handler1 and the page listener all read afterwards.
 */
package com.quasanix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.ui.ActivityUrl;
import com.quasanix.ui.CurrentDetails;
import com.quasanix.ui.MainActivity;
import com.quasanix.ui.ProductDetails;
import com.quasanix.uitls.LruImageCache;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {
	private ViewPager viewpager;
	View view;
	RequestQueue queue;
	private ViewGroup viewgroup;
	TextView mTextNeme, mTextminAmount, mTextintervals, mTextrate,
			autonumber;
	Button snap_up;
	private List<View> pageViews;
	private ImageView[] imageicons;
	String id;
	ImageLoader imageLoader;
	/**
	 * One map per banner item with the keys bannerUrl and picture, in response order. It stays
	 * null until the banner answer arrives.
	 */
	List<Map<String, String>> imageUrls = null;
	/**
	 * Set in onPageSelected to the selected page plus one.
	 */
	private AtomicInteger what = new AtomicInteger(1);
	/**
	 * Written on the main thread by the pager's touch listener and read by the autoPlay thread, so
	 * it must stay volatile.
	 */
	private volatile boolean isContinue = true;
	private Thread autoPlay;

	/**
	 * Arguments are attached only when a bundle is given; with null the fragment has none.
	 */
	public static HomeFragment getInstantiate(Bundle bundle) {
		HomeFragment fragment = new HomeFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}
	
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home, container, false);
		// initview must run after inflation because every lookup in it goes through view.
		initview();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the product info only while the shared FragmentName says the home screen is
		// current.
		if (AppGlobal.FragmentName.equals("HomeFragment")) {
			QueryHomeInfo();
		}
	}

	private void initview() {
		// This queue serves both requests and the image loader until onDestroyView stops it.
		queue = Volley.newRequestQueue(getActivity());
		LruImageCache lruImageCache = LruImageCache.instance();
		imageLoader = new ImageLoader(queue, lruImageCache);
		mTextNeme = (TextView) view.findViewById(R.id.mTextNeme);
		mTextminAmount = (TextView) view.findViewById(R.id.mTextminAmount);
		mTextintervals = (TextView) view.findViewById(R.id.mTextintervals);
		mTextrate = (TextView) view.findViewById(R.id.mTextrate);
		snap_up = (Button) view.findViewById(R.id.snap_up);
		snap_up.setOnClickListener(this);
		autonumber = (TextView) view.findViewById(R.id.autonumber);
		view.findViewById(R.id.currentLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(),
								CurrentDetails.class);
						startActivity(i);
					}
				});
		
		view.findViewById(R.id.financialLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppGlobal.Page = "1";
						Intent i = new Intent(getActivity(), MainActivity.class);
						startActivity(i);
					}
				});
		// Both requests go out as soon as the views are bound. The pager is built later, only when
		// the banner answer lands.
		QueryHomeInfo();
		banner();
	}

	/**
	 * 首页产品信息
	 */
	public void QueryHomeInfo() {

		// The answer is parsed on the main thread. A failed parse only prints the stack trace,
		// leaving the views as they were.
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL
						+ "/main/index.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("首页产品信息========" + response);

						try {
							JSONObject jsonObj = new JSONObject(response);
							boolean success = jsonObj.getBoolean("success");
							if (success) {
								JSONObject obj = jsonObj
										.getJSONObject("data");
								// Kept for the buy button's intent. It stays null until a
								// successful answer, and each later answer replaces it.
								id = obj.getString("id");
								double rate = obj.getDouble("rate");
								String name = obj.getString("name");
								double minAmount = obj
										.getDouble("minAmount");
								String intervals = obj
										.getString("intervals");
								String value = obj.getJSONObject("state")
										.getString("value");
								JSONObject unit = obj
										.getJSONObject("unit");
								// Any state other than raising disables clicks, greys the button
								// and shows the sold-out label.
								if (!value.equals("raising")) {
									snap_up.setClickable(false);
									snap_up.setText("已售罄");
									snap_up.setBackgroundResource(R.drawable.round_button_gray);
								}
								mTextNeme.setText(name);
								// Amounts below 1 keep their decimals, so 0.5 shows as 0.5. Larger
								// ones are cut to an int, so 100.0 shows as 100 and 99.9 as 99.
								if (minAmount < 1.0) {
									mTextminAmount.setText(minAmount + "元起购");
								} else {
									int intminAmount = (int) minAmount;
									mTextminAmount.setText(intminAmount
											+ "元起购");
								}

								// org.json's getString turns a JSON null into the text "null",
								// which gets the flexible-term label. A month unit gets 个 between
								// count and unit, so 3 and 月 give 3个月.
								if ("null".equals(intervals)) {
									mTextintervals.setText("随存随取");
								} else if (unit.getString("text").equals(
										"月")) {
									mTextintervals.setText(intervals
											+ "个"
											+ unit.getString("text"));
								} else {
									mTextintervals.setText(intervals
											+ unit.getString("text"));
								}

								// Only the two fraction digits are shown here: rate 12.5 formats
								// to 12.50 and shows as .50%. The integer part, 12, is left to the
								// counting animation in autonumber.
								DecimalFormat df = new DecimalFormat("#.00");
								String ratea = df.format(rate);
								String rateb = ratea.substring(ratea
										.length() - 2);
								mTextrate.setText("." + rateb + "%");
								recLen = (int) rate;
								handler.postDelayed(runnable, 100);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_LONG)
								.show();
					}
				});
		queue.add(request);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.snap_up:
			Intent intent = new Intent();
			intent.setClass(getActivity(), ProductDetails.class);// 产品详情
			intent.putExtra("id", id);
			intent.putExtra("type", "periodical");
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	int recLen; // 利率整数部分，数字递增动画的终值
	int rec;
	Handler handler = new Handler();
	/**
	 * Raises rec by one every 100 ms and shows it until it reaches recLen, so a rate of 12 counts
	 * up in about 1.2 s. rec is not reset here, so a later run continues from the last value
	 * shown.
	 */
	Runnable runnable = new Runnable() { // 数字递增动画

		@Override
		public void run() {
			if (rec < recLen) {
				rec++;
				autonumber.setText("" + rec);
				handler.postDelayed(this, 100);
			}
	}};
	
	String bannerUrl;
	
	private void banner() {
		
		StringRequest request = new StringRequest(Request.Method.POST,
				AppGlobal.GLOBAL_URL
						+ "/bannerManage/findBannerMessage.json  ",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("banner=====" + response);

						try {
							JSONObject json = new JSONObject(response);
							JSONArray items = json.getJSONArray("items");
							// The list is replaced on every answer.
							imageUrls = new ArrayList<Map<String, String>>();
							for (int j = 0; j < items.length(); j++) {
								JSONObject i = items.getJSONObject(j);
								String bannerUrl = i.getString("bannerUrl");
								String pic = i.getString("picture");
								Map<String, String> map = new HashMap<String, String>();
								map.put("bannerUrl", bannerUrl);
								map.put("picture", pic);
								imageUrls.add(map);
							}
							// With no items there is nothing to page, so the activity's
							// viewPagerParam gets a fixed background instead.
							if (items.length() != 0) {
								initViewpager();
							}else {
								LinearLayout viewPagerParam = (LinearLayout) getActivity().findViewById(R.id.viewPagerParam);
								viewPagerParam.setBackgroundResource(R.drawable.slidepic1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_LONG)
								.show();
					}
				});
		queue.add(request);
	}

	/**
	 * Page layout for n pictures: page 0 repeats the last picture, pages 1 to n hold pictures 0
	 * to n-1, and page n+1 repeats the first. Only pages 1 to n get tap handlers. imageUrls must
	 * hold at least one entry.
	 */
	private void initViewpager() {
		pageViews = new ArrayList<View>();

		viewpager = (ViewPager) view.findViewById(R.id.viewPager);

		// Leading copy of the last picture, with no tap handler.
		NetworkImageView img = new NetworkImageView(getActivity());
		img.setImageUrl(AppGlobal.IMG_URL
				+ imageUrls.get((imageUrls.size() - 1)).get("picture"), imageLoader);
		
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		img.setAdjustViewBounds(true);
		pageViews.add(img);

		for (int j = 0; j < imageUrls.size(); j++) {
			final NetworkImageView imgs = new NetworkImageView(getActivity());
			imgs.setImageUrl(AppGlobal.IMG_URL
					+ imageUrls.get(j).get("picture"), imageLoader);
			
			imgs.setScaleType(ImageView.ScaleType.FIT_XY);
			imgs.setAdjustViewBounds(true);
			// Maps the current page back to a picture. Page p gives picture p-1, and pages 0 and n
			// give picture n-1; with one picture the result is always 0. For three pictures, page
			// 2 opens picture 1's bannerUrl. An empty bannerUrl opens nothing.
			imgs.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int i;
					int position = viewpager.getCurrentItem();
					if (imageUrls.size() == 1) {
						i = 0;
					} else if (position == 0) {
						i = imageUrls.size() - 1;
					} else if (position == imageUrls.size()) {
						i = imageUrls.size() - 1;
					} else {
						i = viewpager.getCurrentItem() - 1;
					}
					bannerUrl = imageUrls.get(i).get("bannerUrl");
					System.out.println("跳轉出去的URL===" + bannerUrl);
					if (!bannerUrl.equals("")) {
						Intent intent = new Intent(getActivity(),
								ActivityUrl.class);
						intent.putExtra("url", bannerUrl);
						startActivity(intent);
					}
				}
			});
			pageViews.add(imgs);
		}

		// Trailing copy of the first picture.
		NetworkImageView img2 = new NetworkImageView(getActivity());
		img2.setImageUrl(AppGlobal.IMG_URL
				+ imageUrls.get(0).get("picture"),
				imageLoader);
		img2.setScaleType(ImageView.ScaleType.FIT_XY);
		img2.setAdjustViewBounds(true);
		pageViews.add(img2);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.MATCH_PARENT;

		viewpager.setLayoutParams(params);

		viewpager.setAdapter(new AdvAdapter(pageViews));
		viewpager.setOnPageChangeListener(new GuidePageChangeListener());
		// A drag pauses auto-advance and any other touch action resumes it. Returning false leaves
		// the event to the pager, so swiping still works.
		viewpager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					isContinue = false;
				} else {
					isContinue = true;
				}
				return false;
			}
		});
		viewgroup = (ViewGroup) view.findViewById(R.id.viewGroup);
		// One indicator dot per real picture. onPageSelected sets their backgrounds.
		imageicons = new ImageView[imageUrls.size()];
		for (int i = 0; i < imageUrls.size(); i++) {
			ImageView imageview = new ImageView(getActivity());
			imageview.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			imageview.setPadding(5, 5, 5, 5);
			imageicons[i] = imageview;
			viewgroup.addView(imageicons[i]);
		}

		// Asks handler1 for a page advance every five seconds while isContinue holds. The page
		// change itself runs on the main thread through handler1. onDestroyView interrupts it.
		autoPlay = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					if (isContinue) {
						handler1.sendEmptyMessage(0);
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		});
		autoPlay.start();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// autoPlay exists only once a non-empty banner answer has built the pager.
		if (autoPlay != null) {
			autoPlay.interrupt();
		}
		AppGlobal.stopQueue(queue);
	}

	/**
	 * Serves the prebuilt views as they are, so getCount is the picture count plus two, and each
	 * page's view is its own key object.
	 */
	class AdvAdapter extends PagerAdapter {
		private List<View> ImageViews;

		public AdvAdapter(List<View> ImageViews) {
			this.ImageViews = ImageViews;
		}

		public void destroyItem(View view, int position, Object arg2) {
			((ViewPager) view).removeView(ImageViews.get(position));

		}

		public int getCount() {
			return ImageViews.size();
		}

		/**
		 * Each view is created once in initViewpager and is only added to or removed from the
		 * pager here.
		 */
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(ImageViews.get(arg1), 0);
			return ImageViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	/**
	 * Runs on the main thread. i is the next page to show: it counts up by one per message and
	 * wraps to 0 when it reaches the picture count. For three pictures the pages go 1, 2, 0, 1.
	 * Landing on page 0 lets onPageScrolled switch to page 3, which shows the same picture.
	 */
	private final Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			if (i == imageUrls.size())
				i = 0;
			viewpager.setCurrentItem(i);
			i++;
		}
	};

	/**
	 * Starts at 1, the first real picture page.
	 */
	int i = 1;

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		/**
		 * Once scrolling rests on a copy page, jumps without animation to the real page with the
		 * same picture: page 0 goes to page n, and page n+1 goes to page 1.
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (position < 1 && positionOffsetPixels == 0) {
				viewpager.setCurrentItem(imageUrls.size(), false);
			} else if (position > imageUrls.size()
					&& positionOffsetPixels == 0) {
				viewpager.setCurrentItem(1, false);

			}
		}

		/**
		 * what becomes position plus one. Dot k is focused only when position is k+1, so copy
		 * pages leave every dot unfocused.
		 */
		@Override
		public void onPageSelected(int position) {
			int newPosition = position;
			what.getAndSet(newPosition);
			what.incrementAndGet();
			for (int i = 0; i < imageUrls.size(); i++) {
				imageicons[i]
						.setBackgroundResource(R.drawable.page_indicator);
				if (i + 1 == position) {
					imageicons[i]
							.setBackgroundResource(R.drawable.page_indicator_focused);
				}
			}
		}
	}

}
