/*
 * Covers the more tab of MainActivity, opened through more(), which sets the static page to "3"
 * and waits for the log-in/log-out button. The tests check the about screen, a feedback flow that
 * needs a log-in and a non-empty message, and version checks. A version check is run three times:
 * with no newer version, with a newer one that downloads a file to external storage, and with the
 * server stopped. button reads the label that shows whether a user is logged in.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quasanix.ui.AboutUs;
import com.quasanix.ui.FeedBack;
import com.quasanix.ui.LoginActivity;
import com.quasanix.ui.MainActivity;
import com.welvodor.constants.AppGlobal;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class MoreTest extends AppTestCase {

	MainActivity more() {
		AppGlobal.Page = "3";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The button exists only once the more tab is built, so callers can use it right after
		// this returns.
		waitFor(() -> main.findViewById(R.id.mBtnLogin) != null);
		return main;
	}

	static String button(MainActivity main) {
		return ((Button) main.findViewById(R.id.mBtnLogin)).getText().toString();
	}

	@Test
	public void aboutUsOpens() {
		MainActivity main = more();
		main.findViewById(R.id.activity_about).performClick();
		next(main, AboutUs.class).findViewById(R.id.mAboutback).performClick();
	}

	@Test
	public void feedbackNeedsALogInAndAMessage() {
		MainActivity loggedOut = more();
		waitFor(() -> button(loggedOut).equals("登录"));
		loggedOut.findViewById(R.id.feedback).performClick();
		next(loggedOut, LoginActivity.class);

		// The log-in helper comes from AppTestCase, and a second MainActivity is then built so the
		// more tab starts in the logged-in state.
		logIn();
		MainActivity main = more();
		waitFor(() -> button(main).equals("退出登录"));
		main.findViewById(R.id.feedback).performClick();
		FeedBack feedback = next(main, FeedBack.class);
		feedback.findViewById(R.id.mFeedBack).performClick();
		waitForToast("请输入您宝贵的意见！");
		((EditText) feedback.findViewById(R.id.et_message)).setText("希望增加更多产品");
		feedback.findViewById(R.id.mFeedBack).performClick();
		waitForToast("谢谢您的宝贵意见！");
		assertTrue(feedback.isFinishing());
		// The server keeps each user's messages as a list, so exactly one stored message prints as
		// "[希望增加更多产品]".
		assertEquals("[希望增加更多产品]", server.user(MOBILE).messages.toString());

		// after logging out, feedback asks for a log-in again
		main.findViewById(R.id.mBtnLogin).performClick();
		waitForToast("退出成功");
		main.findViewById(R.id.feedback).performClick();
		next(main, LoginActivity.class);
	}

	@Test
	public void versionCheck() throws Exception {
		// External storage is pointed at /sdcard and any earlier download is deleted, so the
		// length check below sees only this run's file.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		File apk = new File("/sdcard/MainDoFin.apk");
		apk.delete();
		MainActivity main = more();
		assertEquals("1.0", ((TextView) main.findViewById(R.id.vName)).getText().toString());
		main.findViewById(R.id.versionLayout).performClick();
		waitForToast("已是最新版本");

		// Raising the server's version above the app's "1.0" turns the next check into an update
		// offer with a dialog.
		server.appConfig.addProperty("version", "1.1");
		main.findViewById(R.id.versionLayout).performClick();
		waitFor(() -> shadowOf(main.getApplication()).getLatestPopupWindow() != null);
		View dialog = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("修复已知问题\n优化理财产品列表\n",
				((TextView) dialog.findViewById(R.id.mTxtdescribe)).getText().toString());
		dialog.findViewById(R.id.mBtnUpdate).performClick();
		// The download is done once the file reaches 82 bytes, and only then is the dialog
		// expected to close.
		waitFor(() -> apk.length() == 82);
		waitFor(() -> !shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
		// the download is no package of this app, so nothing is installed
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(Files.readString(apk.toPath()).length(), 82);

		// With the server down, the same click must end in the network failure toast rather than
		// in a hang or crash.
		server.stop();
		main.findViewById(R.id.versionLayout).performClick();
		waitForToast("更新失败,请检查网络状！");
	}
}
