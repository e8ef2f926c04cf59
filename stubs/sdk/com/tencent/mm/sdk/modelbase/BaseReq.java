package com.tencent.mm.sdk.modelbase;

/** 替身：微信SDK的请求基类 */
public abstract class BaseReq {
	/**
	 * The real SDK's BaseReq also declares abstract getType and checkArgs, which this stub leaves
	 * out, so its requests are never checked before sending.
	 */
	public String transaction;
}
