/*
 * Tests buying product 2 under Robolectric against StandInServer, from the amount rules through
 * the payment routes to the resulting bill. buy opens the product details and the buy screen,
 * keeps its controller in buyScreen, and types an amount; buy2 goes on to the payment screen. The
 * payment path depends on the user's cards: balance, a verified card, a bank that answers
 * "processing" and is polled, a bank payment web page, or no card, which leads through binding
 * first. Assertions read the screens and the server record: user balance, product.raised and the
 * cards' verified value.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.quasanix.stub.StandInServer;
import com.quasanix.ui.BankInfo;
import com.quasanix.ui.BankInfo2;
import com.quasanix.ui.Buy2Activity;
import com.quasanix.ui.BuyActivity;
import com.quasanix.ui.CertificationPay;
import com.quasanix.ui.InputPayPassword;
import com.quasanix.ui.InputPhone;
import com.quasanix.ui.MainActivity;
import com.quasanix.ui.MyBillDetails;
import com.quasanix.ui.OtherWebView;
import com.quasanix.ui.ProductDetails;
import com.quasanix.ui.PurchaseRecords;
import com.quasanix.ui.RedPacket;
import com.quasanix.ui.SelectBank;
import com.welvodor.constants.AppGlobal;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BuyTest extends AppTestCase {

	StandInServer.User user;
	/**
	 * Product 2's server record, whose raised total shows whether a purchase reached the server.
	 */
	StandInServer.Product product;

	@Before
	public void loggedInWithPayPassword() {
		logIn();
		user = server.user(MOBILE);
		user.payPassword = "123456";
		product = server.product("2");
	}

	/**
	 * Set by buy so a test can pause and resume the buy screen after a child screen finishes.
	 */
	ActivityController<BuyActivity> buyScreen;

	/** Product 2's details, buy, and the amount typed into the buy screen. */
	BuyActivity buy(String amount) {
		// Reuses ProductDetailsTest's helper to open product 2's details.
		ProductDetails details = ProductDetailsTest.details("2");
		details.findViewById(R.id.mClickBuy).performClick();
		waitForNext(details);
		// The buy screen is built from the intent the details screen recorded, which carries the
		// product.
		buyScreen = Robolectric.buildActivity(BuyActivity.class, shadowOf(details).getNextStartedActivity()).setup();
		BuyActivity buy = buyScreen.get();
		// The hint is filled once the product's rules arrive; typing before that could be
		// overwritten.
		waitFor(() -> ((android.widget.EditText) buy.findViewById(R.id.etMoney)).getHint() != null);
		type(buy, R.id.etMoney, amount);
		return buy;
	}

	Buy2Activity buy2(String amount) {
		BuyActivity buy = buy(amount);
		buy.findViewById(R.id.next_step).performClick();
		waitForNext(buy);
		Buy2Activity buy2 = next(buy, Buy2Activity.class);
		waitFor(() -> text(buy2, R.id.mBalance).length() > 0);
		return buy2;
	}

	/**
	 * The id follows the bank index, and the index picks the path: 1 pays directly, 4 is polled, 2
	 * goes through a web page.
	 */
	StandInServer.Card card(int bank) {
		StandInServer.Card card = new StandInServer.Card();
		card.id = "K" + bank;
		card.account = "6217000000111122226";
		card.bank = server.banks.get(bank);
		card.verified = 2;
		user.cards.add(card);
		return card;
	}

	static MyBillDetails pay(InputPayPassword input) {
		type(input, R.id.paypassword, "123456");
		input.findViewById(R.id.confirmBtn).performClick();
		waitForNext(input);
		MyBillDetails bill = next(input, MyBillDetails.class);
		waitFor(() -> text(bill, R.id.money).length() > 0);
		return bill;
	}

	@Test
	public void amountRules() {
		BuyActivity buy = buy("");
		// The hint carries the 100.00 minimum step.
		assertEquals(" 请输入100.00的整数倍", ((android.widget.EditText) buy.findViewById(R.id.etMoney)).getHint().toString());
		// Checked in order: empty, 400,000 above what remains, 50 below the 100 minimum, 150 not a
		// multiple of 100.
		String[][] rules = { { "", "请输入购买金额" }, { "400000", "购买金额不能大于剩余金额" },
				{ "50", "购买金额不能小于最小限额,最小限额为100.00元" },
				{ "150", "购买金额应该是最低限额的整数倍,最低限额为100.00元" } };
		for (String[] rule : rules) {
			type(buy, R.id.etMoney, rule[0]);
			buy.findViewById(R.id.next_step).performClick();
			waitForToast(rule[1]);
		}
		type(buy, R.id.etMoney, "1000");
		// The first tap unticks the agreement, so the next step is refused; the second tap ticks
		// it again.
		buy.findViewById(R.id.checkLyout2).performClick();
		buy.findViewById(R.id.next_step).performClick();
		waitForToast("请选择我已阅读并同意满兜理财服务协议");
		buy.findViewById(R.id.checkLyout2).performClick();
		buy.findViewById(R.id.next_step).performClick();
		waitForNext(buy);
		// A buy that passes the rules hands payState "false" to the payment screen.
		assertEquals("false", next(buy, Buy2Activity.class).getIntent().getStringExtra("payState"));
	}

	@Test
	public void incomeAndRedPacket() {
		BuyActivity buy = buy("1000");
		// 1000 + 1000 × 8.5% × 90 / 360
		waitFor(() -> text(buy, R.id.matures).equals("1021.25"));
		// Interest 1,000 × 0.085 × 90 / 360 = 21.25, giving 1,021.25 above.
		buy.findViewById(R.id.layout_buy).performClick();
		RedPacket red = next(buy, RedPacket.class);
		ListView list = (ListView) red.findViewById(R.id.redpacketList);
		waitFor(() -> list.getAdapter() != null);
		// Two red packets are offered.
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(0);
		assertTrue(red.isFinishing());
		// The chosen packet reaches the buy screen only through its resume.
		buyScreen.pause().resume();
		assertEquals("现金红包 ¥20 ", text(buy, R.id.redPacket));
		// 1,000 − the 20 red packet = 980.00.
		assertEquals("980.00元", text(buy, R.id.actualPay));
	}

	@Test
	public void payByBalanceAndSeeTheBill() {
		// 20,000 exceeds the 10,000 balance, so balance payment is refused.
		Buy2Activity short2 = buy2("20000");
		short2.findViewById(R.id.balance_pay).performClick();
		short2.findViewById(R.id.bank_pay).performClick();
		short2.findViewById(R.id.Okpay).performClick();
		waitForToast("购买金额不能大于满兜余额,或选择银行卡支付");

		Buy2Activity buy2 = buy2("1000");
		buy2.findViewById(R.id.balance_pay).performClick();
		buy2.findViewById(R.id.bank_pay).performClick();
		buy2.findViewById(R.id.Okpay).performClick();
		MyBillDetails bill = pay(next(buy2, InputPayPassword.class));
		assertEquals("稳盈宝3个月-购买", text(bill, R.id.name));
		assertEquals("-1,000.00", text(bill, R.id.money));
		assertEquals("余额支付", text(bill, R.id.paymentMethod));
		// 10,000 − 1,000 = 9,000 on the balance.
		assertEquals(9000, user.balance, 0.001);
		// The raised total grows by the 1,000 bought, from 125,000 to 126,000.
		assertEquals(126000, product.raised, 0.001);

		Intent records = new Intent().putExtra("id", "2").setClassName("com.quasanix", PurchaseRecords.class.getName());
		PurchaseRecords purchases = Robolectric.buildActivity(PurchaseRecords.class, records).setup().get();
		ListView list = (ListView) purchases.findViewById(R.id.mPrlist);
		// Five records once the new purchase is listed.
		waitFor(() -> list.getAdapter() != null && list.getCount() == 5);
		// The buyer's mobile is shown masked.
		assertEquals("138****8000", ((android.widget.TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.mobile)).getText().toString());
	}

	@Test
	public void payByAVerifiedCardAndAWrongPassword() {
		card(1);
		Buy2Activity buy2 = buy2("1000");
		waitFor(() -> text(buy2, R.id.bankName).startsWith("建设银行"));
		buy2.findViewById(R.id.Okpay).performClick();
		waitForNext(buy2);
		InputPayPassword wrong = next(buy2, InputPayPassword.class);
		type(wrong, R.id.paypassword, "000000");
		wrong.findViewById(R.id.confirmBtn).performClick();
		waitForToast("支付密码错误");
		// A wrong pay password shows a toast and sends the user to MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(wrong).getNextStartedActivity().getComponent().getClassName());

		// The payment screen is still alive, so the second attempt starts from it.
		buy2.findViewById(R.id.Okpay).performClick();
		waitForNext(buy2);
		MyBillDetails bill = pay(next(buy2, InputPayPassword.class));
		assertEquals("建设银行(2226)1000.0元", text(bill, R.id.paymentMethod));
		// A card payment leaves the balance untouched.
		assertEquals(10000, user.balance, 0.001);
		assertEquals(126000, product.raised, 0.001);
	}

	@Test
	public void aPaymentThatFailsOrCannotGoOnLiftsTheOverlay() {
		card(1);
		Buy2Activity buy2 = buy2("1000");
		waitFor(() -> text(buy2, R.id.bankName).startsWith("建设银行"));
		buy2.findViewById(R.id.Okpay).performClick();
		waitForNext(buy2);
		InputPayPassword input = next(buy2, InputPayPassword.class);
		type(input, R.id.paypassword, "123456");
		// The submit route answers 500; the original is kept and restored later.
		StandInServer.Route submit = server.routes.put("/payment/submit.json", call -> 500);
		input.findViewById(R.id.confirmBtn).performClick();
		waitForToast("请求失败！");
		assertFalse(overlay(input));
		// Clears the recorded toasts, so the next wait needs a fresh toast with the same text.
		ShadowToast.reset();
		// A body that is not the expected order also ends in a failure toast.
		server.routes.put("/payment/submit.json", call -> "no order");
		input.findViewById(R.id.confirmBtn).performClick();
		waitForToast("请求失败！");
		assertFalse(overlay(input));

		// a payment answer without its trade still leads to the order's bill
		server.routes.put("/payment/submit.json", submit);
		// The order is submitted normally, but the payment answer has no trade.
		server.routes.put("/payment/paymentOrder.json", call -> "no trade");
		input.findViewById(R.id.confirmBtn).performClick();
		waitForNext(input);
		next(input, MyBillDetails.class);
		assertFalse(overlay(input));

		// a card not yet verified: the bank's method decides, and the overlay goes either way
		AppGlobal.verifyMethod = "BANK_VERIFYPWD";
		// Record "wuka" marks a card not yet verified, for which the bank's method decides the
		// next step.
		Intent unverified = new Intent().putExtra("record", "wuka")
				.setClassName("com.quasanix", InputPayPassword.class.getName());
		InputPayPassword other = Robolectric.buildActivity(InputPayPassword.class, unverified).setup().get();
		type(other, R.id.paypassword, "123456");
		other.findViewById(R.id.confirmBtn).performClick();
		waitForToast("暂未开通银联通道");
		assertFalse(overlay(other));
		// The static method stays at BANK_SMSCODE for any later test in the same JVM.
		AppGlobal.verifyMethod = "BANK_SMSCODE";
		other.findViewById(R.id.confirmBtn).performClick();
		next(other, InputPhone.class);
		assertFalse(overlay(other));
	}

	/**
	 * True while the latest popup, the payment overlay, is still shown.
	 */
	static boolean overlay(Activity a) {
		return shadowOf(a.getApplication()).getLatestPopupWindow().isShowing();
	}

	@Test
	public void aSlowBankPollsOutToTheTradesResult() {
		// Bank 4 answers the trade as still processing, which starts polling.
		card(4);
		Buy2Activity buy2 = buy2("1000");
		waitFor(() -> text(buy2, R.id.bankName).startsWith("农业银行"));
		buy2.findViewById(R.id.Okpay).performClick();
		waitForNext(buy2);
		InputPayPassword input = next(buy2, InputPayPassword.class);
		type(input, R.id.paypassword, "123456");
		input.findViewById(R.id.confirmBtn).performClick();
		// twenty queries three seconds apart on the looper's clock, each still processing
		waitFor(() -> shadowOf(input).peekNextStartedActivity() != null, Duration.ofSeconds(1), 30000);
		// While polling, the product has not yet been credited.
		assertEquals(125000, product.raised, 0.001);
		CertificationPay result = next(input, CertificationPay.class);
		waitFor(() -> text(result, R.id.mStatus).equals("恭喜，购买成功！"));
		assertEquals("￥1000.00", text(result, R.id.mMoney));
		assertEquals("认购产品:  稳盈宝3个月", text(result, R.id.mName));
		// The trade number shown is the code extra handed to the result screen.
		assertEquals("交易流水:  " + result.getIntent().getStringExtra("code"), text(result, R.id.mNo));
		assertEquals(126000, product.raised, 0.001);
	}

	@Test
	public void payThroughTheBanksPaymentPage() throws Exception {
		// Bank 2 leads to a payment web page instead of a direct result.
		card(2);
		Buy2Activity buy2 = buy2("1000");
		waitFor(() -> text(buy2, R.id.bankName).startsWith("招商银行"));
		buy2.findViewById(R.id.Okpay).performClick();
		waitForNext(buy2);
		InputPayPassword input = next(buy2, InputPayPassword.class);
		type(input, R.id.paypassword, "123456");
		input.findViewById(R.id.confirmBtn).performClick();
		waitForNext(input);
		OtherWebView web = next(input, OtherWebView.class);

		// the page the web view posts to: paying there sends it back to the app
		Intent intent = web.getIntent();
		// Opens the page the web view would post to, at the forwardUrl extra.
		HttpURLConnection page = (HttpURLConnection) new URL(intent.getStringExtra("forwardUrl")).openConnection();
		page.setDoOutput(true);
		try (OutputStream out = page.getOutputStream()) {
			// The form parameter is sent URL-encoded as req_data.
			out.write(("req_data=" + URLEncoder.encode(intent.getStringExtra("formParam"), "utf-8")).getBytes());
		}
		String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// (?s) lets the pattern span lines and picks out the location.href target; if nothing
		// matches, replaceAll returns the whole page unchanged.
		String back = html.replaceAll("(?s).*location.href='([^']*)'.*", "$1");
		WebView view = (WebView) web.findViewById(R.id.mWebview);
		// Hands that target to the web view's client as if it had navigated there, which leads to
		// the bill.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, back);
		MyBillDetails bill = next(web, MyBillDetails.class);
		waitFor(() -> text(bill, R.id.money).equals("-1,000.00"));
		assertEquals(126000, product.raised, 0.001);
	}

	@Test
	public void withoutRulesOrIncomeTheBuyScreenWaits() {
		// The settlement rules route is made to fail, leaving the buy screen without its rules.
		failRoute("/payment/settlement.json", 0);
		AtomicBoolean answered = new AtomicBoolean();
		server.routes.put("/payment/incomeCalculation.json", call -> {
			answered.set(true);
			// A HashMap, because Map.of rejects the null data value.
			Map<String, Object> failed = new HashMap<String, Object>();
			failed.put("success", false);
			failed.put("data", null);
			return failed;
		});
		BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
		type(buy, R.id.etMoney, "1000");
		buy.findViewById(R.id.next_step).performClick();
		waitFor(answered::get);
		waitForToast("请求失败！");
		// With no income figure the matures field shows "-".
		assertEquals("-", text(buy, R.id.matures));
		assertNull(shadowOf(buy).getNextStartedActivity());
	}

	@Test
	public void noCardYetBindsOneThenPays() {
		// the server says a card was bound once, but none is listed
		StandInServer.Route exists = server.routes.put("/bank/exists.json", call -> Map.of("success", true, "data", true));
		// The wrong exists answer is in place only while buy2 loads; it is restored before
		// payment.
		Buy2Activity buy2 = buy2("1000");
		// No listed card shows the bind prompt; Okpay then leads to bank selection.
		waitFor(() -> buy2.findViewById(R.id.bangding).isShown());
		server.routes.put("/bank/exists.json", exists);
		buy2.findViewById(R.id.Okpay).performClick();
		// With no card, payment starts by choosing a bank.
		SelectBank select = next(buy2, SelectBank.class);
		ListView banks = (ListView) select.findViewById(R.id.banklist);
		waitFor(() -> banks.getAdapter() != null);
		shadowOf(banks).performItemClick(0);
		waitForNext(select);
		BankInfo info = next(select, BankInfo.class);
		type(info, R.id.etName, "张三");
		type(info, R.id.etIdCard, "110101199001011234");
		info.findViewById(R.id.BankInfoNext).performClick();
		BankInfo2 info2 = next(info, BankInfo2.class);
		// Reuses BankCardTest's card number; the binding then goes on to payment verification.
		type(info2, R.id.bankID, BankCardTest.CARD);
		info2.findViewById(R.id.bankInfoNext).performClick();
		waitForNext(info2);
		MyBillDetails bill = pay(next(info2, InputPayPassword.class));
		assertEquals("-1,000.00", text(bill, R.id.money));
		// The card is verified and the 1,000 bought is credited to product 2.
		assertEquals(2, user.cards.get(0).verified);
		assertEquals(126000, product.raised, 0.001);
	}
}
