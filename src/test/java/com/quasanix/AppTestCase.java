package com.quasanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quasanix.stub.StandInServer;
import com.quasanix.ui.LoginActivity;
import com.welvodor.constants.AppGlobal;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts a fresh stand-in server for each test and drives the paused main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	public static final String MOBILE = "13800138000";

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		AppGlobal.Page = "0";
		AppGlobal.FragmentName = "HomeFragment";
		// each test is a fresh start of the app, whose statics begin as declared
		AppGlobal.ROrW = "";
		AppGlobal.AddBankCardStatic = "";
		AppGlobal.rewardId = "";
		AppGlobal.CARDID = "";
		AppGlobal.Account4 = null;
		server = StandInServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, Duration.ofMillis(50), 10000);
	}

	/** Runs the main looper in steps of its own clock until the condition holds; fails after the real time given. */
	public static void waitFor(BooleanSupplier condition, Duration step, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(step);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Makes the stand-in answer each call to path with HTTP 500, after the given delay. */
	protected void failRoute(String path, long delayMillis) {
		server.routes.put(path, call -> {
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return 500;
		});
	}

	/** Threads running code of the given classes' inner classes, such as a screen's timer. */
	public static Set<Thread> threadsIn(Class<?>... owners) {
		Set<Thread> threads = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				for (Class<?> owner : owners) {
					if (frame.getClassName().startsWith(owner.getName() + "$")) {
						threads.add(thread.getKey());
					}
				}
			}
		}
		return threads;
	}

	/** Logs the seed user in through the log-in screen. */
	public static void logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_mobile)).setText(MOBILE);
		((EditText) login.findViewById(R.id.et_password)).setText("abc123");
		login.findViewById(R.id.mBtnLogin).performClick();
		waitFor(login::isFinishing);
		while (shadowOf(login).getNextStartedActivity() != null) {
			// the return to MainActivity is not what the caller waits for
		}
	}

	/** Builds the activity that the given one started last, with that intent. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void waitForNext(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	public static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
