package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** 替身：微信SDK的回调接口，微信的回答经handleIntent到onResp */
public interface IWXAPIEventHandler {
	/**
	 * The real interface also declares onReq(BaseReq), which implementers of this stub need not
	 * provide.
	 */
	void onResp(BaseResp resp);
}
