/*
 * Exercises the product details screen and the screens it opens, each built with Robolectric
 * against the test server. detailsScreen builds ProductDetails for a product id and returns its
 * controller so a test can pause, resume or destroy it, and details also waits for the product
 * name to load. The tests check the figures shown for raising, released and sold-out products, the
 * income calculator, project and guarantee descriptions, purchase records, and where the buy
 * button leads. That depends on log-in state and on whether the server holds a pay password.
 * setPayPassword walks the two pay-password screens, and the last tests check which screen each
 * flow returns to.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasanix.ui.BuyActivity;
import com.quasanix.ui.CurrentDetails;
import com.quasanix.ui.CurrentDetails2;
import com.quasanix.ui.LoginActivity;
import com.quasanix.ui.PersonalCenter;
import com.quasanix.ui.ProductDetails;
import com.quasanix.ui.ProjectDescription;
import com.quasanix.ui.PurchaseRecords;
import com.quasanix.ui.SetPayPassword;
import com.quasanix.ui.SetPayPassword2;
import com.welvodor.constants.AppGlobal;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ProductDetailsTest extends AppTestCase {

	static ProductDetails details(String id) {
		ProductDetails details = detailsScreen(id).get();
		// A non-empty name means the product answer has been applied, so the other fields can be
		// read at once.
		waitFor(() -> text(details, R.id.name).length() > 0);
		return details;
	}

	static ActivityController<ProductDetails> detailsScreen(String id) {
		// Every details screen here is opened with type "periodical", and the explicit class name
		// makes the intent resolve to ProductDetails.
		Intent intent = new Intent().putExtra("id", id).putExtra("type", "periodical");
		return Robolectric.buildActivity(ProductDetails.class,
				intent.setClassName("com.quasanix", ProductDetails.class.getName())).setup();
	}

	@Test
	public void raisingProductShowsItsFigures() {
		ProductDetails d = details("2");
		assertEquals("稳盈宝3个月", text(d, R.id.name));
		// Available amount is raise minus progress: 500,000.00 − 125,000.00 = 375,000.00.
		assertEquals("500,000.00", text(d, R.id.raise));
		assertEquals("125000.00", text(d, R.id.progress));
		assertEquals("8.50%", text(d, R.id.rate));
		assertEquals("期限(月)", text(d, R.id.mDay));
		assertEquals("375,000.00", text(d, R.id.available_amount));
		assertEquals("4  ", text(d, R.id.userNumbers));
		// For a 3-month term at 8.50%, 10,000 × 0.085 × 3 / 12 = 212.50.
		assertEquals("收益示例：购买10,000.00元,预计收益212.50元", text(d, R.id.miaosu));
	}

	@Test
	public void releasedProductCountsDownAndSoldOutOneCannotBeBought() {
		// Threads that exist before the released product is opened are recorded, so the check
		// after destroy counts only the countdown's threads.
		Set<Thread> before = threadsIn(ProductDetails.class);
		ActivityController<ProductDetails> screen = detailsScreen("4");
		ProductDetails released = screen.get();
		waitFor(() -> text(released, R.id.name).length() > 0);
		assertEquals(View.VISIBLE, released.findViewById(R.id.secondLayout).getVisibility());
		assertTrue(text(released, R.id.mClickBuy).endsWith("开售"));
		// Waiting for the hour field to read "23" shows the countdown is running before the screen
		// is closed.
		waitFor(() -> text(released, R.id.mThour).equals("23"));
		// closing the screen stops its ticking
		screen.pause().stop().destroy();
		waitFor(() -> before.containsAll(threadsIn(ProductDetails.class)));

		ProductDetails soldOut = details("5");
		assertEquals("已售罄", text(soldOut, R.id.mClickBuy));
		// A sold-out product's button shows its label but must not take clicks at all.
		assertFalse(soldOut.findViewById(R.id.mClickBuy).isClickable());
		assertEquals("0.00", text(soldOut, R.id.available_amount));
	}

	@Test
	public void calculatorComputesIncomeAndRefusesEmptyFields() {
		ProductDetails d = details("2");
		d.findViewById(R.id.calculator).performClick();
		View popup = shadowOf(d.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.Purchase_amount)).setText("10000");
		// Only the amount is filled here, so the calculator must refuse and show the toast.
		popup.findViewById(R.id.mBtncalculate).performClick();
		waitForToast("请输入购买金额或理财期限！");
		((EditText) popup.findViewById(R.id.Financial_period)).setText("30");
		popup.findViewById(R.id.mBtncalculate).performClick();
		// 10000 × 8.5 × 30 / 360 / 100
		assertEquals("70.83元", ((TextView) popup.findViewById(R.id.calculation_results)).getText().toString());

		// without the product's rate the calculator waits for it
		failRoute("/product/find.json", 0);
		ProductDetails failed = detailsScreen("2").get();
		failed.findViewById(R.id.calculator).performClick();
		View empty = shadowOf(failed.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) empty.findViewById(R.id.Purchase_amount)).setText("10000");
		((EditText) empty.findViewById(R.id.Financial_period)).setText("30");
		empty.findViewById(R.id.mBtncalculate).performClick();
		// With no rate the calculation is skipped and the result field stays empty rather than
		// showing a figure.
		assertEquals("", ((TextView) empty.findViewById(R.id.calculation_results)).getText().toString());
	}

	@Test
	public void projectDescriptionOfBothTypesAndPurchaseRecords() {
		ProductDetails d = details("2");
		d.findViewById(R.id.mProjectpDetails).performClick();
		// Both description buttons open ProjectDescription, and only the title and the shown
		// sections tell the two kinds apart.
		ProjectDescription project = next(d, ProjectDescription.class);
		waitFor(() -> text(project, R.id.titleName).equals("项目详情"));
		assertEquals("补充企业经营流动资金", text(project, R.id.used));
		assertEquals(2, ((ListView) project.findViewById(R.id.imgList)).getCount());

		d.findViewById(R.id.mFundsSafeguard).performClick();
		ProjectDescription funds = next(d, ProjectDescription.class);
		waitFor(() -> text(funds, R.id.titleName).equals("资金保障"));
		assertEquals("本息由合作担保机构全额担保。", text(funds, R.id.miao_su));
		// The guarantee page hides the usage section that the project page fills.
		assertEquals(View.GONE, funds.findViewById(R.id.usedLayout).getVisibility());

		d.findViewById(R.id.mAlreadyboughtOrders).performClick();
		PurchaseRecords records = next(d, PurchaseRecords.class);
		ListView list = (ListView) records.findViewById(R.id.mPrlist);
		// The adapter is set only after the records arrive, so both its presence and the count of
		// 4 are waited for.
		waitFor(() -> list.getAdapter() != null && list.getCount() == 4);
		String mobile = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mobile)).getText().toString();
		// Buyer numbers are shown as 139, four stars and four digits, so the full number never
		// appears.
		assertTrue(mobile, mobile.matches("139\\*{4}\\d{4}"));
	}

	@Test
	public void buyButtonRoutes() {
		ActivityController<ProductDetails> screen = detailsScreen("2");
		ProductDetails d = screen.get();
		waitFor(() -> text(d, R.id.name).length() > 0);
		d.findViewById(R.id.mClickBuy).performClick();
		waitForToast("尚未登录");
		next(d, LoginActivity.class);

		// back on the same screen after logging in
		logIn();
		// Pausing and resuming lets the same screen pick up the log-in made in LoginActivity.
		screen.pause().resume();
		ProductDetails loggedIn = d;
		loggedIn.findViewById(R.id.mClickBuy).performClick();
		// peek leaves the intent queued, so the following get still returns it.
		waitFor(() -> shadowOf(loggedIn).peekNextStartedActivity() != null);
		Intent set = shadowOf(loggedIn).getNextStartedActivity();
		assertEquals(SetPayPassword.class.getName(), set.getComponent().getClassName());
		assertEquals("product", set.getStringExtra("mark"));

		// With a pay password now held by the server, the same button goes straight to
		// BuyActivity.
		server.user(MOBILE).payPassword = "123456";
		loggedIn.findViewById(R.id.mClickBuy).performClick();
		waitFor(() -> shadowOf(loggedIn).peekNextStartedActivity() != null);
		assertEquals(BuyActivity.class.getName(),
				shadowOf(loggedIn).getNextStartedActivity().getComponent().getClassName());
		// The buy flow stores the product's available amount in the static rAmount, in the same
		// format as on screen.
		assertEquals("375,000.00", AppGlobal.rAmount);
	}

	/** Types a password twice on the two pay-password screens and returns the second one. */
	static SetPayPassword2 setPayPassword(Activity from, String first, String second) {
		// Each screen is taken from the intent queued by the one before it, so the calls must run
		// in this order.
		SetPayPassword set = next(from, SetPayPassword.class);
		((EditText) set.findViewById(R.id.paypassword)).setText(first);
		set.findViewById(R.id.confirmBtn).performClick();
		SetPayPassword2 set2 = next(set, SetPayPassword2.class);
		((EditText) set2.findViewById(R.id.paypassword2)).setText(second);
		set2.findViewById(R.id.confirmBtn2).performClick();
		return set2;
	}

	@Test
	public void settingThePayPasswordReturnsToTheProduct() {
		logIn();
		ProductDetails d = details("2");
		d.findViewById(R.id.mClickBuy).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		SetPayPassword2 mismatch = setPayPassword(d, "123456", "654321");
		waitForToast("两次支付密码不一致");
		// Mismatched entries must not reach the server, so the stored pay password stays null.
		assertNull(server.user(MOBILE).payPassword);
		// The mismatched screen is closed by hand so the next attempt starts a fresh pair.
		mismatch.finish();

		d.findViewById(R.id.mClickBuy).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		SetPayPassword2 match = setPayPassword(d, "123456", "123456");
		waitForToast("支付密码设置成功");
		Intent back = shadowOf(match).getNextStartedActivity();
		assertEquals(ProductDetails.class.getName(), back.getComponent().getClassName());
		// The return intent carries the product id, so the details screen can reopen on product
		// "2".
		assertEquals("2", back.getStringExtra("id"));
		assertEquals("123456", server.user(MOBILE).payPassword);

		// opened with no screen to return to, it returns to the personal center
		server.user(MOBILE).payPassword = null;
		// This intent has a password but no mark, which is the case that sends the user on to
		// PersonalCenter.
		Intent unmarked = new Intent().putExtra("password", "654321")
				.setClassName("com.quasanix", SetPayPassword2.class.getName());
		SetPayPassword2 set2 = Robolectric.buildActivity(SetPayPassword2.class, unmarked).setup().get();
		((EditText) set2.findViewById(R.id.paypassword2)).setText("654321");
		set2.findViewById(R.id.confirmBtn2).performClick();
		// Waits until set2 has started an activity, so next can take it.
		waitForNext(set2);
		next(set2, PersonalCenter.class);
		assertEquals("654321", server.user(MOBILE).payPassword);
	}

	@Test
	public void currentProductDetailsAndItsPayPassword() {
		CurrentDetails current = Robolectric.buildActivity(CurrentDetails.class).setup().get();
		waitFor(() -> text(current, R.id.money).length() > 0);
		assertEquals("4.50", text(current, R.id.rate));
		assertEquals("2,000,000.00", text(current, R.id.money));
		current.findViewById(R.id.huoqi).performClick();
		CurrentDetails2 more = next(current, CurrentDetails2.class);
		// The description text is compared after trimming, so surrounding whitespace in the layout
		// or data does not matter.
		assertEquals("随存随取，按日计息。", text(more, R.id.mDescription).trim());

		logIn();
		CurrentDetails loggedIn = Robolectric.buildActivity(CurrentDetails.class).setup().get();
		waitFor(() -> text(loggedIn, R.id.money).length() > 0);
		loggedIn.findViewById(R.id.mBtnbuy).performClick();
		waitFor(() -> shadowOf(loggedIn).peekNextStartedActivity() != null);
		// Buying the current product without a pay password leads through the same two screens,
		// and after success set2 returns to CurrentDetails.
		SetPayPassword2 set2 = setPayPassword(loggedIn, "112233", "112233");
		waitForToast("支付密码设置成功");
		assertEquals(CurrentDetails.class.getName(),
				shadowOf(set2).getNextStartedActivity().getComponent().getClassName());
	}
}
