/*
 * Runs the plugin end to end from the host's side on a Robolectric device. device installs the
 * host, QQ and WeChat, starts a WeChatServers double, points the plugin's base URLs at it and
 * launches WxPayActivity. request broadcasts the host's action, and run pumps the main looper so
 * that HTTP replies arrive. run also starts the plugin's own activities and records intents meant
 * for other apps in out. The static fields are shared with PluginReceiverTest, so device must be
 * called before request or run.
 */
package com.soldatia.b8;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.soldatia.b8.wxapi.pay.WXPayWrapper;
import com.tencent.mm.server.WeChatServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * 宿主一方的示例：在Robolectric设备上装好宿主、QQ和微信，启动微信服务器的替身，
 * 宿主启动WxPayActivity再发出com.yuwan.wx.pay.jf（每个-Dx.名=值是一个extra），然后打印插件的产出。
 * mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false -Dx.request=3 -Dx.host=... -Dx.imageUrl=...
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	static final String ACTION = "com.yuwan.wx.pay.jf";
	/** 交给其他应用（宿主、QQ、微信）的Intent */
	static final List<Intent> out = new ArrayList<>();
	static Application app;
	/** 最近启动的插件Activity */
	static Activity top;

	/** 设备：宿主（带启动Activity）、QQ、微信已安装，插件的服务器地址指向替身，宿主先启动WxPayActivity */
	static WeChatServers device(String host, String appId, String secret, String mchId, String apiKey) throws Exception {
		// out is static and must be cleared, or it would keep intents left over from an earlier
		// test.
		app = RuntimeEnvironment.getApplication();
		out.clear();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Installing QQ and WeChat makes package lookups for them succeed; a test can remove one
		// to take the not-installed path.
		for (String name : new String[] {host, "com.tencent.mobileqq", "com.tencent.mm"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			pm.installPackage(info);
		}
		// Gives the host a MAIN/LAUNCHER activity that a lookup of the host's launch activity can
		// find.
		ComponentName launcher = new ComponentName(host, host + ".MainActivity");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		WeChatServers servers = new WeChatServers(appId, secret, mchId, apiKey);
		// The base URLs must be redirected before any request, so that every HTTP call goes to the
		// local doubles.
		WxPayActivity.wx_base_url = servers.url + "/sns";
		WXPayWrapper.unified_order_url = servers.url + "/pay/unifiedorder";
		Robolectric.buildActivity(WxPayActivity.class).setup();
		return servers;
	}

	static void request(Intent extras) throws Exception {
		// The request code and all of its parameters travel as extras of a single broadcast
		// carrying ACTION.
		app.sendBroadcast(extras.setAction(ACTION));
		run();
	}

	/** 让主线程和HTTP应答跑完；像系统一样启动插件自己的Activity，其余Intent记入out */
	static void run() throws Exception {
		// 25 rounds of 100 ms looper time plus a 20 ms real sleep give background HTTP threads
		// about 500 ms of wall time to reply. A slower reply would be missed.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
				ComponentName c = intent.getComponent();
				// Only intents for this app's own components are built as activities, so top ends
				// up as the last one started. Intents for the host, QQ or WeChat are only
				// recorded.
				if (c != null && c.getPackageName().equals(app.getPackageName())) {
					top = Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent).setup().get();
				} else {
					out.add(intent);
				}
			}
			Thread.sleep(20);
		}
	}

	@Test
	public void host() throws Exception {
		Intent intent = new Intent();
		// Each -Dx.name=value property becomes an extra named name, e.g. -Dx.request=3 gives the
		// int extra request=3. isTimeline and isQzone become booleans, and a non-numeric request
		// throws NumberFormatException.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (!name.startsWith("x.")) {
				continue;
			}
			String key = name.substring(2);
			String value = System.getProperty(name);
			if (key.equals("request")) {
				intent.putExtra(key, Integer.parseInt(value));
			} else if (key.equals("isTimeline") || key.equals("isQzone")) {
				intent.putExtra(key, Boolean.parseBoolean(value));
			} else {
				intent.putExtra(key, value);
			}
		}
		WeChatServers servers = device(intent.getStringExtra("host"), intent.getStringExtra("app_id"),
				intent.getStringExtra("app_secret"), intent.getStringExtra("mch_id"), intent.getStringExtra("api_key"));
		request(intent);
		for (Intent started : out) {
			ComponentName c = started.getComponent();
			System.out.println("started " + (c != null ? c.getClassName() : started.getPackage()) + " " + extras(started));
		}
		for (Toast toast : shadowOf(app).getShownToasts()) {
			// The toast text is read from a private field of the toast's shadow.
			System.out.println("toast " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			// The host's own request broadcast is skipped, so only the plugin's broadcasts are
			// printed.
			if (!ACTION.equals(broadcast.getAction())) {
				System.out.println("broadcast " + broadcast.getAction() + " " + extras(broadcast));
			}
		}
		servers.stop();
	}

	private static String extras(Intent intent) {
		Bundle b = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		StringBuilder s = new StringBuilder();
		// Keys are sorted so the output is stable; a byte array prints only its length, as "n
		// bytes".
		for (String key : new TreeSet<>(b.keySet())) {
			Object v = b.get(key);
			s.append(key).append('=').append(v instanceof byte[] ? ((byte[]) v).length + " bytes" : v).append(' ');
		}
		return s.toString();
	}
}
