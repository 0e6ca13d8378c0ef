package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasanix.stub.StandInServer;
import com.quasanix.ui.ActivityCenter;
import com.quasanix.ui.ActivityShare;
import com.quasanix.ui.ActivityUrl;
import com.quasanix.ui.Experience;
import com.quasanix.ui.ExperienceBuy;
import com.quasanix.ui.ExperienceBuy2;
import com.quasanix.ui.InputPayPassword2;
import com.quasanix.ui.MyBillDetails;
import com.quasanix.ui.MyReward;
import com.quasanix.ui.ShareDetail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RewardTest extends AppTestCase {

	/**
	 * The server's own record for the logged-in mobile; the routes read its fields on each
	 * request, so a test can change an answer by editing them here.
	 */
	StandInServer.User user;

	@Before
	public void loggedIn() {
		logIn();
		user = server.user(MOBILE);
		// pay() on the server compares the typed password with this field, so the purchase test
		// must type the same six digits.
		user.payPassword = "123456";
	}

	@Test
	public void usableAndOtherRewardsEachInTheirRows() {
		MyReward reward = Robolectric.buildActivity(MyReward.class).setup().get();
		ListView usable = (ListView) page(reward, true).findViewById(R.id.myrewardList);
		ListView other = (ListView) page(reward, false).findViewById(R.id.myrewardList);
		// Each list gets its adapter only when its own answer arrives, so both are waited for
		// before any row is counted.
		waitFor(() -> usable.getAdapter() != null && other.getAdapter() != null);
		assertEquals(6, usable.getCount());
		assertEquals("¥20", rowText(usable, 0, R.id.parValue));
		assertEquals("+1%", rowText(usable, 1, R.id.parValue));
		assertEquals("GW20261216", rowText(usable, 4, R.id.number));
		assertEquals("购物卡", rowText(usable, 5, R.id.parValue));
		// overdue first, then used
		assertEquals(2, other.getCount());
		assertEquals("有效时间: 2026-01-01", rowText(other, 0, R.id.overTime));
	}

	/** The usable page is the one whose snap_up button has a tap handler. */
	static View page(MyReward reward, boolean usable) {
		android.view.ViewGroup pager = (android.view.ViewGroup) reward.findViewById(R.id.mMyRawardPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Every pager child is checked, so the match does not depend on the order in which the
			// pages were added.
			if (pager.getChildAt(i).findViewById(R.id.snap_up).hasOnClickListeners() == usable) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no such page");
	}

	static String rowText(ListView list, int position, int id) {
		// A fresh row is built with getView(position, null, list) rather than taken from the
		// laid-out children, so rows that are off screen can still be read.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void noRewardsShowTheEmptyTexts() {
		List<StandInServer.Reward> rewards = user.rewards;
		// The seeded list is kept aside so it can be restored below; an empty list makes both
		// lookType queries return no items.
		user.rewards = new ArrayList<StandInServer.Reward>();
		ActivityController<MyReward> screen = Robolectric.buildActivity(MyReward.class).setup();
		MyReward reward = screen.get();
		View usable = page(reward, true), other = page(reward, false);
		waitFor(() -> usable.findViewById(R.id.none).getVisibility() == View.VISIBLE
				&& other.findViewById(R.id.none).getVisibility() == View.VISIBLE);
		usable.findViewById(R.id.snap_up).performClick();
		next(reward, ActivityCenter.class);

		// rewards that come meanwhile replace the empty texts on return, and go again when gone
		user.rewards = rewards;
		screen.pause().resume();
		ListView usableList = (ListView) usable.findViewById(R.id.myrewardList);
		ListView otherList = (ListView) other.findViewById(R.id.myrewardList);
		waitFor(() -> usableList.getAdapter() != null && otherList.getAdapter() != null);
		assertEquals(View.GONE, usable.findViewById(R.id.none).getVisibility());
		assertEquals(View.GONE, usable.findViewById(R.id.snap_up).getVisibility());
		assertEquals(View.GONE, other.findViewById(R.id.none).getVisibility());
		user.rewards = new ArrayList<StandInServer.Reward>();
		screen.pause().resume();
		// An empty answer is expected to remove each adapter, not just leave an empty one in
		// place.
		waitFor(() -> usableList.getAdapter() == null && otherList.getAdapter() == null);
		assertEquals(View.VISIBLE, usable.findViewById(R.id.none).getVisibility());
	}

	@Test
	public void buyTheTrialProductWithTheTappedTrialReward() {
		MyReward reward = Robolectric.buildActivity(MyReward.class).setup().get();
		ListView usable = (ListView) page(reward, true).findViewById(R.id.myrewardList);
		waitFor(() -> usable.getAdapter() != null);
		View first = usable.getAdapter().getView(2, null, usable);
		// Position 3 is built after position 2 but never tapped, so the checks below show that the
		// tapped row's reward is the one that gets paid with, not the last row built.
		usable.getAdapter().getView(3, null, usable);
		first.findViewById(R.id.Rel_layout).performClick();
		Experience experience = next(reward, Experience.class);
		waitFor(() -> text(experience, R.id.name).equals("体验金专享标"));
		experience.findViewById(R.id.mClickBuy).performClick();
		waitForNext(experience);
		ExperienceBuy buy = next(experience, ExperienceBuy.class);
		// the code's day-unit figure: 5000 × 10% / 360
		assertEquals("1.38", text(buy, R.id.matures).replaceAll("[^0-9.]", ""));
		buy.findViewById(R.id.next_step).performClick();
		ExperienceBuy2 buy2 = next(buy, ExperienceBuy2.class);
		buy2.findViewById(R.id.Okpay).performClick();
		InputPayPassword2 input = next(buy2, InputPayPassword2.class);
		type(input, R.id.paypassword, "123456");
		input.findViewById(R.id.confirmBtn).performClick();
		waitForNext(input);
		MyBillDetails bill = next(input, MyBillDetails.class);
		waitFor(() -> text(bill, R.id.paymentMethod).equals("体验金支付"));
		// The trial reward covers the whole amount, so pay() adds no card part, settles the trade
		// at once, and sets used on that reward only.
		assertTrue(user.rewards.get(2).used);
		assertFalse(user.rewards.get(3).used);

		// without the trial product's rate the calculator waits for it
		failRoute("/product/findTrial.json", 0);
		Experience failed = Robolectric.buildActivity(Experience.class).setup().get();
		failed.findViewById(R.id.calculator).performClick();
		View calculator = shadowOf(failed.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) calculator.findViewById(R.id.Purchase_amount)).setText("5000");
		((EditText) calculator.findViewById(R.id.Financial_period)).setText("30");
		calculator.findViewById(R.id.mBtncalculate).performClick();
		assertEquals("", ((TextView) calculator.findViewById(R.id.calculation_results)).getText().toString());
	}

	@Test
	public void shareShowsTheInviteCodeAndSendsIt() {
		ActivityShare share = Robolectric.buildActivity(ActivityShare.class).setup().get();
		// The server builds the code as "QX" plus the last six digits of the mobile, so this value
		// follows from MOBILE.
		waitFor(() -> text(share, R.id.mTextCode).equals("QX138000"));
		share.findViewById(R.id.mBtnShare).performClick();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		// The share is started as a chooser, and the ACTION_SEND intent itself travels inside its
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("QX138000"));
		share.findViewById(R.id.mSharedescribe).performClick();
		next(share, ShareDetail.class);
	}

	@Test
	public void activityCenterOpensAnActivitysLink() {
		ActivityCenter center = Robolectric.buildActivity(ActivityCenter.class).setup().get();
		ListView list = (ListView) center.findViewById(R.id.activty_center_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getCount());
		assertEquals("活动中心 已结束", rowText(list, 2, R.id.imgState));
		shadowOf(list).performItemClick(1);
		Intent url = shadowOf(center).getNextStartedActivity();
		assertEquals(ActivityUrl.class.getName(), url.getComponent().getClassName());
		// The server builds each activity's link from its banner index, and the tapped row's link
		// is passed on to ActivityUrl unchanged as the url extra.
		assertEquals(server.url + "/banner/1.html", url.getStringExtra("url"));
	}
}
