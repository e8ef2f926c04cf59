/*
 * Handles WeChat's answer to a request: onCreate passes the launching intent to the SDK's
 * handleIntent, which calls back onResp. On an OK login answer, onResp hands the code to
 * WxPayActivity.getAccessToken; it then toasts the outcome and finishes.
 */
package com.soldatia.b8.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.soldatia.b8.R;
import com.soldatia.b8.WxPayActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调的Activity：登录成功时用code换取access_token
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WXAPIFactory.createWXAPI(this, WXConstants.APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onResp(BaseResp resp) {
		int result;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// Only a login answer carries a code, so an OK answer of any other type, such as a
			// share, just toasts success.
			if (resp instanceof SendAuth.Resp) {
				WxPayActivity.getAccessToken(((SendAuth.Resp) resp).code);
			}
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		// Any other code falls here, e.g. ERR_COMM (-1), which the stub's handleIntent gives when
		// the errCode extra is missing.
		default:
			result = R.string.errcode_unknown;
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		// Finishing after the single answer keeps this activity from staying on screen.
		finish();
	}
}
