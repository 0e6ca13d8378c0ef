/*
 * Tests log-in and log-out across LoginActivity and MainActivity. A fresh LoginActivity is built
 * for each test, and submit fills its two fields and presses the log-in button. Success is judged
 * by the activity finishing, the stored session cookie and the masked phone number on the assets
 * tab. Log-out is checked from the more tab, and its effect is checked on the assets tab. Failures
 * are judged by toasts and by an empty cookie store.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quasanix.ui.LoginActivity;
import com.quasanix.ui.MainActivity;
import com.welvodor.constants.AppGlobal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTestCase {

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own LoginActivity
	 * built before the test body runs.
	 */
	LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

	/**
	 * Both fields are set before the click, and an empty string is passed through unchanged so the
	 * empty-field check can be reached.
	 */
	void submit(String mobile, String password) {
		((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.mBtnLogin).performClick();
	}

	SharedPreferences cookies() {
		// Mode 0 is the private mode, so this reads the app's own "Cookie" preference file, where
		// the session cookie is kept under "rawCookies".
		return login.getSharedPreferences("Cookie", 0);
	}

	@Test
	public void logInShowsTheUserAndLogOutEndsTheSession() {
		submit("13800138000", "abc123");
		waitFor(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
		assertTrue(login.isFinishing());
		assertTrue(cookies().getString("rawCookies", "").startsWith("JSESSIONID="));

		// The static page value is set before MainActivity is built, so the new screen opens on
		// the tab holding phoneOrlogin.
		AppGlobal.Page = "2";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView phone = (TextView) main.findViewById(R.id.phoneOrlogin);
		// The mobile 13800138000 is masked to its first three digits, five stars and its last
		// three digits: 138*****000.
		waitFor(() -> "138*****000".equals(phone.getText().toString()));

		main.findViewById(R.id.main_rad4).performClick();
		waitFor(() -> main.findViewById(R.id.mBtnLogin) != null
				&& "退出登录".equals(((Button) main.findViewById(R.id.mBtnLogin)).getText().toString()));
		Button button = (Button) main.findViewById(R.id.mBtnLogin);
		button.performClick();
		waitForToast("退出成功");
		// The same Button instance is checked after log-out, so its label must be changed in
		// place, not by replacing the view.
		assertEquals("登录", button.getText().toString());

		main.findViewById(R.id.main_rad3).performClick();
		waitFor(() -> main.findViewById(R.id.mNoLogin) != null
				&& main.findViewById(R.id.mNoLogin).isShown());
		main.findViewById(R.id.layoutMybill).performClick();
		waitForToast("尚未登录,请先登录！");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theAssetsTabTakesUpALogInMadeWhileItWasOpen() {
		AppGlobal.Page = "2";
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		waitFor(() -> main.findViewById(R.id.mNoLogin).isShown());
		submit("13800138000", "abc123");
		waitFor(login::isFinishing);
		// Pausing and resuming the activity is what makes the already open assets tab read the
		// log-in again; without it the phone field would stay in its logged-out state.
		controller.pause().resume();
		TextView phone = (TextView) main.findViewById(R.id.phoneOrlogin);
		waitFor(() -> "138*****000".equals(phone.getText().toString()));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStoresNothing() {
		submit("13800138000", "wrong");
		waitForToast("登录密码错误");
		// A rejected log-in must leave the cookie store empty, so the default "" is expected.
		assertEquals("", cookies().getString("rawCookies", ""));
	}

	@Test
	public void emptyFieldIsRefused() {
		submit("13800138000", "");
		waitForToast("手机号或密码不能为空！");
	}
}
