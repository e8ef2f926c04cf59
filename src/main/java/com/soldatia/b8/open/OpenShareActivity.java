/*
 * Activity with no layout through which a QQ share request passes. It checks that QQ is installed
 * and that the image path names an existing file, picks the QQ or QZone wrapper and starts the
 * share. It then stays open until QQ hands back an activity result, which it forwards to the
 * Tencent SDK before finishing.
 */
package com.soldatia.b8.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.msdk.tools.WeGameTools;
import com.tencent.tauth.Tencent;
import com.soldatia.b8.PluginReceiver;
import com.soldatia.b8.R;

import java.io.File;

/**
 * 中转{@link Activity}：根据传入的参数调用{@link QQShareWrapper}或{@link QZoneShareWrapper}进行分享
 */
public class OpenShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐去UI显示，只接受消息：等QQ的结果回来再结束
        handleShareIntent(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
        // Any result from QQ, whatever its code, ends this activity.
        finish();
    }

    private void handleShareIntent(Intent intent) {
        if (!WeGameTools.isInstalledApp(OpenShareActivity.this, "com.tencent.mobileqq") ) {
            Toast.makeText(this, "要先安装QQ才能使用哦~", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            Toast.makeText(this, "正在准备分享界面，请稍后", Toast.LENGTH_SHORT).show();
        }
        String appId = intent.getStringExtra("app_id");
        String title = intent.getStringExtra("title");
        String targetUrl = intent.getStringExtra("targetUrl");
        String summary = intent.getStringExtra("summary");
        String imageUrl = intent.getStringExtra("imageUrl");
        int request = intent.getIntExtra("request", 0);
        boolean isQzone = intent.getBooleanExtra("isQzone", false);

        // String.valueOf turns a missing extra into the path "null" instead of throwing; both
        // web-page and image shares require an existing local file here.
        File shareFile = new File(String.valueOf(imageUrl));
        if (!shareFile.exists()){
            Toast.makeText(this, getString(R.string.send_img_file_not_exist), Toast.LENGTH_LONG).show();
            finish();
            return ;
        }
        OpenShare mOpenShare;
        // The QZone wrapper's doShareImage throws UnsupportedOperationException, so with isQzone
        // set only the web-page request can proceed.
        if (!isQzone){
            mOpenShare  = QQShareWrapper.getInstance(appId, this);
        } else {
            mOpenShare = QZoneShareWrapper.getInstance(appId, this);
        }
        // Any other request code, including 0 when the extra is missing, is treated as an image
        // share.
        if (request == PluginReceiver.REQUEST_QQ_WEBPAGE_SHARE) {
            mOpenShare.doShareWebPage(title, targetUrl, summary, imageUrl);
        } else {
            mOpenShare.doShareImage(imageUrl);
        }
    }
}
