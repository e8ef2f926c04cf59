package com.tencent.mm.sdk.modelmsg;

/** 替身：微信SDK的分享消息 */
public class WXMediaMessage {
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	/**
	 * The real class also has a constructor taking the media object and a setThumbImage method,
	 * which this stub lacks.
	 */
	public IMediaObject mediaObject;
}
