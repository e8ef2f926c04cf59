package com.tencent.mm.sdk.modelbase;

/** 替身：微信SDK的回答基类 */
public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	/**
	 * The real BaseResp also carries errStr and transaction; this stub keeps only the code.
	 */
	public int errCode;
}
