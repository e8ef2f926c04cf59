package com.tencent.mm.sdk.modelmsg;

/** 替身：微信SDK的网页对象 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
