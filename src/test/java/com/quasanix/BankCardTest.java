/*
 * Tests binding, unbinding and password flows under Robolectric against StandInServer, starting
 * each time from a logged-in user with pay password "123456". The helpers chain: cards opens the
 * card list, selectBank taps its last row and picks a bank by name, and firstCard fills name, ID
 * and card number and checks the empty-field toasts on the way. Whether a bank leads to payment
 * verification or to SMS is read from which screen follows. Results are checked on the screens and
 * in the user record, e.g. its cards, verified value, balance and passwords.
 */
package com.quasanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quasanix.stub.StandInServer;
import com.quasanix.ui.BankCardManagenment;
import com.quasanix.ui.BankInfo;
import com.quasanix.ui.BankInfo1;
import com.quasanix.ui.BankInfo2;
import com.quasanix.ui.ForgotPassword;
import com.quasanix.ui.InputPayPassword;
import com.quasanix.ui.InputPhone;
import com.quasanix.ui.MainActivity;
import com.quasanix.ui.MyBillDetails;
import com.quasanix.ui.PersonalCenter;
import com.quasanix.ui.SelectBank;
import com.quasanix.ui.UpdatePassword;
import com.quasanix.ui.UpdatePassword2;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BankCardTest extends AppTestCase {

	/**
	 * Its last four digits, 3446, are what the card list must show.
	 */
	static final String CARD = "6222020200112233446";

	StandInServer.User user;

	@Before
	public void loggedInWithPayPassword() {
		logIn();
		user = server.user(MOBILE);
		user.payPassword = "123456";
	}

	/** From the personal center through the card list's footer to the bank of the given row. */
	BankCardManagenment cards() {
		PersonalCenter center = Robolectric.buildActivity(PersonalCenter.class).setup().get();
		center.findViewById(R.id.layout_bankcardmanagenment).performClick();
		BankCardManagenment cards = next(center, BankCardManagenment.class);
		ListView list = (ListView) cards.findViewById(R.id.bankcardmanagenmentList);
		waitFor(() -> list.getAdapter() != null);
		return cards;
	}

	Activity selectBank(String bankName) {
		BankCardManagenment cards = cards();
		ListView list = (ListView) cards.findViewById(R.id.bankcardmanagenmentList);
		// The last row is the add-card entry, below any bound cards.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		SelectBank select = next(cards, SelectBank.class);
		ListView banks = (ListView) select.findViewById(R.id.banklist);
		waitFor(() -> banks.getAdapter() != null);
		for (int i = 0; i < banks.getCount(); i++) {
			// Clicks every row whose bankName matches; with no match nothing is clicked.
			if (bankName.equals(((java.util.Map<?, ?>) banks.getItemAtPosition(i)).get("bankName"))) {
				shadowOf(banks).performItemClick(i);
			}
		}
		waitForNext(select);
		return select;
	}

	/** Name, ID and card number for a first card; returns the screen the card number leads to. */
	BankInfo2 firstCard(String bankName) {
		// With no card bound, choosing a bank opens BankInfo; with one bound it opens BankInfo1.
		BankInfo info = next(selectBank(bankName), BankInfo.class);
		info.findViewById(R.id.BankInfoNext).performClick();
		waitForToast("姓名或身份证不能为空！");
		type(info, R.id.etName, "张三");
		type(info, R.id.etIdCard, "110101199001011234");
		info.findViewById(R.id.BankInfoNext).performClick();
		BankInfo2 info2 = next(info, BankInfo2.class);
		info2.findViewById(R.id.bankInfoNext).performClick();
		// The card-number screen refuses an empty number first.
		waitForToast("银行卡号不能为空");
		return info2;
	}

	static MyBillDetails pay(InputPayPassword input, String password) {
		type(input, R.id.paypassword, password);
		input.findViewById(R.id.confirmBtn).performClick();
		waitForNext(input);
		return next(input, MyBillDetails.class);
	}

	@Test
	public void bindFirstCardByPaymentVerification() {
		// With this bank the card number leads to payment verification through InputPayPassword.
		BankInfo2 info2 = firstCard("工商银行");
		type(info2, R.id.bankID, CARD);
		info2.findViewById(R.id.bankInfoNext).performClick();
		waitForNext(info2);
		MyBillDetails bill = pay(next(info2, InputPayPassword.class), "123456");
		// The check pays 0.01 into the balance: 10,000 + 0.01 = 10,000.01.
		waitFor(() -> text(bill, R.id.money).equals("+0.01"));
		assertEquals("余额充值", text(bill, R.id.name));
		assertEquals(10000.01, user.balance, 0.001);
		assertEquals(2, user.cards.get(0).verified);

		ListView list = (ListView) cards().findViewById(R.id.bankcardmanagenmentList);
		// Two rows: the bound card and the add-card entry.
		waitFor(() -> list.getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("尾号  3446  储蓄卡", ((TextView) row.findViewById(R.id.account)).getText().toString());
	}

	@Test
	public void bindFirstCardBySms() {
		// With this bank the card number leads to InputPhone for an SMS code.
		BankInfo2 info2 = firstCard("中国银行");
		type(info2, R.id.bankID, CARD);
		info2.findViewById(R.id.bankInfoNext).performClick();
		InputPhone phone = next(info2, InputPhone.class);
		type(phone, R.id.et_mobile, "13911112222");
		phone.findViewById(R.id.get_code).performClick();
		waitFor(() -> server.codes.containsKey("13911112222"));
		String code = server.codes.get("13911112222");
		// A code sure to differ from the one sent, so the first attempt always fails.
		type(phone, R.id.et_code, code.equals("000000") ? "000001" : "000000");
		phone.findViewById(R.id.inputPhoneNext).performClick();
		waitForToast("短信验证码错误");
		// A wrong code binds nothing.
		assertTrue(user.cards.isEmpty());
		type(phone, R.id.et_code, code);
		phone.findViewById(R.id.inputPhoneNext).performClick();
		waitForNext(phone);
		// After an SMS binding the password screen gets record "youka".
		assertEquals("youka", next(phone, InputPayPassword.class).getIntent().getStringExtra("record"));
		assertEquals(2, user.cards.get(0).verified);
	}

	/**
	 * A bound, verified card of bank 1 plus a real name, the state in which selecting a bank opens
	 * BankInfo1.
	 */
	StandInServer.Card boundCard() {
		user.realName = "张三";
		StandInServer.Card card = new StandInServer.Card();
		card.id = "K1";
		card.account = "6217000000111122226";
		card.bank = server.banks.get(1);
		card.verified = 2;
		user.cards.add(card);
		return card;
	}

	@Test
	public void bindAnotherCardAndARefusedNumber() {
		boundCard();
		BankInfo1 info1 = next(selectBank("工商银行"), BankInfo1.class);
		info1.findViewById(R.id.addBankCardNext).performClick();
		waitForToast("请输入银行卡号");
		// This number is refused: a toast, a start of MainActivity, and the card count stays 1.
		type(info1, R.id.etIdCard, "6225880000333344441");
		info1.findViewById(R.id.addBankCardNext).performClick();
		waitForToast("认证失败，请检查信息输入是否有误，正在跳转到主界面...");
		assertEquals(MainActivity.class.getName(),
				shadowOf(info1).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, user.cards.size());

		// The next number is accepted, adding a second card; the password screen gets record
		// "wuka".
		type(info1, R.id.etIdCard, "6225880000333344440");
		info1.findViewById(R.id.addBankCardNext).performClick();
		waitForNext(info1);
		assertEquals("wuka", next(info1, InputPayPassword.class).getIntent().getStringExtra("record"));
		assertEquals(2, user.cards.size());
	}

	@Test
	public void aBindingStillRunningIsPolledUnderAnOverlayThatThenGoes() {
		// Applies to the first-card binding only; the add binding is wrapped before the second
		// half.
		stillRunning("/bank/addFirst.json");
		BankInfo2 info2 = firstCard("工商银行");
		type(info2, R.id.bankID, CARD);
		info2.findViewById(R.id.bankInfoNext).performClick();
		waitForNext(info2);
		next(info2, InputPayPassword.class);
		// Once the polled status is verified, the overlay has been dismissed.
		assertFalse(shadowOf(info2.getApplication()).getLatestPopupWindow().isShowing());

		stillRunning("/bank/add.json");
		BankInfo1 info1 = next(selectBank("建设银行"), BankInfo1.class);
		type(info1, R.id.etIdCard, "6225880000333344440");
		info1.findViewById(R.id.addBankCardNext).performClick();
		waitForNext(info1);
		next(info1, InputPayPassword.class);
		assertFalse(shadowOf(info1.getApplication()).getLatestPopupWindow().isShowing());
	}

	/** The stand-in answers a binding as still running; the card's first status query finds it verified. */
	@SuppressWarnings("unchecked")
	void stillRunning(String path) {
		// The original answer is built first, so the card it added is the last in user.cards when
		// it is marked verified. If the route added none, get(-1) throws.
		StandInServer.Route bind = server.routes.get(path);
		server.routes.put(path, call -> {
			Map<String, Object> answer = (Map<String, Object>) bind.answer(call);
			((Map<String, Object>) answer.get("data")).put("status", "PROCESSING");
			user.cards.get(user.cards.size() - 1).verified = 2;
			return answer;
		});
	}

	@Test
	public void deleteACardUnlessItHoldsRechargedMoney() {
		StandInServer.Card card = boundCard();
		// Recharged money left on the card blocks unbinding.
		card.recharged = 100;
		BankCardManagenment cards = cards();
		ListView list = (ListView) cards.findViewById(R.id.bankcardmanagenmentList);
		shadowOf(list).performItemClick(0);
		// Tapping a card opens a popup editor rather than a new screen.
		View editor = shadowOf(cards.getApplication()).getLatestPopupWindow().getContentView();
		// Bank 1's name with the last four digits 2226.
		assertEquals("建设银行(2226)", ((TextView) editor.findViewById(R.id.mTextcodeName)).getText().toString());
		editor.findViewById(R.id.mTextDel).performClick();
		waitForToast("请提现此卡充值的金额后解绑");
		assertEquals(1, user.cards.size());

		// With nothing recharged the same delete succeeds.
		card.recharged = 0;
		shadowOf(list).performItemClick(0);
		shadowOf(cards.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.mTextDel).performClick();
		waitForToast("解绑成功");
		// Only the add-card row remains.
		waitFor(() -> list.getCount() == 1);
		assertTrue(user.cards.isEmpty());
	}

	/** Fills the change-password screens; returns the second one after its code was sent. */
	UpdatePassword2 changePassword(int row, String old, String now) {
		PersonalCenter center = Robolectric.buildActivity(PersonalCenter.class).setup().get();
		// The row passed in picks the login or the pay password.
		center.findViewById(row).performClick();
		waitForNext(center);
		UpdatePassword update = next(center, UpdatePassword.class);
		type(update, R.id.old_password1, old);
		type(update, R.id.new_password3, now);
		type(update, R.id.new_password4, now);
		update.findViewById(R.id.mBtnNext).performClick();
		UpdatePassword2 update2 = next(update, UpdatePassword2.class);
		update2.findViewById(R.id.get_code).performClick();
		// The code is read from the server's record of codes sent to MOBILE.
		waitFor(() -> server.codes.containsKey(MOBILE));
		type(update2, R.id.et_captcha2, server.codes.get(MOBILE));
		update2.findViewById(R.id.mBtnUpdatePassword2).performClick();
		waitForToast("密码修改成功");
		return update2;
	}

	@Test
	public void changeTheLoginPassword() {
		// "abc123" is the login password logIn has set up.
		changePassword(R.id.layout_forgotpassword, "abc123", "newpass1");
		assertEquals("newpass1", user.password);
		// the old one is refused, the new one logs in
		com.quasanix.ui.LoginActivity login = Robolectric.buildActivity(com.quasanix.ui.LoginActivity.class).setup().get();
		type(login, R.id.et_mobile, MOBILE);
		type(login, R.id.et_password, "abc123");
		login.findViewById(R.id.mBtnLogin).performClick();
		// The old password is refused after the change.
		waitForToast("登录密码错误");
		type(login, R.id.et_password, "newpass1");
		login.findViewById(R.id.mBtnLogin).performClick();
		// A successful login finishes the login screen.
		waitFor(login::isFinishing);
	}

	@Test
	public void changeThePayPassword() {
		changePassword(R.id.layout_forgotpassword2, "123456", "654321");
		assertEquals("654321", user.payPassword);
	}

	@Test
	public void resetAForgottenPayPassword() {
		InputPayPassword input = Robolectric.buildActivity(InputPayPassword.class).setup().get();
		// Built without an intent; the forgot link still passes titleName "password".
		input.findViewById(R.id.payPassword).performClick();
		Intent intent = shadowOf(input).getNextStartedActivity();
		assertEquals("password", intent.getStringExtra("titleName"));
		ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
		type(forgot, R.id.new_password, "111111");
		type(forgot, R.id.new_password2, "222222");
		forgot.findViewById(R.id.BtnNext).performClick();
		// Two different passwords are refused before any code is sent.
		waitForToast("请两次输入相同的6位数字支付密码");
		type(forgot, R.id.new_password2, "111111");
		// A matching pair moves on to the code step.
		forgot.findViewById(R.id.BtnNext).performClick();
		forgot.findViewById(R.id.send_code_1).performClick();
		waitFor(() -> server.codes.containsKey(MOBILE));
		type(forgot, R.id.et_captcha, server.codes.get(MOBILE));
		forgot.findViewById(R.id.mBtnUpdatePassword).performClick();
		waitForToast("支付密码重置成功");
		assertEquals("111111", user.payPassword);
	}
}
