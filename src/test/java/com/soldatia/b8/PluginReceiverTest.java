/*
 * Drives each plugin request through HostExample. setUp builds a fresh device with fixed
 * credentials, and each test broadcasts a request code with extras. It then checks the intents
 * handed to QQ or WeChat, the toasts, the plugin's broadcasts and what the WeChatServers double
 * recorded. qqAnswers and weChatAnswers simulate the other app's reply and pump the looper again.
 * The codes exercised are: 1 WeChat image, 2 WeChat web page, 3 QQ image, 4 QQ or Qzone web page,
 * 5 WeChat pay, 6 WeChat login and 7 clearing the saved login.
 */
package com.soldatia.b8;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.soldatia.b8.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.server.WeChatServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static com.soldatia.b8.HostExample.app;
import static com.soldatia.b8.HostExample.run;
import static com.soldatia.b8.HostExample.top;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 每个请求都从宿主的广播com.yuwan.wx.pay.jf开始 */
@RunWith(RobolectricTestRunner.class)
public class PluginReceiverTest {
	private static final String HOST = "com.example.game";
	private static final String QQ = "com.tencent.mobileqq";
	private static final String WX = "com.tencent.mm";
	/**
	 * The path is resolved against the working directory, so the tests must run where
	 * res/drawable/ic_launcher.png exists.
	 */
	private static final String IMG = new File("res/drawable/ic_launcher.png").getAbsolutePath();
	private WeChatServers servers;

	@Before
	public void setUp() throws Exception {
		// These credentials must match what the tests send (app_id wx01, secret "secret", mch_id
		// 1900000109, key "key"); tests that send other values expect a failure.
		servers = HostExample.device(HOST, "wx01", "secret", "1900000109", "key");
	}

	@After
	public void tearDown() {
		servers.stop();
	}

	/**
	 * Every request names the host package and app id; each test adds the extras its request code
	 * needs.
	 */
	private static Intent request(int request) {
		return new Intent().putExtra("request", request).putExtra("host", HOST).putExtra("app_id", "wx01");
	}

	private static Intent webPage(boolean isQzone) {
		return request(4).putExtra("isQzone", isQzone).putExtra("title", "标题").putExtra("targetUrl", "http://a.cn")
				.putExtra("summary", "摘要").putExtra("imageUrl", IMG);
	}

	/** 交给pkg的下一个Intent */
	private static Intent next(String pkg) {
		// Matches on the component's package or, when there is no component, on the target
		// package. The match is removed so a second call returns the next one, and null means
		// nothing was sent to pkg. Removing inside the loop is fine only because the method
		// returns at once.
		for (Intent i : HostExample.out) {
			if (pkg.equals(i.getComponent() != null ? i.getComponent().getPackageName() : i.getPackage())) {
				HostExample.out.remove(i);
				return i;
			}
		}
		return null;
	}

	private static String broadcast(String action, String extra) {
		// Returns the extra from the first broadcast with that action, or null if none was sent
		// since the device was built.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return i.getStringExtra(extra);
			}
		}
		return null;
	}

	private static boolean toasted(int id) {
		return ShadowToast.showedToast(app.getString(id));
	}

	/** QQ把结果交回发起分享的OpenShareActivity（已结束的Activity收不到），再让主线程跑完 */
	private static void qqAnswers(Intent qq, int resultCode) throws Exception {
		// A finished activity gets no result, as on a real device; run is still called so pending
		// work completes.
		if (!top.isFinishing()) {
			shadowOf(top).receiveResult(qq, resultCode, null);
		}
		run();
	}

	/** 微信回到WXEntryActivity */
	private static void weChatAnswers(int errCode, String code) throws Exception {
		// Mimics WeChat opening WXEntryActivity with errCode and, for a login, code; the stub's
		// handleIntent turns these extras into the response.
		app.startActivity(new Intent(app, WXEntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("errCode", errCode).putExtra("code", code));
		run();
	}

	@Test
	public void qqImageShareCompleteReturnsToHost() throws Exception {
		HostExample.request(request(3).putExtra("imageUrl", IMG));
		Intent qq = next(QQ);
		assertEquals(5, qq.getIntExtra("req_type", 0));
		assertEquals(IMG, qq.getStringExtra("imageLocalUrl"));
		// No share broadcast may be sent before QQ answers.
		assertNull(broadcast("com.cxx.ywyx.share", "type"));
		qqAnswers(qq, Activity.RESULT_OK);
		// After RESULT_OK the plugin toasts success, returns to the host, broadcasts share type QQ
		// and finishes the share activity.
		assertTrue(toasted(R.string.errcode_success));
		assertNotNull(next(HOST));
		assertEquals("QQ", broadcast("com.cxx.ywyx.share", "type"));
		assertTrue(top.isFinishing());
		// 下一次分享用新的OpenShareActivity和新的app_id
		HostExample.request(request(3).putExtra("imageUrl", IMG).putExtra("app_id", "1105"));
		assertEquals("1105", next(QQ).getStringExtra("appid"));
	}

	@Test
	public void qqAndQzoneWebPageShare() throws Exception {
		HostExample.request(webPage(false));
		Intent qq = next(QQ);
		// The test expects req_type 1 for a web page, where the image share expected 5.
		assertEquals(1, qq.getIntExtra("req_type", 0));
		assertEquals("标题", qq.getStringExtra("title"));
		assertEquals("http://a.cn", qq.getStringExtra("targetUrl"));
		assertEquals("摘要", qq.getStringExtra("summary"));
		assertEquals(IMG, qq.getStringExtra("imageUrl"));
		// RESULT_CANCELED reaches the listener as onCancel, which gives the cancel toast.
		qqAnswers(qq, Activity.RESULT_CANCELED);
		assertTrue(toasted(R.string.errcode_cancel));

		HostExample.request(webPage(true));
		Intent qzone = next(QQ);
		// For Qzone the image is sent as a one-element list instead of a single string.
		assertEquals(Arrays.asList(IMG), qzone.getStringArrayListExtra("imageUrl"));
		// -6 is neither OK nor CANCELED, so the stub Tencent calls onError. The plugin shows the
		// unknown-error toast and sends no share broadcast.
		qqAnswers(qzone, -6);
		assertTrue(toasted(R.string.errcode_unknown));
		assertNull(broadcast("com.cxx.ywyx.share", "type"));

		HostExample.request(webPage(true).putExtra("app_id", "1105"));
		qzone = next(QQ);
		assertEquals("1105", qzone.getStringExtra("appid"));
		qqAnswers(qzone, Activity.RESULT_OK);
		// Only a completed Qzone share broadcasts type QZone.
		assertEquals("QZone", broadcast("com.cxx.ywyx.share", "type"));
	}

	@Test
	public void qqShareErrorPaths() throws Exception {
		// 每条错误路径都结束OpenShareActivity，宿主不被透明界面挡住
		HostExample.request(webPage(false).putExtra("imageUrl", (String) null));
		assertTrue(toasted(R.string.send_img_file_not_exist));
		assertTrue(top.isFinishing());
		HostExample.request(webPage(false).putExtra("title", ""));
		assertTrue(ShadowToast.showedToast("缺少关键参数 "));
		assertTrue(top.isFinishing());
		// For an empty Qzone targetUrl, the test checks only that the activity finishes; no toast
		// text is asserted.
		HostExample.request(webPage(true).putExtra("targetUrl", ""));
		assertTrue(top.isFinishing());
		// With QQ removed, the install check fails and nothing is handed to QQ.
		shadowOf(app.getPackageManager()).removePackage(QQ);
		HostExample.request(request(3).putExtra("imageUrl", IMG));
		assertTrue(ShadowToast.showedToast("要先安装QQ才能使用哦~"));
		assertTrue(top.isFinishing());
		assertNull(next(QQ));
	}

	@Test
	public void wxImageShareToTimeline() throws Exception {
		HostExample.request(request(1).putExtra("img_path", IMG).putExtra("isTimeline", true));
		Intent wx = next(WX);
		// WeChat receives the request fields flattened by the stub: imagePath from the image
		// object, thumbData from the message and scene 1 for the timeline.
		assertEquals(IMG, wx.getStringExtra("imagePath"));
		assertTrue(wx.getByteArrayExtra("thumbData").length > 0);
		assertEquals(1, wx.getIntExtra("scene", -1));
	}

	@Test
	public void wxImageShareFetchesUrl() throws Exception {
		byte[] png = Files.readAllBytes(new File(IMG).toPath());
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/a.png", ex -> {
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		images.start();
		HostExample.request(request(1).putExtra("img_path", "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png"));
		// Stopping right after the request works because run has already waited for the download.
		images.stop(0);
		Intent wx = next(WX);
		// A URL image reaches WeChat as exactly the served bytes; without isTimeline the scene is
		// a chat (0).
		assertArrayEquals(png, wx.getByteArrayExtra("imageData"));
		assertEquals(0, wx.getIntExtra("scene", -1));
	}

	@Test
	public void wxImageShareMissingFile() throws Exception {
		// A non-URL path to a missing file gives a toast, and nothing reaches WeChat.
		HostExample.request(request(1).putExtra("img_path", "/no/such.png"));
		assertTrue(toasted(R.string.send_img_file_not_exist));
		assertNull(next(WX));
	}

	@Test
	public void wxWebPageShareToSession() throws Exception {
		HostExample.request(request(2).putExtra("img_path", IMG).putExtra("webpageUrl", "http://a.cn")
				.putExtra("title", "标题").putExtra("description", "描述"));
		Intent wx = next(WX);
		assertEquals("http://a.cn", wx.getStringExtra("webpageUrl"));
		assertEquals("标题", wx.getStringExtra("title"));
		assertEquals("描述", wx.getStringExtra("description"));
		assertEquals(0, wx.getIntExtra("scene", -1));
		assertTrue(wx.getByteArrayExtra("thumbData").length > 0);
	}

	private static Intent pay(String apiKey) {
		return request(5).putExtra("mch_id", "1900000109").putExtra("api_key", apiKey).putExtra("notify_url", "http://a.cn/n")
				.putExtra("body", "金币").putExtra("attach", "a1").putExtra("out_trade_no", "T1").putExtra("total_fee", "100");
	}

	@Test
	public void wxPayOrdersAndSendsSignedPayReq() throws Exception {
		HostExample.request(pay("key"));
		assertTrue(toasted(R.string.getting_prepayid));
		// The order is copied so that removing sign below leaves the recorded order unchanged.
		Map<String, String> order = new TreeMap<>(servers.orders.get(0));
		assertEquals("wx01 1900000109 金币 a1 T1 100 http://a.cn/n APP", String.join(" ", order.get("appid"), order.get("mch_id"),
				order.get("body"), order.get("attach"), order.get("out_trade_no"), order.get("total_fee"), order.get("notify_url"), order.get("trade_type")));
		// The order's signature is checked by recomputing it over the remaining fields with the
		// same key.
		assertEquals(order.remove("sign"), WeChatServers.sign(order, "key"));

		Intent wx = next(WX);
		assertEquals(servers.prepayIds.get(0), wx.getStringExtra("prepayId"));
		assertEquals("Sign=WXPay", wx.getStringExtra("packageValue"));
		// Rebuilds the six signed fields from the extras under the lowercase names the pay
		// signature uses, so the client-side sign can be recomputed.
		Map<String, String> req = new TreeMap<>();
		req.put("appid", wx.getStringExtra("appId"));
		req.put("partnerid", wx.getStringExtra("partnerId"));
		req.put("prepayid", wx.getStringExtra("prepayId"));
		req.put("package", wx.getStringExtra("packageValue"));
		req.put("noncestr", wx.getStringExtra("nonceStr"));
		req.put("timestamp", wx.getStringExtra("timeStamp"));
		assertEquals("1900000109", req.get("partnerid"));
		assertEquals(WeChatServers.sign(req, "key"), wx.getStringExtra("sign"));
	}

	@Test
	public void wxPayWithWrongKeyFails() throws Exception {
		HostExample.request(pay("wrong"));
		// With a wrong key the server still records the order but issues no prepay id. Its error
		// text reaches the user as a toast, and nothing is sent to WeChat.
		assertEquals(1, servers.orders.size());
		assertTrue(servers.prepayIds.isEmpty());
		assertTrue(ShadowToast.showedToast("sign error"));
		assertNull(next(WX));
	}

	@Test
	public void wxLoginThenLogout() throws Exception {
		HostExample.request(request(6).putExtra("app_secret", "secret"));
		Intent wx = next(WX);
		// The login request reaches WeChat with scope snsapi_userinfo and state "none".
		assertEquals("snsapi_userinfo", wx.getStringExtra("scope"));
		assertEquals("none", wx.getStringExtra("state"));
		// errCode 0 with a code sends WXEntryActivity into the code exchange against the login
		// double.
		weChatAnswers(0, "C0DE");
		assertEquals("C0DE secret wx01", String.join(" ", servers.logins.get(0).get("code"),
				servers.logins.get(0).get("secret"), servers.logins.get(0).get("appid")));
		// A successful login stores the tokens in yw_wxUserInfo and broadcasts openid and
		// access_token joined by ">o<".
		SharedPreferences prefs = app.getSharedPreferences("yw_wxUserInfo", 0);
		assertNotNull(prefs.getString("refresh_token", null));
		assertEquals(prefs.getString("openid", null) + ">o<" + prefs.getString("access_token", null),
				broadcast("com.cxx.ywyx.wxlogin", "loginParam"));
		assertTrue(toasted(R.string.errcode_success));
		// Request 7 clears all saved login data.
		HostExample.request(request(7));
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void wxLoginCancelledOrRefused() throws Exception {
		HostExample.request(request(6).putExtra("app_secret", "secret"));
		// -2 is a user cancel, so no exchange reaches the server.
		weChatAnswers(-2, null);
		assertTrue(toasted(R.string.errcode_cancel));
		assertTrue(servers.logins.isEmpty());

		// With a wrong secret the exchange reaches the server, but nothing is stored and no login
		// broadcast is sent.
		HostExample.request(request(6).putExtra("app_secret", "wrong"));
		weChatAnswers(0, "C0DE");
		assertEquals(1, servers.logins.size());
		assertTrue(app.getSharedPreferences("yw_wxUserInfo", 0).getAll().isEmpty());
		assertNull(broadcast("com.cxx.ywyx.wxlogin", "loginParam"));
	}
}
