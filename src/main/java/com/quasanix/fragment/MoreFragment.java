/*
 * Builds the "more" screen. It shows the installed version name and wires its rows to open other
 * screens, gating some of them on the login state. The login button and the initial load both send
 * a login-state query to the server through a Volley queue that carries the saved cookie;
 * checkCount tells the first automatic reply apart from later taps. The version row runs a chain
 * of steps: download a config JSON, compare its version, show a prompt popup, download the APK
 * with a progress bar, check that its package name and signatures match, then hand it to the
 * installer. vewsionUpdate stores http, url and apkSize, which isUpdate then reads.
 */
package com.quasanix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.welvodor.constants.AppGlobal;
import com.quasanix.R;
import com.quasanix.ui.AboutUs;
import com.quasanix.ui.ActivityCenter;
import com.quasanix.ui.FeedBack;
import com.quasanix.ui.LoginActivity;
import com.quasanix.ui.PersonalCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更多页面
 */
public class MoreFragment extends Fragment implements OnClickListener {
	LinearLayout feedback;
	Button mBtnLogin;
	LinearLayout personal_center;
	LinearLayout activity_center;
	LinearLayout activity_about;
	LinearLayout versionLayout;
	TextView vName;
	/**
	 * Last login state reported by the server. It defaults to false until the first reply, and it
	 * decides whether feedback and the activity center open or LoginActivity opens instead.
	 */
	boolean login;
	/**
	 * Created in initiew and handed to AppGlobal.stopQueue in onDestroyView. Both the login-check
	 * request and the logout request are added to it.
	 */
	RequestQueue queue = null;
	/**
	 * Raw cookie string from the "Cookie" preferences. It is "" when none is stored, and it is
	 * sent as the Cookie header on every Volley request here.
	 */
	String cookie;
	PopupWindow popupWindow;
	String versionName;
	/**
	 * Update prompt popup, shown by vewsionUpdate and dismissed by either of its buttons or on
	 * download failure.
	 */
	PopupWindow popupWindow1;
	/**
	 * Full-screen progress popup shown while the APK downloads.
	 */
	PopupWindow popupWindow2;
	ProgressBar progressBar;
	/**
	 * Created in vewsionUpdate and reused by isUpdate for the APK download.
	 */
	HttpUtils http;
	/**
	 * The "packageUrl" value from the downloaded config, used by isUpdate as the APK source.
	 */
	String url;
	/**
	 * The "apkSize" value from the config, used as the total when isUpdate turns loaded bytes into
	 * a percentage.
	 */
	int apkSize;
	LinearLayout layoutShare;
	// 登录按钮被点击的次数（首次为页面加载时的状态检查）
	int checkCount=0;
	int progress=0;

	/**
	 * Arguments are attached only when a bundle is given; a null bundle yields a fragment with no
	 * arguments.
	 */
	public static MoreFragment getInstantiate(Bundle b) {
		MoreFragment fragment = new MoreFragment();
		if (b != null)
			fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		initiew(view);
		return view;
	}

	private void initiew(View v) {
		// The queue and cookie must be set before isLogin runs at the end of this method, because
		// that request uses both.
		queue = Volley.newRequestQueue(getActivity());
		cookie = getActivity()
				.getSharedPreferences("Cookie", Activity.MODE_PRIVATE)
				.getString("rawCookies", "");
		feedback = (LinearLayout) v.findViewById(R.id.feedback);
		mBtnLogin = (Button) v.findViewById(R.id.mBtnLogin);
		personal_center = (LinearLayout) v.findViewById(R.id.personal_center);
		activity_center = (LinearLayout) v.findViewById(R.id.activity_center);
		activity_about = (LinearLayout) v.findViewById(R.id.activity_about);
		versionLayout = (LinearLayout) v.findViewById(R.id.versionLayout);
		vName = (TextView) v.findViewById(R.id.vName);// 版本名称
		
		// 获取版本信息
		try {
			// If the package lookup fails, versionName falls back to "", so the label and the
			// later version comparison never see null.
			versionName = getActivity().getPackageManager().getPackageInfo(
					"com.quasanix", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}

		vName.setText(versionName);
		
		feedback.setOnClickListener(this);
		versionLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				vewsionUpdate();
			}
		});
		// The login button does not act on the cached login flag. It asks the server again, and
		// the reply decides between logging out and opening the login screen.
		mBtnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isLogin();
			}
		});
		personal_center.setOnClickListener(this);
		activity_center.setOnClickListener(this);
		activity_about.setOnClickListener(this);
		// This first call runs with checkCount at 0, so its reply only sets the button label and
		// the login flag.
		isLogin();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AppGlobal.stopQueue(queue);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.personal_center:
			i.setClass(getActivity(), PersonalCenter.class);
			break;
		case R.id.activity_center:
			// When not logged in, the tap is redirected to LoginActivity instead of the requested
			// screen.
			if(login){
				i.setClass(getActivity(), ActivityCenter.class);
			}else{
				i.setClass(getActivity(), LoginActivity.class);
			}
			break;
		case R.id.activity_about:
			i.setClass(getActivity(), AboutUs.class);
			break;
		case R.id.feedback:
			if (login) {
				i.setClass(getActivity(), FeedBack.class);
			} else {
				i.setClass(getActivity(), LoginActivity.class);
			}
			break;
		default:
			break;
		}
		startActivity(i);
	}

	/**
	 * 通过 volley 发起 网络请求 检查登录状态
	 */
	public void isLogin() {
		// POST request whose reply is expected to look like {"model":{"login":true|false}}. A
		// missing key throws JSONException, which is caught and only logged.
		StringRequest sr = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL + "/user/isLogin.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							obj = obj.getJSONObject("model");
							login = obj.getBoolean("login");
							if (login) {
								mBtnLogin.setText("退出登录");
								// A nonzero checkCount means a button tap triggered this reply.
								// For example, at load the reply only sets the label and
								// checkCount becomes 1; a later tap that finds the user logged in
								// calls logout, and one that finds them logged out opens
								// LoginActivity.
								if(checkCount!=0){
									logout();
								}
							} else {
								mBtnLogin.setText("登录");
								if(checkCount!=0){
									Intent i = new Intent();
									i.setClass(getActivity(), LoginActivity.class);
									startActivity(i);
								}
							}
							// checkCount is incremented only after a reply parses fully. A network
							// error or a JSONException leaves it unchanged, so the next reply is
							// still handled as the initial check.
							checkCount++;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
							Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_LONG)
								.show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
		};

		queue.add(sr);
	}

	/**
	 * 通过 volley 发起 网络请求 退出登录
	 */
	public void logout() {
		// Logout reply is expected to carry a top-level "success" boolean. Only a true value
		// resets the label and the login flag; false leaves both unchanged.
		StringRequest sr = new StringRequest(Method.POST,
				AppGlobal.GLOBAL_URL + "/user/logout.json",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("退出登录====" + response);
						try {
							JSONObject obj = new JSONObject(response);
							boolean success = obj.getBoolean("success");
							if (success) {
								mBtnLogin.setText("登录");
								login = false;
								Toast.makeText(getActivity(), "退出成功",
										Toast.LENGTH_LONG).show();
							} 
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_LONG)
								.show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", cookie);
				return headers;
			}
		};

		queue.add(sr);
	}

	/**
	 * 版本更新
	 */
	public void vewsionUpdate() {
		// Stored in a field so isUpdate can reuse the same HttpUtils instance.
		http = new HttpUtils();

		http.download("http://config.example/android/appconfig.json",
				"/sdcard/appconfig.json", false, true,
				new RequestCallBack<File>() {
					@Override
					public void onStart() {
						System.out.println("onStart======正在下载");
					}

					@Override
					public void onLoading(long arg0, long arg1,
							boolean arg2) {
						System.out.println("onLoading arg1=========" + arg1
								+ "/" + arg0);
					}

					@Override
					public void onSuccess(ResponseInfo<File> arg0) {
						System.out.println("onSuccess arg1=========" + arg0);
						// Reads the downloaded config back from the external storage directory. It
						// maps the whole file and decodes it with the platform default charset.
						File file = new File(
								Environment.getExternalStorageDirectory(),
								"appconfig.json");
						FileInputStream fis;
						try {
							fis = new FileInputStream(file);

							FileChannel fc = fis.getChannel();
							MappedByteBuffer bb = fc.map(
									FileChannel.MapMode.READ_ONLY, 0, fc.size());
							String jsonStr = Charset.defaultCharset()
									.decode(bb).toString();
							fis.close();
							JSONObject j = new JSONObject(jsonStr);
							String version = j.getString("version");
							url = j.getString("packageUrl");
							// Any version string that differs from the installed one triggers the
							// prompt, whether it is higher or lower.
							if (!version.equals(versionName)) {
								apkSize = j.getInt("apkSize");
								JSONArray describe = j.getJSONArray("describe");
								String str = "";
								// Joins the change notes one per line. For example, ["a","b"]
								// becomes "a\nb\n".
								for (int i = 0; i < describe.length(); i++) {
									str += describe.getString(i) + "\n";
								}
								View v = getActivity().getLayoutInflater()
										.inflate(R.layout.vewsion_dialog, null,
												false);
								Button mBtnUpdate = (Button) v
										.findViewById(R.id.mBtnUpdate);
								Button mBtnNoUpdate = (Button) v
										.findViewById(R.id.mBtnNoUpdate);
								TextView mTxtdescribe = (TextView) v.findViewById(R.id.mTxtdescribe);
								mTxtdescribe.setText(str);
								mBtnUpdate
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												// The prompt is closed before isUpdate opens the
												// progress popup, so only one popup is shown at a
												// time.
												popupWindow1.dismiss();
												isUpdate();
											}
										});
								mBtnNoUpdate
										.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												popupWindow1.dismiss();
											}
										});
								// Both popups are focusable, full-screen and anchored centrally at
								// mBtnLogin.
								popupWindow1 = new PopupWindow(v,
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.MATCH_PARENT,
										true);
								popupWindow1.showAtLocation(mBtnLogin,
										Gravity.CENTER, 0, 0);

							} else {
								Toast.makeText(getActivity(), "已是最新版本",
										Toast.LENGTH_LONG).show();
							}

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						System.out.println("onFailure arg1=========" + arg1);
						// The prompt exists only after an earlier successful config download,
						// hence the null check.
						if (popupWindow1 != null) {
							popupWindow1.dismiss();
						}
						Toast.makeText(getActivity(), "更新失败,请检查网络状！",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * 下载新版本并显示进度条
	 */
	private void isUpdate() {
		View v = getActivity().getLayoutInflater().inflate(
				R.layout.update_vewsion, null, false);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		popupWindow2 = new PopupWindow(v, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, true);
		popupWindow2.showAtLocation(mBtnLogin, Gravity.CENTER, 0, 0);

		// Uses the http and url values set by vewsionUpdate. This method is reached only from the
		// prompt's update button, which exists only after those values are assigned.
		http.download(url, "/sdcard/MainDoFin.apk", false, true,
				new RequestCallBack<File>() {

					@Override
					public void onLoading(long arg0, long arg1,
							boolean arg2) {
						System.out.println("onLoading========" + arg1 + "/"
								+ apkSize);
						// Both values are cast to double to avoid integer division, which would
						// stay 0 until the download finished. For example, 2,500,000 of 10,000,000
						// gives 0.25, so the bar shows 25.
						double p = (double) arg1 / (double) apkSize;
						
						int b=(int) (p*100);
						
						progressBar.setProgress(b);
					}

					@Override
					public void onStart() {
						System.out.println("onStart======正在下载");
					}

					@Override
					public void onSuccess(ResponseInfo<File> arg0) {
						System.out.println("onSuccess=========" + arg0);
						// The progress popup is closed before the install attempt starts.
						popupWindow2.dismiss();
						installApk();
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						System.out.println("onFailure=========" + arg1);
						popupWindow2.dismiss();
						Toast.makeText(getActivity(), "更新失败,请检查网络状！",
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * 安装apk
	 */
	private void installApk() {
		File apkfile = new File(Environment.getExternalStorageDirectory(),
				"MainDoFin.apk");
		// A missing file or a failed package check ends the update silently, without any message.
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(apkfile)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type passes the package to the system installer.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		startActivity(i);
		// The app's own process is killed right after launching the installer.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 检查安装包的包名和签名是否与当前应用一致
	 */
	private boolean isSignedLikeThisApp(File apkfile) {
		// Returns true only when the archive parses, its package name equals this app's, and its
		// signature array equals the installed one element by element, in the same order. A null
		// or empty installed signature array, or a failed lookup, gives false.
		PackageManager pm = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(
				apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& installed.signatures.length > 0
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

}
