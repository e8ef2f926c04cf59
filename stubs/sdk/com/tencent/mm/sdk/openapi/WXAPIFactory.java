package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 替身：微信SDK的WXAPIFactory。sendReq把请求的字段按字段名放进extras交给微信（com.tencent.mm）；
 * handleIntent从微信回答的extras（errCode，登录另有code）构造BaseResp或SendAuth.Resp交给onResp。
 */
public class WXAPIFactory {
	/**
	 * The appId argument is ignored in this stub, unlike the public factory, which keeps it; here
	 * sendReq returns false until registerApp is called.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			private String m_app_id;

			@Override
			public boolean registerApp(String appId) {
				m_app_id = appId;
				return appId != null;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (m_app_id == null) {
					return false; // 调用微信接口需先注册
				}
				Intent intent = new Intent().setPackage("com.tencent.mm").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				putFields(intent, req);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = new BaseResp();
				if (intent.hasExtra("code")) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = intent.getStringExtra("code");
					resp = auth;
				}
				resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
				handler.onResp(resp);
				return true;
			}
		};
	}

	private static void putFields(Intent intent, Object obj) {
		for (Field f : obj.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			Object value;
			try {
				value = f.get(obj);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (value instanceof String) {
				intent.putExtra(f.getName(), (String) value);
			} else if (value instanceof Integer) {
				intent.putExtra(f.getName(), (int) (Integer) value);
			} else if (value instanceof byte[]) {
				intent.putExtra(f.getName(), (byte[]) value);
			} else if (value != null) {
				putFields(intent, value);
			}
		}
	}
}
