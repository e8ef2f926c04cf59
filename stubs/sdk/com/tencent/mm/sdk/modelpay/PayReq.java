package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** 替身：微信SDK的支付请求 */
public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	/**
	 * The real PayReq also has extData and checks these fields in checkArgs; this stub checks
	 * nothing.
	 */
	public String sign;
}
