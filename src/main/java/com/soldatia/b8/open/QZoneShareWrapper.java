/*
 * Shares a web page to QZone through the Tencent SDK for OpenShareActivity; image-only sharing
 * throws. Each listener outcome is guarded by PluginReceiver.hasReturnedToApp. The first of
 * cancel, error or success shows a toast and relaunches the host app recorded by PluginReceiver.
 * Only success also reports "QZone" through WxPayActivity.sendShareResult. Instances are cached
 * per Activity object as in the QQ wrapper.
 */
package com.soldatia.b8.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.soldatia.b8.PluginReceiver;
import com.soldatia.b8.R;
import com.soldatia.b8.WxPayActivity;

import java.util.ArrayList;

public class QZoneShareWrapper implements OpenShare {

    private Tencent mTencent;
    private Activity mActivity;
    private static QZoneShareWrapper instance;

    public static QZoneShareWrapper getInstance(String appId, Activity activity) {
        // Rebuilt only when the activity object changes; another appId with the same activity
        // keeps the first Tencent instance.
        if (instance == null || instance.mActivity != activity) {
            instance = new QZoneShareWrapper(appId, activity);
        }
        return instance;
    }

    private QZoneShareWrapper(String appId, Activity activity) {
        mActivity = activity;
        mTencent = Tencent.createInstance(appId, mActivity);
    }

    private IUiListener qZoneShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            if (!PluginReceiver.hasReturnedToApp) {
                // The flag is set before the toast and relaunch, so the guard stays closed even if
                // a later step throws.
                PluginReceiver.hasReturnedToApp = true;
                Toast.makeText(mActivity, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
                Intent LaunchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(PluginReceiver.hostPackageName);
                mActivity.startActivity(LaunchIntent);
            }
        }
        @Override
        public void onError(UiError e) {
            if (!PluginReceiver.hasReturnedToApp) {
                PluginReceiver.hasReturnedToApp = true;
                Toast.makeText(mActivity, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
                Intent LaunchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(PluginReceiver.hostPackageName);
                mActivity.startActivity(LaunchIntent);
            }
        }
        @Override
        public void onComplete(Object response) {
            if (!PluginReceiver.hasReturnedToApp) {
                Toast.makeText(mActivity, R.string.errcode_success, Toast.LENGTH_SHORT).show();
                Intent LaunchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(PluginReceiver.hostPackageName);
                mActivity.startActivity(LaunchIntent);
                WxPayActivity.sendShareResult("QZone");      //发送分享结果给主程序
                // On success the flag is set only after the relaunch and the report.
                PluginReceiver.hasReturnedToApp = true;
            }
        }
    };

    @Override
    public void doShareWebPage(String title, String targetUrl,
                               String summary, String imageUrl) {
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(targetUrl)) {
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", title);
            params.putString("summary", summary);
            params.putString("targetUrl", targetUrl);
            // The SDK takes a list of image paths here; this sends exactly one entry, the path
            // OpenShareActivity checked exists.
            ArrayList<String> imgList = new ArrayList<>();
            imgList.add(imageUrl);
            params.putStringArrayList("imageUrl", imgList);
            _doShareToQzone(params);
        } else {
            Toast.makeText(mActivity, "缺少关键参数 ", Toast.LENGTH_SHORT).show();
            // Ends the hosting activity, since no share result will come back to finish it.
            mActivity.finish();
        }
    }

    @Override
    public void doShareImage(String imageUrl) {
        throw new UnsupportedOperationException();
    }

    private void _doShareToQzone(Bundle params) {
        // Runs directly on the caller's thread, whereas the QQ wrapper posts to the main handler.
        mTencent.shareToQzone(mActivity, params, qZoneShareListener);
    }

}
