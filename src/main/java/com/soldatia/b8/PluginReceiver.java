/*
 * Receives broadcasts whose action is com.yuwan.wx.pay.jf and dispatches them on the integer
 * "request" extra. WeChat pay, share, login and logout requests go to static calls on
 * WxPayActivity, and QQ share requests go there as a repacked Intent. Before dispatching, it
 * stores the sender's package and the WeChat app id in static fields and clears hasReturnedToApp.
 * The QQ and QZone share listeners read and set that flag so the host app is relaunched at most
 * once per share.
 */
package com.soldatia.b8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldatia.b8.wxapi.WXConstants;

public class PluginReceiver extends BroadcastReceiver {
	
	/**
	 * These are the values of the "request" extra. When the extra is absent it defaults to 0,
	 * which matches none of them and falls through to the default branch, doing nothing.
	 */
	public final static int REQUEST_WX_IMG_SHARE 		= 1;
	public final static int REQUEST_WX_WEBPAGE_SHARE 	= 2;
	
	public final static int REQUEST_QQ_IMG_SHARE		= 3;
	public final static int REQUEST_QQ_WEBPAGE_SHARE	= 4;
	
	public final static int REQUEST_WX_PAY				= 5;
	public final static int REQUEST_WX_LOGIN			= 6;
	public final static int REQUEST_WX_LOGIN_OUT		= 7;
	
	/**
	 * Holds the package of the app that sent a request; the share listeners build its launch
	 * intent from it. A broadcast without a "host" extra keeps the earlier value.
	 */
	public static String hostPackageName;
	/**
	 * Reset to false on each accepted broadcast; share listeners set it to true once they have
	 * reported back, so later callbacks for that share are ignored.
	 */
	public static boolean hasReturnedToApp = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.yuwan.wx.pay.jf".equals(intent.getAction())) {
			
			int request = intent.getIntExtra("request", 0);
			
			hasReturnedToApp = false;
			
			if (intent.getStringExtra("host") != null){
				hostPackageName = intent.getStringExtra("host");
			}
			
			if (intent.getStringExtra("app_id") != null){
				// Overwritten only when supplied, so the previous app id otherwise stays in
				// effect.
				WXConstants.APP_ID = intent.getStringExtra("app_id");
			}
			
			switch (request) {
			case REQUEST_WX_PAY:
				/* 微信支付 */
				String mAppId       = intent.getStringExtra("app_id");
				String mchId        = intent.getStringExtra("mch_id");
				String apiKey       = intent.getStringExtra("api_key");
				String notifyUrl    = intent.getStringExtra("notify_url");
				String description  = intent.getStringExtra("body");
				String attach       = intent.getStringExtra("attach");
				String orderNo      = intent.getStringExtra("out_trade_no");
				String fee          = intent.getStringExtra("total_fee");
				WxPayActivity.startPay(mAppId, mchId, apiKey, notifyUrl, description, attach, orderNo, fee);
				break;
			case REQUEST_WX_IMG_SHARE:
				/* 微信图片分享 */
				String mAppId1       = intent.getStringExtra("app_id");
				String imgPath       = intent.getStringExtra("img_path");
				boolean isTimeline   = intent.getBooleanExtra("isTimeline", false);
				WxPayActivity.wx_img_share(mAppId1, isTimeline, imgPath);
				break;
			case REQUEST_WX_WEBPAGE_SHARE:
				/* 微信url分享 */
				String mAppId2       = intent.getStringExtra("app_id");
				String imgPath2      = intent.getStringExtra("img_path");
				boolean isTimeline2  = intent.getBooleanExtra("isTimeline", false);
				String webPageUrl    = intent.getStringExtra("webpageUrl");
				String title         = intent.getStringExtra("title");
				String summary       = intent.getStringExtra("description");
				WxPayActivity.wx_webpage_share(mAppId2, isTimeline2, imgPath2, webPageUrl, title, summary);
				break;
			case REQUEST_WX_LOGIN:
				/* 微信登陆 */
				String WxappId = intent.getStringExtra("app_id");
				String WxappSecret= intent.getStringExtra("app_secret");
				WxPayActivity.LoginWx(WxappId, WxappSecret);
				break;
			
			case REQUEST_WX_LOGIN_OUT:
				/*微信登出*/
				WxPayActivity.LoginOutWx();
				break;
			case REQUEST_QQ_IMG_SHARE:
				// The extras are copied into a new Intent with no target, carrying only the keys
				// OpenShareActivity reads, and the request code is fixed here.
				Intent intent1 = new Intent();
				intent1.putExtra("app_id", intent.getStringExtra("app_id"));
				intent1.putExtra("imageUrl", intent.getStringExtra("imageUrl"));
				intent1.putExtra("request", REQUEST_QQ_IMG_SHARE);
				intent1.putExtra("isQzone", intent.getBooleanExtra("isQzone", false));
				WxPayActivity.qq_img_share(intent1);
				break;
			case REQUEST_QQ_WEBPAGE_SHARE:
				Intent intent2 = new Intent();
				intent2.putExtra("app_id", intent.getStringExtra("app_id"));
				intent2.putExtra("title", intent.getStringExtra("title"));
				intent2.putExtra("targetUrl", intent.getStringExtra("targetUrl"));
				intent2.putExtra("summary", intent.getStringExtra("summary"));
				intent2.putExtra("imageUrl", intent.getStringExtra("imageUrl"));
				// Inside this case, request is always REQUEST_QQ_WEBPAGE_SHARE, which makes
				// OpenShareActivity choose a web-page share.
				intent2.putExtra("request", request);
				intent2.putExtra("isQzone", intent.getBooleanExtra("isQzone", false));
				WxPayActivity.qq_webpage_share(intent2);
				break;
			default:
				break;
			}
		}
	}

}
