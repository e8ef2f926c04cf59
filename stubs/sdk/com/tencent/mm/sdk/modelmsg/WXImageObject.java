package com.tencent.mm.sdk.modelmsg;

/** 替身：微信SDK的图片对象，本地路径或图片数据 */
public class WXImageObject implements WXMediaMessage.IMediaObject {
	/**
	 * The real class also has constructors taking a Bitmap or a byte array; this stub has only the
	 * default one.
	 */
	public String imagePath;
	public byte[] imageData;
}
