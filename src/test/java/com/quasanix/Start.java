package com.quasanix;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.quasanix.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: runs MainActivity under Robolectric (the host) against the stand-in server and
 * prints what the home screen shows. Run it with the README's start command.
 */
public class Start extends AppTestCase {

	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup banners = (ViewGroup) main.findViewById(R.id.viewGroup);
		waitFor(() -> banners.getChildCount() > 0 && text(main, R.id.autonumber).length() > 0
				&& !text(main, R.id.mTextrate).isEmpty());
		// let the rate's count-up (one step per 100 ms) finish
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
		System.out.println("==== Home screen ====");
		System.out.println("product: " + text(main, R.id.mTextNeme));
		System.out.println("minimum: " + text(main, R.id.mTextminAmount));
		System.out.println("term:    " + text(main, R.id.mTextintervals));
		System.out.println("rate:    " + text(main, R.id.autonumber) + text(main, R.id.mTextrate));
		System.out.println("banners: " + banners.getChildCount());
	}
}
