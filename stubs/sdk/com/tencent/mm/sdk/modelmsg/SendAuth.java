package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** 替身：微信SDK的登录请求与回答 */
public class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}

	public static class Resp extends BaseResp {
		/**
		 * The real SDK's response also returns the request's state, which this stub drops.
		 */
		public String code;
	}
}
