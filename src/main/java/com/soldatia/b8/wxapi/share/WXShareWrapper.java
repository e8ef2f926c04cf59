/*
 * Shares an image or a web page to WeChat, either to a chat or to the timeline. Both public
 * methods end in send, which wraps the media object in a WXMediaMessage, adds a JPEG thumbnail
 * when a bitmap could be decoded, and sends it through the api registered in the constructor.
 */
package com.soldatia.b8.wxapi.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.soldatia.b8.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WXShareWrapper {
	/**
	 * Thumbnails are scaled to this square size without keeping the aspect ratio.
	 */
	private static final int THUMB_SIZE = 150;

	private Context mContext;
	private IWXAPI mApi;

	public static WXShareWrapper getInstance(Context context, String appId) {
		return new WXShareWrapper(context, appId);
	}

	private WXShareWrapper(Context context, String appId) {
		mContext = context;
		mApi = WXAPIFactory.createWXAPI(context, appId);
		mApi.registerApp(appId);
	}

	/**
	 * 分享图片：imgPath为SD卡路径或url路径
	 */
	public void sendImgToWX(String imgPath, final boolean isTimeline) {
		if (imgPath.startsWith("http://") || imgPath.startsWith("https://")) {
			// 网络图片：先下载再分享
			new AsyncHttpClient().get(imgPath, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] data) {
					WXImageObject imgObj = new WXImageObject();
					imgObj.imageData = data;
					// If the bytes are not a decodable image, decodeByteArray gives null and the
					// message is sent without a thumbnail.
					send(imgObj, null, null, BitmapFactory.decodeByteArray(data, 0, data.length), "img", isTimeline);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
					Toast.makeText(mContext, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
				}
			});
		} else if (!new File(imgPath).exists()) {
			Toast.makeText(mContext, R.string.send_img_file_not_exist, Toast.LENGTH_LONG).show();
		} else {
			WXImageObject imgObj = new WXImageObject();
			imgObj.imagePath = imgPath;
			send(imgObj, null, null, BitmapFactory.decodeFile(imgPath), "img", isTimeline);
		}
	}

	/**
	 * 分享网页：缩略图取自imgPath的图片
	 */
	public void sendWebPageToWX(String webpageUrl, String title, String description, String imgPath, boolean isTimeline) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webpageUrl;
		// Unlike sendImgToWX, there is no existence check here: an image that cannot be decoded
		// just means the page is shared without a thumbnail.
		send(webpage, title, description, BitmapFactory.decodeFile(imgPath), "webpage", isTimeline);
	}

	private void send(WXMediaMessage.IMediaObject mediaObject, String title, String description, Bitmap bmp, String type, boolean isTimeline) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = mediaObject;
		msg.title = title;
		msg.description = description;
		if (bmp != null) {
			ByteArrayOutputStream thumb = new ByteArrayOutputStream();
			Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.JPEG, 85, thumb);
			msg.thumbData = thumb.toByteArray();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = type + System.currentTimeMillis(); // 每个请求一个transaction
		req.message = msg;
		// isTimeline chooses the timeline scene (1); otherwise the message goes to a chat (0).
		req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mApi.sendReq(req);
	}
}
