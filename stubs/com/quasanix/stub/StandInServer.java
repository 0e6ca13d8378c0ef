/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1
 * that keeps users, sessions, products and banners in memory, seeded from seed.json beside
 * this file, and computes every answer from that state and the request. The bank and payment
 * gateway behind the real backend are not rebuilt. Started in-process by the tests and the start.
 */
package com.quasanix.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvodor.constants.AppGlobal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

	/** What one request brings: its form fields and the session's user, if any. */
	public static class Call {
		public final Map<String, String> params = new HashMap<String, String>();
		public User user;
		String setCookie;

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}
	}

	public interface Route {
		Object answer(Call call) throws IOException;
	}

	public static class User {
		public String mobile, password, payPassword, realName, idcard;
		public double balance;
		public final List<String> messages = new ArrayList<String>();
		public final List<Card> cards = new ArrayList<Card>();
		public final List<Bill> bills = new ArrayList<Bill>();
		public final List<Holding> holdings = new ArrayList<Holding>();
		public List<Reward> rewards = new ArrayList<Reward>();
	}

	/** What a user holds of a product after buying it. */
	public static class Holding {
		public String id, start;
		public Product product;
		public double money, rate;
	}

	/** A reward: CASH (red packet), INTEREST (coupon), TRIAL (trial money) or EXCHANGE. */
	public static class Reward {
		public String rewardId, type, name, number, password, overTime;
		public double parValue;
		public boolean used;

		public String look() {
			return used ? "used" : overTime.compareTo(now()) < 0 ? "overdue" : "usable";
		}
	}

	/** An order made by /payment/submit.json and paid by /payment/paymentOrder.json. */
	public static class Order {
		public String no;
		public Product product;
		public double money;
	}

	/** A bank a card can be bound at; the bank and its payment gateway are played by this server. */
	public static class Bank {
		public String bankName, bankCode, verifyMethod, state;
		public boolean paymentPage;
		public double maxMoney, dayOut;
		/** the query of a card trade at which the bank settles it */
		public int queries;
	}

	public static class Card {
		public String id, account;
		public Bank bank;
		/** 1 waiting for verification, 2 verified */
		public int verified = 1;
		/** money recharged through this card and not withdrawn */
		public double recharged;
	}

	/** One way a bill was paid: tradeType 1 bank card, 4 balance, 6 voucher. */
	public static class Part {
		public String paymentMethod, tradeType, voucherType;
		public double amount;
		public Card card;
	}

	/** A bill: BUY, INCOME (recharge), DRAW (withdrawal) or REDEEM. */
	public static class Bill {
		public String no, type, name, productId, productType, state = "payment", createDate;
		public double money;
		public final List<Part> parts = new ArrayList<Part>();
	}

	/** A trade at the bank; settle runs once when it succeeds. */
	public static class Trade {
		public String code;
		public Bill bill;
		public int status = 1, queries;
		public Runnable settle;
	}

	public static class Purchase {
		public String mobile, time;
		public double amount;
	}

	public static class Product {
		public String id, no, name, unit, role, description, security, used, source, borrowing;
		public List<Map<String, String>> pictures;
		public List<Purchase> purchases;
		public double rate, raise, raised, minAmount;
		public int intervals;
		public boolean top;
		public long releaseIn, releaseAt;

		public String state() {
			if (raised >= raise) {
				return "success";
			}
			return System.currentTimeMillis() < releaseAt ? "released" : "raising";
		}
	}

	static class Seed {
		List<Bank> banks;
		List<User> users;
		Product current, trial;
		List<Product> products;
		List<Map<String, Object>> activities;
		List<Map<String, String>> banners;
	}

	static final Map<String, String> TEXTS = new HashMap<String, String>();
	static final Map<String, String> REWARDS = new HashMap<String, String>();
	static {
		REWARDS.put("CASH", "现金红包");
		REWARDS.put("INTEREST", "加息券");
		REWARDS.put("TRIAL", "体验金");
		REWARDS.put("EXCHANGE", "兑换券");
		String[] pairs = { "raising", "募集中", "released", "待发售", "success", "已售罄",
				"day", "天", "week", "周", "month", "月", "year", "年" };
		for (int i = 0; i < pairs.length; i += 2) {
			TEXTS.put(pairs[i], pairs[i + 1]);
		}
	}

	final Gson gson = new GsonBuilder().serializeNulls().create();
	final HttpServer http;
	public final String url;
	public final List<Bank> banks;
	public final List<User> users;
	/** The last SMS code sent to each mobile (no SMS leaves this machine). */
	public final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
	final Map<String, Trade> trades = new ConcurrentHashMap<String, Trade>();
	int serial = 1000;
	public final Product current, trial;
	final List<Map<String, Object>> activities;
	public final List<Product> products;
	final List<Map<String, String>> banners;
	/** The update config that the More tab downloads from http://config.example/android/. */
	public final JsonObject appConfig;
	final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
	/** The answer of each address; a route that answers a number makes that the HTTP status. */
	public final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();

	StandInServer() throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("seed.json");
		Seed seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
		banks = seed.banks;
		users = seed.users;
		current = seed.current;
		trial = seed.trial;
		activities = seed.activities;
		products = seed.products;
		banners = seed.banners;
		appConfig = gson.fromJson(new InputStreamReader(StandInServer.class.getResourceAsStream(
				"android/appconfig.json"), StandardCharsets.UTF_8), JsonObject.class);
		for (Product p : products) {
			p.releaseAt = System.currentTimeMillis() + p.releaseIn * 1000;
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		routes();
	}

	/**
	 * Starts a server on a free port and points the app at it; http://config.example reaches it
	 * through the JVM's proxy setting (local addresses bypass the proxy).
	 */
	public static StandInServer start() throws IOException {
		StandInServer server = new StandInServer();
		server.http.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
		AppGlobal.GLOBAL_URL = server.url;
		AppGlobal.IMG_URL = server.url + "/picture/";
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public User user(String mobile) {
		for (User u : users) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	public Product product(String id) {
		for (Product p : products) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return current.id.equals(id) ? current : trial.id.equals(id) ? trial : null;
	}

	synchronized String serial(String prefix) {
		return prefix + (++serial);
	}

	/** Whole days from a "yyyy-MM-dd HH:mm:ss" time to now. */
	static long daysHeld(String start) {
		try {
			long since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start).getTime();
			return (System.currentTimeMillis() - since) / 86400000L;
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	Card card(User user, String id) {
		for (Card card : user.cards) {
			if (card.id.equals(id)) {
				return card;
			}
		}
		return null;
	}

	/** The Luhn check that a card number must pass for the bank to accept it. */
	static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/** A bank that verifies by SMS needs the code last sent to the reserved mobile. */
	boolean smsChecked(Bank bank, Call c) {
		return !bank.verifyMethod.equals("BANK_SMSCODE")
				|| (!c.param("mobileCode").isEmpty() && c.param("mobileCode").equals(codes.get(c.param("mobile"))));
	}

	Map<String, Object> bindCard(Call c) {
		Bank bank = null;
		for (Bank b : banks) {
			if (b.bankCode.equals(c.param("bankCode"))) {
				bank = b;
			}
		}
		if (bank == null) {
			return fail("不支持该银行");
		}
		if (!smsChecked(bank, c)) {
			return fail("短信验证码错误");
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("cardId", "");
		data.put("status", "FAILED");
		if (luhn(c.param("account"))) {
			Card card = new Card();
			card.id = serial("K");
			card.account = c.param("account");
			card.bank = bank;
			// a code from the bank's SMS proves the reserved mobile; others prove the card by paying
			if (bank.verifyMethod.equals("BANK_SMSCODE")) {
				card.verified = 2;
			}
			c.user.cards.add(card);
			data.put("cardId", card.id);
			data.put("status", card.verified == 2 ? "OK" : "HOLD");
		}
		data.put("message", data.get("status"));
		return ok(data);
	}

	Map<String, Object> cardJson(Card card) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", card.id);
		m.put("bankName", card.bank.bankName);
		m.put("bankCode", card.bank.bankCode);
		m.put("account", card.account.substring(card.account.length() - 4));
		m.put("verifyMethod", card.bank.verifyMethod);
		m.put("bankStatus", valueText(card.bank.state, card.bank.state.equals("normal") ? "正常" : "维护中"));
		m.put("maxMoney", card.bank.maxMoney);
		m.put("dayOut", card.bank.dayOut);
		return m;
	}

	Trade trade(Bill bill, Runnable settle) {
		Trade trade = new Trade();
		trade.code = serial("T");
		trade.bill = bill;
		trade.settle = settle;
		trades.put(trade.code, trade);
		return trade;
	}

	/** The bank's answer to a new trade; a card whose bank has a payment page is paid there. */
	Map<String, Object> tradeAnswer(Trade trade, Card card) {
		Map<String, Object> paymentResult = new LinkedHashMap<String, Object>();
		paymentResult.put("forwardUrl", card != null && card.bank.paymentPage ? url + "/gateway/pay.html" : null);
		paymentResult.put("formParam", "{\"tradeCode\":\"" + trade.code + "\",\"amount\":" + trade.bill.money + "}");
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("paymentResult", paymentResult);
		data.put("trade", tradeJson(trade));
		data.put("status", valueText(String.valueOf(trade.status), ""));
		return ok(data);
	}

	Map<String, Object> tradeJson(Trade trade) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("code", trade.code);
		m.put("orderNo", trade.bill.no);
		m.put("message", trade.status == 3 ? "交易失败" : "交易成功");
		m.put("amount", trade.bill.money);
		m.put("paymentTime", trade.bill.createDate);
		m.put("tradeType", valueText(trade.bill.type, trade.bill.type.equals("BUY") ? "产品交易" : "余额充值"));
		m.put("description", trade.bill.name);
		return m;
	}

	/** Days a term lasts, with 30-day months and 360-day years; no term counts one day. */
	static int days(Product p) {
		if (p.unit == null) {
			return 1;
		}
		return p.intervals * (p.unit.equals("week") ? 7 : p.unit.equals("month") ? 30 : p.unit.equals("year") ? 360 : 1);
	}

	Reward reward(User user, String id) {
		for (Reward r : user.rewards) {
			if (r.rewardId.equals(id) && r.look().equals("usable")) {
				return r;
			}
		}
		return null;
	}

	boolean bought(User user) {
		for (Bill bill : user.bills) {
			if (bill.type.equals("BUY") && bill.state.equals("success")) {
				return true;
			}
		}
		return false;
	}

	/** Pays an order: voucher, then trial money, balance and card in the ways the methods name. */
	Map<String, Object> pay(Call c) {
		User user = c.user;
		Order order = orders.get(c.param("orderNo"));
		if (!c.param("password").equals(user.payPassword)) {
			return fail("支付密码错误");
		}
		if (order == null) {
			return fail("订单不存在");
		}
		String methods = c.param("methods");
		Reward reward = reward(user, c.param("rewardId"));
		Bill bill = bill(user, "BUY", order.money);
		bill.no = order.no;
		bill.name = order.product.name;
		bill.productId = order.product.id;
		bill.productType = order.product == current ? "current" : "periodical";
		double toPay = order.money;
		if (reward != null && !reward.type.equals("TRIAL")) {
			Part voucher = part("VOUCHER", "6", reward.parValue, null);
			voucher.voucherType = reward.type;
			bill.parts.add(voucher);
			toPay -= reward.type.equals("CASH") ? reward.parValue : 0;
		}
		Card card = card(user, c.param("cardId"));
		if (methods.contains("TRIALPAY") && reward != null && reward.type.equals("TRIAL")) {
			bill.parts.add(part("TRIALPAY", "6", toPay, null));
			toPay = 0;
		}
		double fromBalance = methods.contains("BALANCE") ? Math.min(user.balance, toPay) : 0;
		if (methods.equals("BALANCE") && fromBalance < toPay) {
			user.bills.remove(bill);
			return fail("余额不足");
		}
		if (fromBalance > 0) {
			bill.parts.add(part("BALANCE", "4", fromBalance, null));
		}
		double fromCard = toPay - fromBalance;
		if (fromCard > 0 && card == null) {
			user.bills.remove(bill);
			return fail("请选择银行卡");
		}
		if (fromCard > 0) {
			bill.parts.add(part("BANK", "1", fromCard, card));
		}
		double rate = order.product.rate + (reward != null && reward.type.equals("INTEREST") ? reward.parValue : 0);
		Trade trade = trade(bill, () -> {
			user.balance -= fromBalance;
			if (fromCard > 0) {
				card.verified = 2;
			}
			if (reward != null) {
				reward.used = true;
			}
			order.product.raised += order.money;
			Purchase purchase = new Purchase();
			purchase.mobile = user.mobile;
			purchase.amount = order.money;
			purchase.time = now();
			order.product.purchases.add(purchase);
			Holding holding = new Holding();
			holding.id = serial("H");
			holding.product = order.product;
			holding.money = order.money;
			holding.rate = rate;
			holding.start = now();
			user.holdings.add(0, holding);
		});
		// without a card part, or with the balance beside the card, the payment completes at once
		if (fromCard == 0 || fromBalance > 0) {
			settle(trade);
		}
		return tradeAnswer(trade, fromCard > 0 ? card : null);
	}

	synchronized void settle(Trade trade) {
		if (trade.status == 1) {
			trade.status = 2;
			trade.bill.state = "success";
			trade.settle.run();
		}
	}

	Map<String, Object> billJson(Bill bill) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("no", bill.no);
		m.put("type", valueText(bill.type, ""));
		m.put("name", bill.name);
		m.put("money", bill.money);
		m.put("productId", bill.productId);
		m.put("productType", bill.productType == null ? null
				: valueText(bill.productType, bill.productType.equals("current") ? "活期" : "定期"));
		String text = bill.state.equals("success") ? "成功" : bill.state.equals("failure") ? "失败" : "处理中";
		m.put("state", valueText(bill.state, text));
		m.put("createDate", bill.createDate);
		m.put("modifyDate", bill.createDate);
		m.put("changeTime", bill.createDate);
		return m;
	}

	Bill bill(User user, String type, double money) {
		Bill bill = new Bill();
		bill.no = serial("B");
		bill.type = type;
		bill.money = money;
		bill.createDate = now();
		user.bills.add(0, bill);
		return bill;
	}

	static Part part(String method, String tradeType, double amount, Card card) {
		Part part = new Part();
		part.paymentMethod = method;
		part.tradeType = tradeType;
		part.amount = amount;
		part.card = card;
		return part;
	}

	void routes() {
		routes.put("/user/sendCode.json", c -> {
			String code = String.format("%06d", new java.util.Random().nextInt(1000000));
			codes.put(c.param("mobile"), code);
			System.out.println("SMS code for " + c.param("mobile") + ": " + code);
			return ok(null);
		});
		routes.put("/user/updatePassword.json", c -> changePassword(c, c.user.password, false));
		routes.put("/center/updatePayPass.json", c -> changePassword(c, c.user.payPassword, true));
		routes.put("/center/payPassReset.json", c -> {
			if (!c.param("code").equals(codes.get(c.user.mobile))) {
				return fail("短信验证码错误");
			}
			c.user.payPassword = c.param("password");
			return ok(null);
		});
		routes.put("/bank/banks.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Bank bank : banks) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("bankName", bank.bankName);
				m.put("bankCode", bank.bankCode);
				m.put("verifyMethod", bank.verifyMethod);
				items.add(m);
			}
			return items(items);
		});
		routes.put("/bank/exists.json", c -> {
			boolean bound = false;
			for (Card card : c.user.cards) {
				bound |= card.verified == 2;
			}
			return ok(bound);
		});
		routes.put("/bank/addFirst.json", c -> {
			if (c.param("accountName").isEmpty() || !c.param("idcard").matches("\\d{17}[\\dXx]")) {
				return fail("姓名或身份证号有误");
			}
			Map<String, Object> answer = bindCard(c);
			if (answer.get("success").equals(true)) {
				c.user.realName = c.param("accountName");
				c.user.idcard = c.param("idcard");
			}
			return answer;
		});
		routes.put("/bank/add.json", c -> c.user.realName == null ? fail("请先绑定第一张银行卡") : bindCard(c));
		routes.put("/bank/getBankCard.json", c -> {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			Card card = card(c.user, c.param("cardId"));
			data.put("verified", valueText(card == null ? "3" : String.valueOf(card.verified), ""));
			return ok(data);
		});
		routes.put("/bank/bankCards.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Card card : c.user.cards) {
				items.add(cardJson(card));
			}
			return items(items);
		});
		routes.put("/bank/existsCardRecord.json", c -> {
			Card card = card(c.user, c.param("cardId"));
			return card == null ? fail("银行卡不存在") : ok(card.verified == 2);
		});
		routes.put("/bank/addVerify.json", c -> {
			Card card = card(c.user, c.param("cardId"));
			if (card == null) {
				return fail("银行卡不存在");
			}
			if (!smsChecked(card.bank, c)) {
				return fail("短信验证码错误");
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("status", "HOLD");
			return ok(data);
		});
		routes.put("/bank/isRemove.json", c -> {
			Card card = card(c.user, c.param("cardId"));
			return card == null ? fail("银行卡不存在") : ok(card.recharged <= 0);
		});
		routes.put("/bank/remove.json", c -> {
			Card card = card(c.user, c.param("id"));
			if (card == null || card.recharged > 0) {
				return fail("解绑失败");
			}
			c.user.cards.remove(card);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("message", "解绑成功");
			return ok(data);
		});
		routes.put("/recharge/rachargeOrder.json", c -> {
			Card card = card(c.user, c.param("cardId"));
			if (!c.param("password").equals(c.user.payPassword)) {
				return fail("支付密码错误");
			}
			if (card == null) {
				return fail("银行卡不存在");
			}
			double amount = Double.parseDouble(c.param("amount"));
			Bill bill = bill(c.user, "INCOME", amount);
			bill.parts.add(part("BANK", "1", amount, card));
			User user = c.user;
			return tradeAnswer(trade(bill, () -> {
				user.balance += amount;
				card.recharged += amount;
				card.verified = 2;
			}), card);
		});
		routes.put("/payment/settlement.json", c -> {
			Product p = product(c.param("id"));
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("minAmount", p.minAmount);
			data.put("newBuy", !(p.role != null && p.role.equals("新手产品") && bought(c.user)));
			data.put("addedRate", !bought(c.user));
			return ok(data);
		});
		routes.put("/payment/incomeCalculation.json", c -> {
			Product p = product(c.param("id"));
			double money = Double.parseDouble(c.param("money"));
			return ok(money + money * p.rate * days(p) / 360 / 100);
		});
		routes.put("/payment/submit.json", c -> {
			Product p = product(c.param("id"));
			double money = Double.parseDouble(c.param("money"));
			if (p == null || (p != current && !p.state().equals("raising"))) {
				return fail("该产品不可购买");
			}
			if (money <= 0 || money > p.raise - p.raised) {
				return fail("购买金额不能大于剩余金额");
			}
			Order order = new Order();
			order.no = serial("D");
			order.product = p;
			order.money = money;
			orders.put(order.no, order);
			Map<String, Object> answer = ok(null);
			answer.put("model", model("no", order.no));
			return answer;
		});
		routes.put("/payment/paymentOrder.json", this::pay);
		routes.put("/joinActivity/findMyReward.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Reward r : c.user.rewards) {
				if (r.look().equals(c.param("lookType"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("rewardId", r.rewardId);
					m.put("name", r.name);
					m.put("number", r.number);
					m.put("password", r.password);
					m.put("overTime", r.overTime);
					m.put("parValue", r.parValue);
					m.put("type", valueText(r.type, REWARDS.get(r.type)));
					items.add(m);
				}
			}
			return items(items);
		});
		routes.put("/transaction/purchaseDetail.json", c -> {
			Bill bill = null;
			for (Bill b : c.user.bills) {
				if (b.no.equals(c.param("no"))) {
					bill = b;
				}
			}
			if (bill == null) {
				return fail("账单不存在");
			}
			List<Object> items = new ArrayList<Object>();
			for (Part part : bill.parts) {
				Map<String, Object> m = billJson(bill);
				m.put("paymentMethod", part.paymentMethod);
				m.put("tradeType", part.tradeType);
				m.put("amount", part.amount);
				m.put("voucherType", part.voucherType);
				m.put("cardName", part.card == null ? null : part.card.bank.bankName);
				m.put("account", part.card == null ? null : part.card.account.substring(part.card.account.length() - 4));
				items.add(m);
			}
			return items(items);
		});
		routes.put("/payment/query.json", c -> {
			Trade trade = trades.get(c.param("tradeCode"));
			if (trade == null) {
				return fail("交易不存在");
			}
			// the bank of the trade's card settles it at the query its setting names
			Card card = null;
			for (Part part : trade.bill.parts) {
				card = part.card != null ? part.card : card;
			}
			if (++trade.queries >= (card == null ? 1 : card.bank.queries)) {
				settle(trade);
			}
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("status", valueText(String.valueOf(trade.status), ""));
			data.put("trade", tradeJson(trade));
			return ok(data);
		});
		routes.put("/user/login.json", c -> {
			User u = user(c.param("mobile"));
			if (u == null) {
				return fail("该手机号尚未注册");
			}
			if (!u.password.equals(c.param("password"))) {
				return fail("登录密码错误");
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, u);
			c.setCookie = "JSESSIONID=" + session + "; Path=/";
			return ok(null);
		});
		routes.put("/user/isLogin.json", c -> {
			Map<String, Object> answer = ok(null);
			answer.put("model", model("login", c.user != null));
			return answer;
		});
		routes.put("/user/logout.json", c -> {
			sessions.values().remove(c.user);
			return ok(null);
		});
		routes.put("/main/index.json", c -> {
			Product featured = products.get(0);
			for (Product p : products) {
				if (p.top && p.state().equals("raising")) {
					featured = p;
					break;
				}
			}
			return ok(product(featured));
		});
		routes.put("/bannerManage/findBannerMessage.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < banners.size(); i++) {
				Map<String, String> banner = new LinkedHashMap<String, String>();
				banner.put("bannerUrl", url + "/banner/" + i + ".html");
				banner.put("picture", banners.get(i).get("picture"));
				items.add(banner);
			}
			return items(items);
		});
		routes.put("/product/current.json", c -> {
			Map<String, Object> answer = ok(product(current));
			answer.put("model", model("money", current.raised));
			return answer;
		});
		routes.put("/product/find.json", c -> {
			Product p = product(c.param("id"));
			long second = Math.max(0, (p.releaseAt - System.currentTimeMillis()) / 1000);
			Map<String, Object> countdown = new LinkedHashMap<String, Object>();
			countdown.put("second", second);
			countdown.put("countdown", product(p).get("countdown"));
			Map<String, Object> model = model("countdown", countdown);
			model.put("userNumbers", p.purchases.size());
			Map<String, Object> answer = ok(product(p));
			answer.put("model", model);
			return answer;
		});
		routes.put("/product/findTrial.json", c -> {
			Map<String, Object> answer = ok(product(trial));
			answer.put("model", model("userNumbers", trial.purchases.size()));
			return answer;
		});
		routes.put("/user/share.json", c -> {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			String code = "QX" + c.user.mobile.substring(c.user.mobile.length() - 6);
			data.put("code", code);
			data.put("describe", "我在用理财客户端投资理财，注册时填写我的邀请码" + code + "，新手专享高收益产品等你来拿！");
			return ok(data);
		});
		routes.put("/activity/finds.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Map<String, Object> activity : activities) {
				int banner = ((Number) activity.get("banner")).intValue();
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("title", activity.get("title"));
				m.put("picture", banners.get(banner).get("picture"));
				m.put("link", url + "/banner/" + banner + ".html");
				m.put("state", activity.get("state"));
				items.add(m);
			}
			return items(items);
		});
		routes.put("/product/description.json", c -> {
			Holding held = c.user == null ? null : holding(c.user, c.param("id"));
			Product p = held != null ? held.product : product(c.param("id"));
			if (p == null) {
				return fail("项目不存在");
			}
			boolean details = c.param("type").equals("1");
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("title", details ? "项目详情" : "资金保障");
			data.put("no", p.no);
			data.put("description", details ? p.description : p.security);
			if (details) {
				data.put("used", p.used);
				data.put("source", p.source);
				data.put("borrowing", p.borrowing);
			}
			List<Object> pictures = new ArrayList<Object>();
			for (Map<String, String> picture : p.pictures) {
				if (picture.get("type").equals(c.param("type"))) {
					pictures.add(picture);
				}
			}
			data.put("pictures", pictures);
			return ok(data);
		});
		routes.put("/product/purchaseRecords.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Purchase purchase : product(c.param("id")).purchases) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("mobile", purchase.mobile.substring(0, 3) + "****" + purchase.mobile.substring(7));
				item.put("time", purchase.time);
				items.add(0, item);
			}
			return items(items);
		});
		routes.put("/center/payPassIsNull.json", c -> {
			Map<String, Object> answer = ok(null);
			answer.put("model", model("payPassNull", c.user.payPassword == null));
			return answer;
		});
		routes.put("/center/payPassInit.json", c -> {
			String password = c.param("password");
			if (c.user.payPassword != null || !password.matches("\\d{6}")
					|| !password.equals(c.param("newPassword"))) {
				return fail("支付密码设置失败");
			}
			c.user.payPassword = password;
			Map<String, Object> answer = ok(null);
			answer.put("message", "SUCCESS");
			return answer;
		});
		routes.put("/product/newTop.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Product p : products) {
				if (p.top) {
					items.add(product(p));
				}
			}
			return items(items);
		});
		routes.put("/product/finds.json", c -> {
			List<Object> found = new ArrayList<Object>();
			for (Product p : products) {
				if (!p.top && p.state().equals(c.param("state"))) {
					found.add(product(p));
				}
			}
			return items(page(found, c));
		});
		routes.put("/messageIn/add.json", c -> {
			if (c.param("message").isEmpty()) {
				return fail("反馈内容不能为空");
			}
			c.user.messages.add(c.param("message"));
			Map<String, Object> answer = ok(null);
			answer.put("message", "反馈成功");
			return answer;
		});
		routes.put("/assets/allIncome.json", c -> {
			double[] periodical = income(c.user, false), current = income(c.user, true);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("balance", c.user.balance);
			data.put("perPrincipal", periodical[0]);
			data.put("curPrincipal", current[0]);
			data.put("yesterdayRevenue", periodical[1] + current[1]);
			data.put("totalRevenue", periodical[2] + current[2]);
			return ok(data);
		});
		routes.put("/assets/currentIncome.json", c -> {
			double[] income = income(c.user, true);
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("principal", income[0]);
			data.put("yesterdayRevenue", income[1]);
			data.put("totalRevenue", income[2]);
			Map<String, Object> answer = ok(data);
			answer.put("model", model("lastProduct", product(current)));
			return answer;
		});
		routes.put("/assets/turnOut.json", c -> {
			double money = Double.parseDouble(c.param("money"));
			if (!c.param("payPass").equals(c.user.payPassword)) {
				return fail("支付密码错误");
			}
			if (money <= 0 || money > income(c.user, true)[0]) {
				return fail("转出金额不能大于活期本金");
			}
			double left = money;
			for (Holding h : new ArrayList<Holding>(c.user.holdings)) {
				if (h.product == current && left > 0) {
					double taken = Math.min(left, h.money);
					h.money -= taken;
					left -= taken;
					if (h.money <= 0) {
						c.user.holdings.remove(h);
					}
				}
			}
			c.user.balance += money;
			Bill bill = bill(c.user, "REDEEM", money);
			bill.name = current.name;
			bill.productId = "-3";
			bill.productType = "current";
			bill.state = "success";
			bill.parts.add(part("BALANCE", "4", money, null));
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("state", valueText("success", "成功"));
			data.put("no", bill.no);
			return ok(data);
		});
		routes.put("/assets/periodicalAsset.json", c -> ok(income(c.user, false)[0]));
		routes.put("/assets/products.json", c -> {
			List<Object> found = new ArrayList<Object>();
			for (Holding h : c.user.holdings) {
				if (h.product != current && h.product.state().equals(c.param("state"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("id", h.id);
					m.put("name", h.product.name);
					m.put("rate", h.rate);
					m.put("money", h.money);
					m.put("interest", h.money * h.rate * days(h.product) / 360 / 100);
					m.put("endTime", end(h, days(h.product)));
					m.put("state", valueText(h.product.state(), h.product.state().equals("success") ? "募集成功" : "募集中"));
					found.add(m);
				}
			}
			return items(page(found, c));
		});
		routes.put("/assets/periodical.json", c -> {
			Holding h = holding(c.user, c.param("id"));
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("name", h.product.name);
			data.put("rate", h.rate);
			data.put("money", h.money);
			data.put("interest", h.money * h.rate * days(h.product) / 360 / 100);
			data.put("interested", h.money * h.rate / 100 / 360 * Math.min(daysHeld(h.start), days(h.product)));
			data.put("days", days(h.product));
			return ok(data);
		});
		routes.put("/assets/receivablePlan.json", c -> {
			Holding h = holding(c.user, c.param("id"));
			// monthly terms pay the interest each month; others pay all at the end
			int payments = h.product.unit.equals("month") ? h.product.intervals : 1;
			int step = days(h.product) / payments;
			List<Object> items = new ArrayList<Object>();
			for (int i = 1; i <= payments; i++) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("payDate", end(h, step * i).substring(0, 10));
				m.put("principal", i == payments ? h.money : 0);
				m.put("repayment", h.money * h.rate * step / 360 / 100 + (i == payments ? h.money : 0));
				items.add(m);
			}
			return items(items);
		});
		routes.put("/bank/withdrawalsCard.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Card card : c.user.cards) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("id", card.id);
				m.put("outputPrincipal", card.recharged);
				m.put("singleOut", card.bank.maxMoney);
				m.put("dayOut", card.bank.dayOut);
				m.put("maxMoney", Math.min(c.user.balance, card.bank.maxMoney));
				// while the card holds recharged money it is withdrawn to that card, else at the bank's limits
				m.put("flag", card.recharged > 0 ? "card" : "bank");
				items.add(m);
			}
			return items(items);
		});
		routes.put("/draw/drawOrder.json", c -> {
			Card card = card(c.user, c.param("cardId"));
			double amount = Double.parseDouble(c.param("amount"));
			if (!c.param("password").equals(c.user.payPassword)) {
				return fail("支付密码错误");
			}
			if (card == null || amount <= 0 || amount > c.user.balance || amount > card.bank.maxMoney) {
				return fail("提现金额超出可提现额度");
			}
			c.user.balance -= amount;
			card.recharged = Math.max(0, card.recharged - amount);
			Bill bill = bill(c.user, "DRAW", amount);
			bill.state = "success";
			bill.parts.add(part("BANK", "1", amount, card));
			Trade trade = trade(bill, () -> { });
			trade.status = 2;
			return tradeAnswer(trade, null);
		});
		routes.put("/transaction/purchase.json", c -> {
			List<Object> items = new ArrayList<Object>();
			for (Bill bill : c.user.bills) {
				items.add(billJson(bill));
			}
			return items(page(items, c));
		});
	}

	/** principal, yesterday's and total revenue of the current or the periodical holdings */
	double[] income(User user, boolean ofCurrent) {
		double[] sums = new double[3];
		for (Holding h : user.holdings) {
			if ((h.product == current) == ofCurrent) {
				long held = daysHeld(h.start);
				sums[0] += h.money;
				sums[1] += held > 0 ? h.money * h.rate / 100 / 360 : 0;
				sums[2] += h.money * h.rate / 100 / 360 * held;
			}
		}
		return sums;
	}

	Holding holding(User user, String id) {
		for (Holding h : user.holdings) {
			if (h.id.equals(id)) {
				return h;
			}
		}
		return null;
	}

	static String end(Holding h, int days) {
		try {
			long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(h.start).getTime();
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start + days * 86400000L));
		} catch (java.text.ParseException e) {
			return h.start;
		}
	}

	static List<Object> page(List<Object> all, Call c) {
		int size = Integer.parseInt(c.param("pageSize"));
		int from = Math.min(all.size(), (Integer.parseInt(c.param("pageNo")) - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	Map<String, Object> changePassword(Call c, String old, boolean pay) {
		if (!c.param("code").equals(codes.get(c.user.mobile))) {
			return fail("短信验证码错误");
		}
		if (!c.param("oldPassword").equals(old)) {
			return fail("原密码错误");
		}
		if (pay) {
			c.user.payPassword = c.param("newPassword");
		} else {
			c.user.password = c.param("newPassword");
		}
		return ok(null);
	}

	Map<String, Object> product(Product p) {
		String state = p == current ? "raising" : p.state();
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", p.id);
		m.put("no", p.no);
		m.put("name", p.name);
		m.put("rate", p.rate);
		m.put("minAmount", p.minAmount);
		m.put("raise", p.raise);
		m.put("raised", p.raised);
		m.put("intervals", p == current ? null : String.valueOf(p.intervals));
		m.put("countdown", new SimpleDateFormat("MM月dd日HH:mm").format(new Date(p.releaseAt)));
		m.put("state", valueText(state, TEXTS.get(state)));
		m.put("unit", valueText(p.unit, TEXTS.get(p.unit)));
		m.put("role", valueText(p.role, p.role));
		m.put("type", p == current ? valueText("current", "活期") : p == trial ? valueText("trial", "体验") : valueText("periodical", "定期"));
		m.put("description", p.description);
		m.put("security", p.security);
		return m;
	}

	static Map<String, Object> model(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	static Map<String, String> valueText(String value, String text) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("value", value);
		m.put("text", text);
		return m;
	}

	static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("success", true);
		m.put("message", "操作成功");
		m.put("data", data);
		return m;
	}

	static Map<String, Object> fail(String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("success", false);
		m.put("message", message);
		return m;
	}

	static Map<String, Object> items(List<?> items) {
		Map<String, Object> m = ok(null);
		m.put("items", items);
		return m;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().trim();
		byte[] body;
		String type = "application/json;charset=UTF-8";
		int status = 200;
		if (path.equals("/android/appconfig.json")) {
			body = gson.toJson(appConfig).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/picture/") || path.startsWith("/android/")) {
			InputStream in = StandInServer.class.getResourceAsStream(path.substring(1));
			body = in == null ? new byte[0] : readAll(in);
			status = in == null ? 404 : 200;
			type = path.startsWith("/picture/") ? "image/png" : "application/octet-stream";
		} else if (path.equals("/gateway/pay.html")) {
			// the bank's payment page: paying there settles the trade, then it returns to the app
			String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String data = URLDecoder.decode(form.replaceFirst("^req_data=", ""), "UTF-8");
			Trade trade = trades.get(gson.fromJson(data, JsonObject.class).get("tradeCode").getAsString());
			settle(trade);
			String back = url + "/index.html#/bindResult?sign=" + (trade.status == 2 ? "SUCCESS" : "FAIL");
			body = ("<html><body>支付完成<script>location.href='" + back + "';</script></body></html>")
					.getBytes(StandardCharsets.UTF_8);
			type = "text/html;charset=UTF-8";
		} else if (path.startsWith("/banner/")) {
			int i = Integer.parseInt(path.replaceAll("\\D", ""));
			body = ("<html><body><h1>" + banners.get(i).get("title") + "</h1></body></html>")
					.getBytes(StandardCharsets.UTF_8);
			type = "text/html;charset=UTF-8";
		} else {
			Call call = new Call();
			String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : (form + "&" + (query == null ? "" : query)).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					call.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookie != null && cookie.contains("JSESSIONID=")) {
				call.user = sessions.get(cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1"));
			}
			Route route = routes.get(path);
			Object answer;
			if (route == null) {
				status = 404;
				answer = fail("no such address: " + path);
			} else if (call.user == null && !path.matches("/user/(login|isLogin|logout|sendCode)\\.json")
					&& !path.startsWith("/main/") && !path.startsWith("/product/") && !path.startsWith("/banner")) {
				answer = fail("尚未登录,请先登录！");
			} else {
				answer = route.answer(call);
			}
			if (answer instanceof Integer) {
				status = (Integer) answer;
			}
			if (call.setCookie != null) {
				exchange.getResponseHeaders().add("Set-Cookie", call.setCookie);
			}
			body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
