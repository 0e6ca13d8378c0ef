/*
 * Drives the home screen of MainActivity in Robolectric against the test server from AppTestCase.
 * The first test waits for the featured product to load, checks its fields and banners, and
 * follows each banner and shortcut to the activity it starts. The second test makes the home and
 * login queries answer late, switches tabs before they return, and then checks that no threads
 * started by HomeFragment or MyAssetsFragment outlive the switch. tappable and text are small view
 * lookups that both tests lean on.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasanix.fragment.HomeFragment;
import com.quasanix.fragment.MyAssetsFragment;
import com.quasanix.ui.ActivityUrl;
import com.quasanix.ui.CurrentDetails;
import com.quasanix.ui.MainActivity;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestCase {

	@Test
	public void homeShowsTheFeaturedProductAndBanners() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView autonumber = (TextView) main.findViewById(R.id.autonumber);
		// The autonumber view is filled by the same load as the product fields, so once it reads
		// "12" the assertions below can run without further waiting.
		waitFor(() -> "12".equals(autonumber.getText().toString()));
		assertEquals("新手专享1号", text(main, R.id.mTextNeme));
		assertEquals("100元起购", text(main, R.id.mTextminAmount));
		assertEquals("30天", text(main, R.id.mTextintervals));
		assertEquals(".00%", text(main, R.id.mTextrate));
		ViewGroup indicators = (ViewGroup) main.findViewById(R.id.viewGroup);
		// One indicator child per banner, so three banners are expected from the server.
		assertEquals(3, indicators.getChildCount());

		// each real page opens its own banner's link, the last one too
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// Pager positions 1 to 3 map to banner files 0 to 2, as the page - 1 below shows, so
		// position 3 must open banner 2 and not wrap to another one.
		for (int page = 1; page <= 3; page++) {
			pager.setCurrentItem(page, false);
			// Scrolling is turned off in setCurrentItem so the current page changes at once,
			// before the click reads it.
			tappable(pager).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(ActivityUrl.class.getName(), next.getComponent().getClassName());
			assertEquals(server.url + "/banner/" + (page - 1) + ".html", next.getStringExtra("url"));
		}

		main.findViewById(R.id.currentLayout).performClick();
		assertEquals(CurrentDetails.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.financialLayout).performClick();
		Intent products = shadowOf(main).getNextStartedActivity();
		// The intent started by the financial shortcut is fed to a second MainActivity, and that
		// screen counts as right only if it builds the fixed-term product list.
		MainActivity second = Robolectric.buildActivity(MainActivity.class, products).setup().get();
		waitFor(() -> second.findViewById(R.id.dingqiproductlist) != null);
	}

	@Test
	public void leftTabsStopTheirPagersAndDropLateAnswers() throws Exception {
		// Threads already running before this test are recorded so that only new ones count
		// against it.
		Set<Thread> before = threadsIn(HomeFragment.class, MyAssetsFragment.class);
		failRoute("/main/index.json", 2000);
		failRoute("/user/isLogin.json", 2000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three indicators mean the banners have arrived, so the tabs are switched only after the
		// home fragment is fully set up.
		waitFor(() -> ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount() == 3);
		main.findViewById(R.id.main_rad3).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.main_rad4).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.main_rad2).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// the home and more tabs' failed queries come back after they are gone
		Thread.sleep(2500);
		// Idling the main looper delivers the late failure callbacks to fragments that are no
		// longer shown; a crash there would fail the test.
		shadowOf(main.getMainLooper()).idle();
		// the my-assets pager sleeps 4 s between pages
		waitFor(() -> before.containsAll(threadsIn(HomeFragment.class, MyAssetsFragment.class)),
				Duration.ofMillis(50), 6000);
	}

	/** A page with a tap handler; every handler reads the pager's current page. */
	static View tappable(ViewPager pager) {
		// Children are scanned in order and the first one with a click listener wins; if none has
		// one the test fails instead of returning null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no banner page");
	}

	/**
	 * Casts the view to TextView, so the id must name a TextView on the activity.
	 */
	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
