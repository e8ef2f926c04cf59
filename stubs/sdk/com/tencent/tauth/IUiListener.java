package com.tencent.tauth;

/** 替身：QQ互联SDK的回调接口 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
