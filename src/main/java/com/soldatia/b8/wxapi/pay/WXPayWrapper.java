/*
 * Places a WeChat Pay order and then starts payment in WeChat. doPay signs the order parameters
 * with the merchant API key, posts them as XML, and passes the prepay_id to sendPayReq when both
 * return_code and result_code are SUCCESS. sendPayReq signs a second set of parameters and sends a
 * PayReq through the SDK. Every failure ends in a toast only. unified_order_url is a public static
 * field, so it can be redirected, as the tests do.
 */
package com.soldatia.b8.wxapi.pay;

import android.content.Context;
import android.util.Xml;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.soldatia.b8.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class WXPayWrapper {
	//统一下单接口
	public static String unified_order_url = "https://api.mch.weixin.qq.com/pay/unifiedorder";

	private Context mContext;
	private String m_app_id;
	private String m_mchid;
	private String m_api_key;
	private String m_notify_url;

	/**
	 * Each call builds a new wrapper, and nothing is shared between instances.
	 */
	public static WXPayWrapper getInstance(Context context, String appId, String mchId, String apiKey, String notifyUrl) {
		return new WXPayWrapper(context, appId, mchId, apiKey, notifyUrl);
	}

	private WXPayWrapper(Context context, String appId, String mchId, String apiKey, String notifyUrl) {
		mContext = context;
		m_app_id = appId;
		m_mchid = mchId;
		m_api_key = apiKey;
		m_notify_url = notifyUrl;
	}

	/**
	 * 统一下单取得prepay_id，再调起微信支付
	 */
	public void doPay(String body, String attach, String outTradeNo, String totalFee) {
		// A TreeMap keeps the keys in ascending order, which sign needs for its sorted key=value
		// string. The signature therefore does not depend on the order of the put calls.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("appid", m_app_id);
		params.put("mch_id", m_mchid);
		params.put("nonce_str", nonce());
		params.put("body", body);
		params.put("attach", attach);
		params.put("out_trade_no", outTradeNo);
		params.put("total_fee", totalFee);
		params.put("spbill_create_ip", "127.0.0.1");
		params.put("notify_url", m_notify_url);
		params.put("trade_type", "APP");
		// sign is computed before its own entry exists, so it is not part of its own input. The
		// loop below then writes it out in sorted position with the other entries.
		params.put("sign", sign(params));
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : params.entrySet()) {
			// Null or empty values, such as an empty attach, are left out of the XML exactly as
			// sign leaves them out. The server therefore sees the same set of fields that was
			// signed.
			if (e.getValue() != null && e.getValue().length() > 0) {
				xml.append("<").append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append(">");
			}
		}
		Toast.makeText(mContext, R.string.getting_prepayid, Toast.LENGTH_SHORT).show();
		// The post is asynchronous: doPay returns at once, and one of the handlers below runs
		// later with the reply.
		new AsyncHttpClient().post(mContext, unified_order_url, new ByteArrayEntity(xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8)), "text/xml", new TextHttpResponseHandler("UTF-8") {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				Map<String, String> result = parseXml(responseString);
				// The detailed err_code_des is preferred to return_msg when present. The wrong-key
				// test expects the toast text "sign error".
				String msg = result.containsKey("err_code_des") ? result.get("err_code_des") : result.get("return_msg");
				// Both codes must be SUCCESS. return_code reports on the call itself and
				// result_code on the order.
				if ("SUCCESS".equals(result.get("return_code")) && "SUCCESS".equals(result.get("result_code"))) {
					sendPayReq(result.get("prepay_id"));
				} else if (msg != null) {
					Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.errcode_unknown, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Toast.makeText(mContext, R.string.errcode_unknown, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The signed keys below are lowercase names that differ from the PayReq fields (noncestr vs
	 * nonceStr, partnerid vs partnerId), so they must be spelled exactly this way.
	 */
	private void sendPayReq(String prepayId) {
		PayReq req = new PayReq();
		req.appId = m_app_id;
		req.partnerId = m_mchid;
		req.prepayId = prepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = nonce();
		// The timestamp is in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		Map<String, String> params = new TreeMap<String, String>();
		params.put("appid", req.appId);
		params.put("noncestr", req.nonceStr);
		params.put("package", req.packageValue);
		params.put("partnerid", req.partnerId);
		params.put("prepayid", req.prepayId);
		params.put("timestamp", req.timeStamp);
		req.sign = sign(params);
		IWXAPI api = WXAPIFactory.createWXAPI(mContext, m_app_id);
		// registerApp must come before sendReq, because the stub's sendReq returns false until an
		// app id is registered.
		api.registerApp(m_app_id);
		api.sendReq(req);
	}

	/**
	 * Gives 32 hex characters: a random UUID with its four dashes removed.
	 */
	private static String nonce() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 微信支付签名：非空参数按参数名排序拼成k=v&...，再加&key=api_key，MD5后转大写
	 */
	private String sign(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getValue() != null && e.getValue().length() > 0) {
				sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
			}
		}
		// The key goes after the trailing "&" that the loop leaves, e.g. {a=1, b=""} with key K
		// gives "a=1&key=K".
		sb.append("key=").append(m_api_key);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, …) reads the digest as unsigned, and %032X pads it to 32 uppercase hex
			// digits. A hash that starts with zero bytes therefore keeps its full length.
			return String.format("%032X", new BigInteger(1, md5));
		} catch (Exception e) {
			// Every Java platform is required to provide MD5, so this wrap only turns a checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Collects the text of each direct child of the root element into a map keyed by tag name. A
	 * parse error is only printed, and the entries read so far are returned, so a malformed reply
	 * shows up as missing keys rather than an exception.
	 */
	private static Map<String, String> parseXml(String xml) {
		Map<String, String> result = new TreeMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Depth 2 means a child of <xml>; nextText returns that element's text, CDATA
				// included.
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
					result.put(parser.getName(), parser.nextText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
