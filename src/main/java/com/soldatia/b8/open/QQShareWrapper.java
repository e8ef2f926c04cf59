/*
 * Shares a web page or a local image to QQ through the Tencent SDK for OpenShareActivity. It
 * checks the required fields, builds the SDK parameter Bundle and posts the share to the main
 * thread. Its listener shows a toast for each outcome. On success it relaunches the host app
 * recorded in PluginReceiver and reports through WxPayActivity.sendShareResult, guarded by
 * PluginReceiver.hasReturnedToApp so this happens once per share.
 */
package com.soldatia.b8.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.soldatia.b8.PluginReceiver;
import com.soldatia.b8.R;
import com.soldatia.b8.WxPayActivity;

public class QQShareWrapper implements OpenShare {

    private Tencent mTencent;
    private Activity mActivity;
    private static QQShareWrapper instance;

    public static QQShareWrapper getInstance(String appId, Activity activity) {
        // The cached wrapper is reused only for the same Activity object. A new activity gets a
        // fresh wrapper and Tencent instance, but a different appId with the same activity keeps
        // the old instance.
        if (instance == null || instance.mActivity != activity) {
            instance = new QQShareWrapper(appId, activity);
        }
        return instance;
    }

    private QQShareWrapper(String appId, Activity activity) {
        mActivity = activity;
        mTencent = Tencent.createInstance(appId, mActivity);
    }

    /**
     * Cancel and error mark the share as returned without relaunching the host app, so a later
     * onComplete for the same share is ignored.
     */
    private IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Toast.makeText(mActivity, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
            PluginReceiver.hasReturnedToApp = true;
        }
        @Override
        public void onComplete(Object response) {

            if (!PluginReceiver.hasReturnedToApp) {
                Toast.makeText(mActivity, R.string.errcode_success, Toast.LENGTH_SHORT).show();
                // Brings back the app whose package came in the "host" extra of the last
                // broadcast.
                Intent LaunchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(PluginReceiver.hostPackageName);
                mActivity.startActivity(LaunchIntent);
                WxPayActivity.sendShareResult("QQ");       //发送分享结果给主程序
                PluginReceiver.hasReturnedToApp = true;
            }
        }
        @Override
        public void onError(UiError uiError) {
            Toast.makeText(mActivity, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
            PluginReceiver.hasReturnedToApp = true;
        }
    };

    @Override
    public void doShareWebPage(String title, String targetUrl,
                               String summary, String imageUrl) {
        // Only title and targetUrl are required; summary and imageUrl are passed unchecked.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(targetUrl)) {
            final Bundle params = new Bundle();
            params.putString("title", title);
            params.putString("targetUrl", targetUrl);
            params.putString("summary", summary);
            params.putString("imageUrl", imageUrl);
            params.putInt("req_type", 1);
            params.putInt("cflag", 2);
            _doShareToQQ(params);
        } else {
            Toast.makeText(mActivity, "缺少关键参数 " , Toast.LENGTH_SHORT).show();
            // Ends the hosting activity at once, since no QQ result will arrive to finish it.
            mActivity.finish();
        }
    }

    @Override
    public void doShareImage(String imageUrl) {
        // Unlike doShareWebPage, an empty path only shows the toast and leaves the activity open.
        if (TextUtils.isEmpty(imageUrl)) {
            Toast.makeText(mActivity, "缺少关键参数 " , Toast.LENGTH_SHORT).show();
        } else {
            final Bundle params = new Bundle();
            params.putString("imageLocalUrl", imageUrl);
            params.putInt("req_type", 5);
            params.putInt("cflag", 2);
            _doShareToQQ(params);
        }
    }

    /**
     * 通过主线程消息队列调用QQ分享
     */
    private void _doShareToQQ(final Bundle params) {
        // The share is queued, so this method returns before shareToQQ runs.
        ThreadManager.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                mTencent.shareToQQ(mActivity, params, qqShareListener);
            }
        });
    }

}
