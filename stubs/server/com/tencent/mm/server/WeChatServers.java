/*
 * Serves fake WeChat login and unified-order endpoints on a free local port, adding every request
 * to the public lists before checking it, so tests can inspect failed calls too.
 */
package com.tencent.mm.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 替身：微信的服务器，只供测试和示例。在127.0.0.1的空闲端口上回答
 * 登录（/sns/oauth2/access_token）与微信支付统一下单（/pay/unifiedorder）；订单只下不付。
 */
public class WeChatServers {
	private static final String[] ORDER_FIELDS = {"appid", "mch_id", "nonce_str", "body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type", "sign"};

	public final String url;
	public final List<Map<String, String>> logins = new ArrayList<>();
	public final List<Map<String, String>> orders = new ArrayList<>();
	public final List<String> prepayIds = new ArrayList<>();
	private final HttpServer server;
	private final String appId;
	private final String secret;
	private final String mchId;
	private final String key;

	public WeChatServers(String appId, String secret, String mchId, String key) throws IOException {
		this.appId = appId;
		this.secret = secret;
		this.mchId = mchId;
		this.key = key;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sns/oauth2/access_token", ex -> answer(ex, login(query(ex.getRequestURI().getRawQuery()))));
		server.createContext("/pay/unifiedorder", ex -> answer(ex, order(xml(new String(ex.getRequestBody().readAllBytes(), UTF_8)))));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized String login(Map<String, String> q) {
		logins.add(q);
		String code = q.get("code");
		if (!appId.equals(q.get("appid"))) {
			return "{\"errcode\":40013,\"errmsg\":\"invalid appid\"}";
		} else if (!secret.equals(q.get("secret"))) {
			return "{\"errcode\":40125,\"errmsg\":\"invalid appsecret\"}";
		} else if (code == null || code.isEmpty() || !"authorization_code".equals(q.get("grant_type"))) {
			return "{\"errcode\":41008,\"errmsg\":\"missing code\"}";
		}
		// The openid comes from appid and code, so one code always yields one user.
		return "{\"access_token\":\"" + token() + "\",\"expires_in\":7200,\"refresh_token\":\"" + token()
				+ "\",\"openid\":\"o" + md5(appId + "/" + code).substring(0, 27) + "\",\"scope\":\"snsapi_userinfo\"}";
	}

	private synchronized String order(Map<String, String> o) {
		orders.add(o);
		for (String f : ORDER_FIELDS) {
			if (o.get(f) == null || o.get(f).isEmpty()) {
				return fail("missing " + f);
			}
		}
		Map<String, String> signed = new TreeMap<>(o);
		signed.remove("sign");
		if (!mchId.equals(o.get("mch_id"))) {
			return fail("mch_id mismatch");
		} else if (!sign(signed, key).equals(o.get("sign"))) {
			return fail("sign error");
		}
		String prepayId = "wx" + token();
		prepayIds.add(prepayId);
		// trade_type is always APP here, whatever the request asked for.
		return "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><appid>" + o.get("appid") + "</appid><mch_id>" + mchId
				+ "</mch_id><nonce_str>" + token() + "</nonce_str><result_code>SUCCESS</result_code><prepay_id>" + prepayId
				+ "</prepay_id><trade_type>APP</trade_type></xml>";
	}

	private static String fail(String msg) {
		return "<xml><return_code>FAIL</return_code><return_msg>" + msg + "</return_msg></xml>";
	}

	/** 微信支付的MD5签名：非空参数按名排序k=v以&相连，再加&key=密钥 */
	public static String sign(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		new TreeMap<>(params).forEach((k, v) -> sb.append(v == null || v.isEmpty() ? "" : k + "=" + v + "&"));
		return md5(sb + "key=" + key);
	}

	private static String md5(String s) {
		try {
			return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new TreeMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		return q;
	}

	private static Map<String, String> xml(String body) {
		Map<String, String> m = new TreeMap<>();
		Matcher e = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(body);
		while (e.find()) {
			m.put(e.group(1), e.group(2) != null ? e.group(2) : e.group(3));
		}
		return m;
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
