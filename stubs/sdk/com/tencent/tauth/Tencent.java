package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 替身：QQ互联SDK的Tencent，只含本插件调用的成员。
 * 分享把参数原样交给QQ（com.tencent.mobileqq）；结果只在QQ通过answer()回来时交给这次分享的监听。
 */
public class Tencent {
	private static IUiListener s_listener;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		toQQ(activity, params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		toQQ(activity, params, listener);
	}

	private static void toQQ(Activity activity, Bundle params, IUiListener listener) {
		s_listener = listener;
		activity.startActivity(new Intent().setPackage("com.tencent.mobileqq").putExtras(params));
	}

	/** QQ的回答：RESULT_OK完成，RESULT_CANCELED取消，其余为错误 */
	public static void answer(int resultCode, Intent data) {
		IUiListener listener = s_listener;
		s_listener = null;
		if (listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(data);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else {
			listener.onError(new UiError(resultCode, "QQ error", null));
		}
	}
}
