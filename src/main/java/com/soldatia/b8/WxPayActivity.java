/*
 * A short-lived Activity that routes WeChat pay, share and login requests, plus QQ share requests,
 * from static entry points onto a main-thread Handler. onCreate must run first: it stores the
 * static context and instance, opens the preference file and builds the handler, then finishes at
 * once, while the static references stay usable. Each entry point copies its arguments into static
 * fields and posts a message code, and the handler reads those fields back to call the WeChat
 * wrappers or start OpenShareActivity. Login sends a WeChat auth request; getAccessToken exchanges
 * the resulting code over HTTP, saves the tokens and broadcasts them.
 */
package com.soldatia.b8;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.soldatia.b8.open.OpenShareActivity;
import com.soldatia.b8.wxapi.pay.WXPayWrapper;
import com.soldatia.b8.wxapi.share.WXShareWrapper;

import org.apache.http.Header;
import org.json.JSONObject;

public class WxPayActivity extends Activity{	
	public static Activity mActivity;
	public static Context mContext;
	private static WxPayActivity instance;
	/**
	 * Stays null until onCreate runs, so calling any entry point before then throws
	 * NullPointerException.
	 */
	private static Handler handler;
	/**
	 * Both QQ message codes share this one field, so a second QQ call made before the first
	 * message is handled replaces the first intent.
	 */
	private static Intent m_qq_share_intent = null;
		
	//微信支付
	static String m_app_id; //微信开放平台审核通过的应用APPID
	/**
	 * The payment and share fields below carry arguments from an entry point to the handler; a
	 * later call made before its message is handled overwrites them.
	 */
	private static String m_mchid;//微信支付商户号
	private static String m_api_key;//商户后台支付密钥
	private static String m_notify_url;//微信服务器回调通知URL
	private static String m_body;//商品或支付单简要描述
	private static String m_attach;//附加数据，在查询API和支付通知中原样返回
	private static String m_out_trade_no;//商户系统内部的订单号
	private static String m_total_fee;//订单总金额，单位为分
	
	//微信分享	
	private static String m_imgPath;//图片的URL路径或本地路径
	private static String m_webpageUrl;
	private static String m_title;//标题
	private static String m_description;//描述内容
	private static boolean m_isTimeline;		
	    
    /**
     * Message codes checked in the handler's switch on msg.what.
     */
    public static final int REQUEST_WX_IMG_SHARE = 1;	
    public static final int REQUEST_WX_WEBPAGE_SHARE = 2;	    
    public static final int REQUEST_QQ_IMG_SHARE = 3;	
    public static final int REQUEST_QQ_WEBPAGE_SHARE = 4;
    public static final int REQUEST_WX_PAY = 5;
    
    //微信登录
    public static final int REQUEST_WX_LOGIN = 6;
    private static String m_app_secret;
    /**
     * Holds access_token, openid and refresh_token once getAccessToken succeeds.
     */
    static SharedPreferences wxUserInfo = null;
    static String wx_base_url = "https://api.weixin.qq.com/sns";
   
    
    static IWXAPI WXapi;
    
    //声明一个广播action
    private static final String LOGIN_ACTION = "com.cxx.ywyx.wxlogin";
    private static final String SHARE_ACTION = "com.cxx.ywyx.share";
    /**
     * Cleared at the start of each Login and set again only when getAccessToken gets an access
     * token.
     */
    static String login_data = null;
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mActivity = this;
    	mContext = this;	
    	instance = this;
    	// This file name must match the one LoginOutWx opens, or logout would clear a different
    	// store.
    	wxUserInfo = getSharedPreferences("yw_wxUserInfo", MODE_PRIVATE);
    	EventHandler();
    	// The activity closes at once, but handler, mActivity, mContext and instance keep pointing
    	// at it through static fields.
    	finish();
    }
    public void EventHandler(){
    	// Created inside onCreate on the UI thread, so the handler is bound to the main looper and
    	// every case runs there.
    	handler = new Handler(){
    		public void handleMessage(Message msg){
    			super.handleMessage(msg);
    			switch(msg.what){
    			case REQUEST_WX_PAY:
    				WXPayWrapper wxPayWrapper = WXPayWrapper.getInstance(getApplicationContext(), m_app_id, m_mchid, m_api_key,m_notify_url);
    				wxPayWrapper.doPay(m_body, m_attach, m_out_trade_no, m_total_fee);
    				finish();
    				break;
    			// This case reaches the handler 500 ms after wx_img_share posts it.
    			case REQUEST_WX_IMG_SHARE :
    				WXShareWrapper wxShareWrapper = WXShareWrapper.getInstance(getApplicationContext(),m_app_id);
    				wxShareWrapper.sendImgToWX(m_imgPath,m_isTimeline);	
    				break;
    			case REQUEST_WX_WEBPAGE_SHARE :
    				WXShareWrapper wxShareWrapper2 = WXShareWrapper.getInstance(getApplicationContext(),m_app_id);
    				wxShareWrapper2.sendWebPageToWX(m_webpageUrl, m_title, m_description, m_imgPath, m_isTimeline);
    				break;
    			case REQUEST_QQ_IMG_SHARE:
    				// The caller's intent is retargeted to OpenShareActivity;
    				// FLAG_ACTIVITY_NEW_TASK is required because it is started from the
    				// application context, not from an activity.
    				if (m_qq_share_intent != null){
    		    		m_qq_share_intent.setClass(WxPayActivity.this.getApplicationContext(), OpenShareActivity.class);
    		    		m_qq_share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    		getApplicationContext().startActivity(m_qq_share_intent);
    		    	}    				
    				break;
    			case REQUEST_QQ_WEBPAGE_SHARE:
    				if (m_qq_share_intent != null){
    		    		m_qq_share_intent.setClass(WxPayActivity.this.getApplicationContext(), OpenShareActivity.class);
    		    		m_qq_share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		    		getApplicationContext().startActivity(m_qq_share_intent);
    		    	}
    				break;
    			case REQUEST_WX_LOGIN:
    				Login();
    				break;    			
    			}
    		}    		
    	};
    }
    
    /**
     * Builds a new WeChat API object for each login, registers m_app_id and sends an auth request
     * with the snsapi_userinfo scope on mActivity's UI thread.
     */
    private static void Login(){
    	mActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				
				login_data = null;
				
				SendAuth.Req req = new SendAuth.Req();  
	            req.scope ="snsapi_userinfo";  
	            req.state = "none"; 
	            WXapi = WXAPIFactory.createWXAPI(mContext, m_app_id);
	            WXapi.registerApp(m_app_id);
	            WXapi.sendReq(req);  				
			}
		});    
    }
    
    /**
     * Exchanges an authorization code for tokens using m_app_id and the secret stored by LoginWx,
     * so LoginWx must be called before this.
     */
    public static void getAccessToken(String code) {
    	
        //拼接请求   
        String url = wx_base_url + "/oauth2/access_token?appid="+m_app_id+"&secret="+m_app_secret+"&code="+ code
                + "&grant_type=authorization_code";         
        //开始请求   
        AsyncHttpClient client = new AsyncHttpClient();   
        // The request runs asynchronously, so this method returns before any token is saved or
        // broadcast.
        client.get(url,new JsonHttpResponseHandler(){   
            @Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response){
				super.onSuccess(statusCode, headers, response);  
                try {   
                    if(!response.equals("")){   
                    //得到oppenid和access_token   
                    String access_token = response.getString("access_token"); 
                    String openid = response.getString("openid");
                    String refresh_token = response.getString("refresh_token");
                    if (access_token != null) {
						SharedPreferences.Editor editor = wxUserInfo.edit();
						editor.putString("access_token", access_token); 
						editor.putString("openid", openid);			
						editor.putString("refresh_token", refresh_token);			
						// commit writes synchronously, so the tokens are on disk before the
						// broadcast is sent.
						editor.commit();
						
						// For openid "abc" and access token "xyz", the broadcast value is
						// "abc>o<xyz".
						login_data = openid + ">o<" + access_token;
						sendWXLoginResult(login_data);
																		
					} 				
  
                }   
                }   
                catch (Exception e) {   
                    e.printStackTrace();   
                }   
            }   
        });    
    }  
    
	/**
	 * Stores the credentials that Login and getAccessToken read, then queues the login on the
	 * handler.
	 */
	public static void LoginWx(String app_id,String app_secret){
		m_app_id = app_id;
		m_app_secret = app_secret;
		handler.sendMessage(handler.obtainMessage(REQUEST_WX_LOGIN));
	}
	
	/**
	 * Removes every saved key from the token file; only the local copy is cleared.
	 */
	public static void LoginOutWx(){		
		wxUserInfo = mContext.getSharedPreferences("yw_wxUserInfo",  Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor =  wxUserInfo.edit();
		editor.clear();
		editor.commit();
		
	}

	/*微信支付传入8个参数：
	 * 微信分配的公众账号ID app_id
	   微信支付分配的商户号ID mchid
	   微信支付分配的密钥 api_key
	   微信服务器回调通知URL	notify_url
	   商品或支付单简要描述 body
	   附加数据，在查询API和支付通知中原样返回		
	   商户系统内部的订单号				
	   订单总金额							
	*/							
	public static void startPay(String app_id,String mch_id,String api_key,String notify_url,String body,String attach,String out_trade_no,String total_fee){
		m_app_id = app_id;
		m_mchid = mch_id;
		m_api_key = api_key;
		m_notify_url = notify_url;
		m_body = body;
		m_attach = attach;
		m_out_trade_no = out_trade_no;
		m_total_fee = total_fee;
		// The handler builds the pay wrapper from the four merchant fields, calls doPay with the
		// four order fields, then finishes the activity.
		handler.sendMessage(handler.obtainMessage(REQUEST_WX_PAY));
	}
	
	/*微信图片分享 传入3个参数：
	 * 微信分配的公众账号  AppId
	 是否分享到朋友圈 is_Timeline
	 文件路径（包括SDcard路径或者url路径均可分享）
	*/
	
	public static void wx_img_share(String app_id,boolean is_Timeline,String img_path){
		m_app_id = app_id;
		m_isTimeline = is_Timeline;
		m_imgPath = img_path;
		// Sent with a 500 ms delay, unlike the other requests, which are sent at once.
		handler.sendMessageDelayed(handler.obtainMessage(REQUEST_WX_IMG_SHARE),500);
	}
	
	/*微信网页分享 传入6个参数：
	 微信分配的公众账号  AppId
	 是否分享到朋友圈 is_Timeline
	 图片路径地址
	 链接地址
	 标题
	 描述
	*/
	public static void wx_webpage_share(String app_id,boolean is_Timeline,String img_path,String webpageUrl,String title,String description){
		m_app_id = app_id;
		m_isTimeline = is_Timeline;
		m_imgPath = img_path;
		m_webpageUrl = webpageUrl;
		m_title = title;
		m_description = description;
		handler.sendMessage(handler.obtainMessage(REQUEST_WX_WEBPAGE_SHARE));
	}
	
	/*QQ图片/文本分享	param
	*/
	public static void qq_img_share(Intent qq_img_Intent){
		m_qq_share_intent = qq_img_Intent;
		handler.sendMessage(handler.obtainMessage(REQUEST_QQ_IMG_SHARE));
	}
	/*QQ网页分享	param
	*/
	public static void qq_webpage_share(Intent qq_webpage_Intent){
		m_qq_share_intent = qq_webpage_Intent;
		handler.sendMessage(handler.obtainMessage(REQUEST_QQ_WEBPAGE_SHARE));
	}
	
	
	/**
	 * Sends the share type as the "type" extra under SHARE_ACTION; it depends on instance, which
	 * is set in onCreate.
	 */
	public static void sendShareResult(String type){
		  Intent intent = new Intent();  
		  intent.setAction(SHARE_ACTION);
		  intent.putExtra("type", type);
		  instance.sendBroadcast(intent); 
	}
	
	public static void sendWXLoginResult(String value){
		  Intent intent = new Intent();  
		  intent.setAction(LOGIN_ACTION);
		  // setPackage limits delivery to receivers in this app's own package.
		  intent.setPackage(instance.getPackageName());
		  intent.putExtra("loginParam",value);
		  instance.sendBroadcast(intent); 
	}
}
