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
		public String mobile, password, payPassword;
		public double balance;
		public final List<String> messages = new ArrayList<String>();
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
		List<User> users;
		Product current;
		List<Product> products;
		List<Map<String, String>> banners;
	}

	static final Map<String, String> TEXTS = new HashMap<String, String>();
	static {
		String[] pairs = { "raising", "募集中", "released", "待发售", "success", "已售罄",
				"day", "天", "week", "周", "month", "月", "year", "年" };
		for (int i = 0; i < pairs.length; i += 2) {
			TEXTS.put(pairs[i], pairs[i + 1]);
		}
	}

	final Gson gson = new GsonBuilder().serializeNulls().create();
	final HttpServer http;
	public final String url;
	public final List<User> users;
	public final Product current;
	public final List<Product> products;
	final List<Map<String, String>> banners;
	/** The update config that the More tab downloads from http://config.example/android/. */
	public final JsonObject appConfig;
	final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
	final Map<String, Route> routes = new HashMap<String, Route>();

	StandInServer() throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream("seed.json");
		Seed seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
		users = seed.users;
		current = seed.current;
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
		return current.id.equals(id) ? current : null;
	}

	void routes() {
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
		routes.put("/product/description.json", c -> {
			Product p = product(c.param("id"));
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
			int size = Integer.parseInt(c.param("pageSize"));
			int from = Math.min(found.size(), (Integer.parseInt(c.param("pageNo")) - 1) * size);
			return items(found.subList(from, Math.min(found.size(), from + size)));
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
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			data.put("balance", c.user.balance);
			data.put("perPrincipal", 0);
			data.put("curPrincipal", 0);
			data.put("yesterdayRevenue", 0);
			data.put("totalRevenue", 0);
			return ok(data);
		});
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
		m.put("type", p == current ? valueText("current", "活期") : valueText("periodical", "定期"));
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
			} else if (call.user == null && !path.startsWith("/user/") && !path.startsWith("/main/")
					&& !path.startsWith("/product/") && !path.startsWith("/banner")) {
				answer = fail("尚未登录,请先登录！");
			} else {
				answer = route.answer(call);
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
