/*
 * Drives the asset screens under Robolectric against StandInServer, whose user record each test
 * fills with holdings, cards or bills before opening a screen. Setup logs in, looks up the record
 * for MOBILE and gives it pay password "123456", so flows that ask for one can type it. Helpers
 * write holdings, cards and bill parts straight into that record. Assertions then read the screen
 * text and the same record, which shows whether a flow changed the server side. Screens are
 * reached by a click followed by next, or built directly from an Intent carrying the extras they
 * read.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasanix.stub.StandInServer;
import com.quasanix.ui.CurrentAssets;
import com.quasanix.ui.CurrentDetails;
import com.quasanix.ui.FinancialAssets;
import com.quasanix.ui.FinancialAssetsDetails;
import com.quasanix.ui.InputPayPassword2;
import com.quasanix.ui.InputPayPassword3;
import com.quasanix.ui.MainActivity;
import com.quasanix.ui.ManDoBalance;
import com.quasanix.ui.MyBill;
import com.quasanix.ui.MyBillDetails;
import com.quasanix.ui.ProjectDescription;
import com.quasanix.ui.ReceivablePlan;
import com.quasanix.ui.RechargeOrWithdrawal;
import com.quasanix.ui.RollOut;
import com.quasanix.ui.Select_MyBankCard;
import com.quasanix.ui.SetPayPassword;
import com.welvodor.constants.AppGlobal;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AssetsTest extends AppTestCase {

	/**
	 * The logged-in user's server record; tests set its fields before a flow and read them back
	 * afterwards.
	 */
	StandInServer.User user;

	@Before
	public void loggedIn() {
		logIn();
		user = server.user(MOBILE);
		// Every test here starts with this pay password; noPayPasswordYetSetsOneFirst clears it
		// again.
		user.payPassword = "123456";
	}

	/** A holding of the product bought the given number of days ago. */
	StandInServer.Holding hold(String product, double money, int daysAgo) {
		StandInServer.Holding h = new StandInServer.Holding();
		// The id joins product and days, so two holdings of one product bought the same number of
		// days ago would get the same id.
		h.id = "H" + product + daysAgo;
		h.product = server.product(product);
		h.money = money;
		// The holding takes its product's rate, so the interest figures follow the product, e.g.
		// 8.5% for "2" and 4.5% for "c1" in figuresFollowTheHoldings.
		h.rate = h.product.rate;
		// For daysAgo 2 the start is now minus 172,800,000 ms and a further 60,000 ms, so it lies
		// strictly more than two whole days back; the pattern matches the one StandInServerEnd
		// parses.
		h.start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L - 60000));
		user.holdings.add(h);
		return h;
	}

	MainActivity assets() {
		// A static page set before setup() runs onCreate; it stays set for any later test in the
		// same JVM.
		AppGlobal.Page = "2";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The wait ends only when the total exists and no longer reads "0.00", so a user whose
		// total really is zero would make this wait run out.
		waitFor(() -> main.findViewById(R.id.mTextNum1) != null && !text(main, R.id.mTextNum1).equals("0.00"));
		return main;
	}

	@Test
	public void figuresFollowTheHoldings() {
		hold("2", 36000, 2);
		hold("c1", 7200, 10);
		MainActivity main = assets();
		assertEquals("10,000.00", text(main, R.id.mTextbalance));
		assertEquals("36,000.00", text(main, R.id.mTextprincipal));
		assertEquals("7,200.00", text(main, R.id.curPrincipal));
		// 10,000 balance + 36,000 periodical + 7,200 current = 53,200.00.
		assertEquals("53,200.00", text(main, R.id.mTextNum1));
		// a day's interest: 36000 × 8.5% / 360 + 7200 × 4.5% / 360
		assertEquals("9.40", text(main, R.id.mTextNum2));
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3, false);
		// 2 days of the first and 10 of the second
		assertEquals("26.00", text(main, R.id.mTextNum3));

		// After the figures, the periodical asset row must lead to FinancialAssets.
		main.findViewById(R.id.periodicalAsset).performClick();
		next(main, FinancialAssets.class);
	}

	@Test
	public void currentAssetsAndRollOut() {
		hold("c1", 5000, 1);
		CurrentAssets current = Robolectric.buildActivity(CurrentAssets.class).setup().get();
		// This screen shows the principal without grouping ("5000.00"), while MainActivity groups
		// it ("7,200.00").
		waitFor(() -> text(current, R.id.principal).equals("5000.00"));
		assertEquals("4.50%", text(current, R.id.mTextrate));
		current.findViewById(R.id.mTextbuy).performClick();
		next(current, CurrentDetails.class);

		current.findViewById(R.id.mTextrollout).performClick();
		RollOut rollOut = next(current, RollOut.class);
		// 6,000 exceeds the 5,000 principal, yet RollOut still opens the password screen; the
		// refusal only comes once the password is confirmed.
		type(rollOut, R.id.et_money, "6000");
		rollOut.findViewById(R.id.OkRollOut).performClick();
		InputPayPassword2 over = next(rollOut, InputPayPassword2.class);
		// Confirm stays disabled until a password has been typed.
		assertFalse(over.findViewById(R.id.confirmBtn).isEnabled());
		type(over, R.id.paypassword, "123456");
		over.findViewById(R.id.confirmBtn).performClick();
		waitForToast("转出金额不能大于活期本金");

		// The RollOut screen is still alive, so the second attempt reuses it with a smaller
		// amount.
		type(rollOut, R.id.et_money, "1000");
		rollOut.findViewById(R.id.OkRollOut).performClick();
		InputPayPassword2 input = next(rollOut, InputPayPassword2.class);
		type(input, R.id.paypassword, "123456");
		input.findViewById(R.id.confirmBtn).performClick();
		waitForToast("转出成功");
		MyBillDetails bill = next(input, MyBillDetails.class);
		waitFor(() -> text(bill, R.id.money).equals("+1,000.00"));
		assertEquals("活期宝-赎回", text(bill, R.id.name));
		// 10,000 + 1,000 redeemed = 11,000.
		assertEquals(11000, user.balance, 0.001);
		// 5,000 − 1,000 = 4,000 left in the current holding.
		assertEquals(4000, user.holdings.get(0).money, 0.001);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void periodicalHoldingsDetailsAndReceivablePlan() {
		// Kept so its start time can give the expected end date below.
		StandInServer.Holding raising = hold("2", 30000, 0);
		hold("5", 10000, 0);
		FinancialAssets assets = Robolectric.buildActivity(FinancialAssets.class).setup().get();
		assets.findViewById(R.id.mTextdqzc).performClick();
		ListView list = (ListView) assets.findViewById(R.id.dingqiassetslist);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
		// 30,000 + 10,000 across both periodical holdings.
		assertEquals("40000.00", text(assets, R.id.mTextdata));
		android.view.View first = list.getAdapter().getView(0, null, list);
		assertEquals(" 募集中 ", ((TextView) first.findViewById(R.id.mStatc)).getText().toString());
		assertEquals(" 收益中 ", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.mStatc)).getText().toString());
		// the end time, 90 days on
		assertEquals(StandInServerEnd.of(raising), ((TextView) first.findViewById(R.id.mendInterest)).getText().toString());

		// interest not yet earned comes as null
		StandInServer.Route periodical = server.routes.get("/assets/periodical.json");
		// Wraps the original route: the normal answer is built first, then its data.interested is
		// set to null, which the details screen must show as "0.00". The casts are unchecked,
		// hence the suppression.
		server.routes.put("/assets/periodical.json", call -> {
			Map<String, Object> answer = (Map<String, Object>) periodical.answer(call);
			((Map<String, Object>) answer.get("data")).put("interested", null);
			return answer;
		});
		// The click comes after the route swap, so the details request meets the wrapped route.
		shadowOf(list).performItemClick(0);
		FinancialAssetsDetails details = next(assets, FinancialAssetsDetails.class);
		waitFor(() -> text(details, R.id.FAname).length() > 0);
		// Product 2 runs 90 days.
		assertEquals("90", text(details, R.id.FAdays));
		assertEquals("0.00", text(details, R.id.FAinterested));
		details.findViewById(R.id.mRemittancePlan).performClick();
		ReceivablePlan plan = next(details, ReceivablePlan.class);
		ListView rows = (ListView) plan.findViewById(R.id.receivable_plan_list);
		waitFor(() -> rows.getAdapter() != null);
		// Three rows, one for each 30 days of the 90.
		assertEquals(3, rows.getCount());
		// monthly interest 30000 × 8.5% × 30 / 360, then the principal with the last one
		android.view.View last = rows.getAdapter().getView(2, null, rows);
		// 30,000 × 0.085 = 2,550 a year; × 30 / 360 = 212.50. The third row adds the 30,000
		// principal: 30,212.50.
		assertEquals("30212.50", ((TextView) last.findViewById(R.id.mrepayment)).getText().toString());
		assertEquals("212.50", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.mrepayment)).getText().toString());

		// the holding's product: its details, then its funds safeguard without the borrowing lines
		int[] buttons = { R.id.mProjectpDetails, R.id.mFundsSafeguard };
		// The texts line up with the buttons by index. Only the project details page (i == 0)
		// shows usedLayout.
		String[] texts = { "稳盈宝3个月：到期一次性还本付息。", "本息由合作担保机构全额担保。" };
		for (int i = 0; i < 2; i++) {
			details.findViewById(buttons[i]).performClick();
			// Each pass opens a new ProjectDescription from the same details screen, which is
			// still alive.
			ProjectDescription project = next(details, ProjectDescription.class);
			waitFor(() -> text(project, R.id.titleName).length() > 0);
			ListView pictures = (ListView) project.findViewById(R.id.imgList);
			android.view.View head = pictures.getAdapter().getView(0, null, pictures);
			assertEquals("P0002", ((TextView) head.findViewById(R.id.number_title)).getText().toString());
			assertEquals(texts[i], ((TextView) head.findViewById(R.id.miao_su)).getText().toString());
			assertEquals(i == 0, head.findViewById(R.id.usedLayout).getVisibility() == android.view.View.VISIBLE);
		}
	}

	/** The expected end time of a holding (90 days for product 2). */
	static class StandInServerEnd {
		/**
		 * Parses the start that hold wrote with the same pattern and adds 90 × 86,400,000 ms. A
		 * ParseException is rethrown unchecked, so the call can sit inside an assertEquals.
		 */
		static String of(StandInServer.Holding h) throws RuntimeException {
			try {
				long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(h.start).getTime();
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start + 90 * 86400000L));
			} catch (java.text.ParseException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Every card made here ends in 2226. Its bank is picked by index from server.banks, and
	 * verified 2 is the value the flows treat as a bound card.
	 */
	StandInServer.Card card(int bank, String id) {
		StandInServer.Card card = new StandInServer.Card();
		card.id = id;
		card.account = "6217000000111122226";
		card.bank = server.banks.get(bank);
		card.verified = 2;
		user.cards.add(card);
		return card;
	}

	/**
	 * ManDoBalance's click only records the started intent, so RechargeOrWithdrawal is built from
	 * that intent. The controller is returned so callers can pause and resume the screen.
	 */
	ActivityController<RechargeOrWithdrawal> balanceScreen(int button) {
		MainActivity main = assets();
		main.findViewById(R.id.mando_balance).performClick();
		ManDoBalance balance = next(main, ManDoBalance.class);
		balance.findViewById(button).performClick();
		waitForNext(balance);
		return Robolectric.buildActivity(RechargeOrWithdrawal.class, shadowOf(balance).getNextStartedActivity()).setup();
	}

	@Test
	public void withdrawWithTheChosenCardsLimit() {
		// Balance 30,000: above the first card's 20,000 limit, below the 40,000 typed later.
		user.balance = 30000;
		// a tap before the card's limit has come in waits for it
		card(1, "K0");
		// The limit request answers 500. put hands back the route it replaces, which is put back
		// once the early tap has been checked.
		StandInServer.Route limits = server.routes.put("/bank/withdrawalsCard.json", call -> 500);
		RechargeOrWithdrawal early = balanceScreen(R.id.withdrawal).get();
		waitForToast("请求失败！");
		type(early, R.id.et_money, "100");
		early.findViewById(R.id.confirm_transfer).performClick();
		// Without a limit the confirm tap starts nothing.
		assertNull(shadowOf(early).getNextStartedActivity());
		server.routes.put("/bank/withdrawalsCard.json", limits);
		// Clears the card so the next screen opens with none bound.
		user.cards.clear();

		RechargeOrWithdrawal noCard = balanceScreen(R.id.withdrawal).get();
		type(noCard, R.id.et_money, "100");
		noCard.findViewById(R.id.confirm_transfer).performClick();
		waitForToast("没有绑卡不能提现");

		card(1, "K1");
		// K2 holds 1,000 of recharged money; K1 holds none and is shown first.
		card(0, "K2").recharged = 1000;
		ActivityController<RechargeOrWithdrawal> screen = balanceScreen(R.id.withdrawal);
		RechargeOrWithdrawal draw = screen.get();
		waitFor(() -> text(draw, R.id.describe4).equals("本卡可提现额度20000.00元"));
		// a card holding no recharged money shows the bank's single and daily limits
		assertEquals(android.view.View.VISIBLE, draw.findViewById(R.id.describe).getVisibility());
		// K1 holds no recharged money, so the bank's limits are shown and describe4's text, though
		// already set, stays hidden.
		assertEquals("单日限额:100,000.00元", text(draw, R.id.describe2));
		assertEquals(android.view.View.GONE, draw.findViewById(R.id.describe4).getVisibility());
		draw.findViewById(R.id.confirm_transfer).performClick();
		// An empty amount is refused before any other check.
		waitForToast("请输入充值金额");
		type(draw, R.id.et_money, "40000");
		draw.findViewById(R.id.confirm_transfer).performClick();
		// 40,000 exceeds the 30,000 balance.
		waitForToast("提现金额不能大于账户余额");
		type(draw, R.id.et_money, "25000");
		draw.findViewById(R.id.confirm_transfer).performClick();
		// 25,000 is within the balance but above K1's 20,000 limit.
		waitForToast("提现金额不能大于最大提现限额");

		draw.findViewById(R.id.bankItem).performClick();
		Select_MyBankCard select = next(draw, Select_MyBankCard.class);
		ListView cards = (ListView) select.findViewById(R.id.bankcardmanagenmentList);
		waitFor(() -> cards.getAdapter() != null);
		// Row 1 is the second card listed, K2.
		shadowOf(cards).performItemClick(1);
		// The chosen card reaches the withdrawal screen only through its resume.
		screen.pause().resume();
		waitFor(() -> text(draw, R.id.describe4).equals("本卡可提现额度30000.00元"));
		assertEquals(android.view.View.VISIBLE, draw.findViewById(R.id.describe4).getVisibility());
		// The 25,000 still typed is now under K2's 30,000 limit.
		draw.findViewById(R.id.confirm_transfer).performClick();
		InputPayPassword3 input = next(draw, InputPayPassword3.class);
		type(input, R.id.paypassword, "123456");
		// a failed withdrawal lifts the overlay
		StandInServer.Route drawOrder = server.routes.put("/draw/drawOrder.json", call -> 500);
		input.findViewById(R.id.confirmBtn).performClick();
		waitForToast("请求失败！");
		// The overlay popup must be gone after the failure.
		assertFalse(shadowOf(input.getApplication()).getLatestPopupWindow().isShowing());
		server.routes.put("/draw/drawOrder.json", drawOrder);
		input.findViewById(R.id.confirmBtn).performClick();
		waitForNext(input);
		MyBillDetails bill = next(input, MyBillDetails.class);
		waitFor(() -> text(bill, R.id.name).equals("余额提现"));
		// 30,000 − 25,000 = 5,000.
		assertEquals(5000, user.balance, 0.001);
	}

	@Test
	public void rechargeThroughTheFirstCard() {
		card(0, "K1");
		RechargeOrWithdrawal recharge = balanceScreen(R.id.recharge).get();
		assertEquals("余额充值", text(recharge, R.id.titleName));
		// The card row appears once the first card has loaded; an amount typed before that would
		// meet no card.
		waitFor(() -> recharge.findViewById(R.id.bankItem).getVisibility() == android.view.View.VISIBLE);
		type(recharge, R.id.et_money, "500");
		recharge.findViewById(R.id.confirm_transfer).performClick();
		waitForNext(recharge);
		InputPayPassword3 input = next(recharge, InputPayPassword3.class);
		type(input, R.id.paypassword, "123456");
		input.findViewById(R.id.confirmBtn).performClick();
		waitForNext(input);
		MyBillDetails bill = next(input, MyBillDetails.class);
		waitFor(() -> text(bill, R.id.money).equals("+500.00"));
		// 10,000 + 500 = 10,500.
		assertEquals(10500, user.balance, 0.001);
	}

	@Test
	public void noPayPasswordYetSetsOneFirst() {
		// With no pay password, recharge leads to SetPayPassword rather than the recharge screen.
		user.payPassword = null;
		MainActivity main = assets();
		main.findViewById(R.id.mando_balance).performClick();
		ManDoBalance balance = next(main, ManDoBalance.class);
		balance.findViewById(R.id.recharge).performClick();
		waitForNext(balance);
		Intent set = shadowOf(balance).getNextStartedActivity();
		assertEquals(SetPayPassword.class.getName(), set.getComponent().getClassName());
		// The extras say which flow asked for the password and carry the balance as displayed.
		assertEquals("balance", set.getStringExtra("mark"));
		assertEquals("10,000.00", set.getStringExtra("balance"));
	}

	@Test
	public void billsPageByTenAndOpenTheirDetails() {
		// Each bill goes in at index 0, so B11 ends up first. Odd i gives DRAW, and the money is
		// 100 + i, so B11 is a 111 withdrawal.
		for (int i = 0; i < 12; i++) {
			StandInServer.Bill bill = new StandInServer.Bill();
			bill.no = "B" + i;
			bill.type = i % 2 == 0 ? "INCOME" : "DRAW";
			bill.money = 100 + i;
			bill.state = "success";
			bill.createDate = "2026-12-" + (10 + i) + " 10:00:00";
			// One balance part per bill, for the amount of that bill.
			bill.parts.add(StandInServerParts.balance(bill.money));
			user.bills.add(0, bill);
		}
		ActivityController<MyBill> billScreen = Robolectric.buildActivity(MyBill.class).setup();
		MyBill bills = billScreen.get();
		ListView list = (ListView) bills.findViewById(R.id.mybillList);
		// The first page holds 10 of the 12 bills.
		waitFor(() -> list.getAdapter() != null && list.getCount() == 10);
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reports a scroll with 10 visible out of 10 loaded, i.e. at the bottom; going idle then
		// fetches the next page, making 12.
		scroll.onScroll(list, 0, 10, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 12);
		// Row 0 is B11, hence "-111.00" and a withdrawal name.
		shadowOf(list).performItemClick(0);
		MyBillDetails details = next(bills, MyBillDetails.class);
		waitFor(() -> text(details, R.id.money).length() > 0);
		assertEquals("-111.00", text(details, R.id.money));
		assertEquals("余额提现", text(details, R.id.name));

		// back from the details the list starts again from its first page
		billScreen.pause().resume();
		// After a resume the list reloads from page one, so it falls back to 10 rows.
		waitFor(() -> list.getCount() == 10);
		assertEquals("余额提现", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bill_name)).getText().toString());

		// a number the server finds no items for leaves the details empty
		AtomicBoolean answered = new AtomicBoolean();
		// The flag shows when the request has been answered, since the empty field alone cannot
		// tell.
		server.routes.put("/transaction/purchaseDetail.json", call -> {
			answered.set(true);
			return Map.of("success", true, "items", List.of());
		});
		Intent unknown = new Intent().putExtra("no", "B99").putExtra("flag", "activity")
				.setClassName("com.quasanix", MyBillDetails.class.getName());
		MyBillDetails none = Robolectric.buildActivity(MyBillDetails.class, unknown).setup().get();
		waitFor(answered::get);
		// Runs 500 ms of delayed main-looper work after the answer, so the field is checked only
		// once that work has had its chance.
		shadowOf(none.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("", text(none, R.id.money));
	}

	@Test
	public void anInterestCouponShowsAsSuchInTheBill() {
		StandInServer.Bill bill = new StandInServer.Bill();
		bill.no = "B1";
		bill.type = "BUY";
		bill.name = "稳盈宝3个月";
		bill.productType = "periodical";
		bill.money = 1000;
		bill.createDate = "2026-12-10 10:00:00";
		StandInServer.Part coupon = StandInServerParts.balance(1);
		// Trade type "6" with voucher type INTEREST is shown as an interest coupon: amount 1 reads
		// "+1.0%".
		coupon.tradeType = "6";
		coupon.voucherType = "INTEREST";
		bill.parts.add(coupon);
		// The balance part is shown as the second payment line, "1000.0元".
		bill.parts.add(StandInServerParts.balance(1000));
		user.bills.add(bill);
		Intent intent = new Intent().putExtra("no", "B1").putExtra("flag", "activity")
				.setClassName("com.quasanix", MyBillDetails.class.getName());
		MyBillDetails details = Robolectric.buildActivity(MyBillDetails.class, intent).setup().get();
		waitFor(() -> text(details, R.id.paymentMethod).length() > 0);
		assertEquals("加息券 +1.0%", text(details, R.id.paymentMethod));
		assertEquals("余额支付 1000.0元", text(details, R.id.paymentMethod1));
	}

	static class StandInServerParts {
		/**
		 * A balance payment part with trade type "4"; callers overwrite fields to make other
		 * kinds.
		 */
		static StandInServer.Part balance(double amount) {
			StandInServer.Part part = new StandInServer.Part();
			part.paymentMethod = "BALANCE";
			part.tradeType = "4";
			part.amount = amount;
			return part;
		}
	}
}
