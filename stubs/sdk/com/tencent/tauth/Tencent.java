package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 替身：QQ互联SDK的Tencent，只含本插件调用的成员。
 * 分享把参数和appid交给QQ（com.tencent.mobileqq）并等它的结果；QQ的结果回到发起分享的Activity，
 * 由它交给onActivityResultData，再交给这次分享的监听。
 */
public class Tencent {
	private static final int REQUEST_SHARE = 1;
	private static IUiListener s_listener;
	private final String m_app_id;

	private Tencent(String appId) {
		m_app_id = appId;
	}

	/**
	 * The context is ignored in this stub, whereas the public SDK uses it to set up the instance.
	 */
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		toQQ(activity, params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		toQQ(activity, params, listener);
	}

	private void toQQ(Activity activity, Bundle params, IUiListener listener) {
		s_listener = listener;
		activity.startActivityForResult(new Intent().setPackage("com.tencent.mobileqq").putExtras(params)
				.putExtra("appid", m_app_id), REQUEST_SHARE);
	}

	/** QQ的结果：RESULT_OK完成，RESULT_CANCELED取消，其余为错误；listener为null时交给分享时的监听 */
	public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (listener == null) {
			listener = s_listener;
		}
		s_listener = null;
		if (requestCode != REQUEST_SHARE || listener == null) {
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
