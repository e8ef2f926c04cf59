/*
 * Holds one public, non-final static field, so any code may reassign it at runtime.
 */
package com.soldatia.b8.wxapi;

public class WXConstants {
	//微信APP_ID,调用微信接口需先注册
	public static String APP_ID = "YOUR_WECHAT_APP_ID";
}
