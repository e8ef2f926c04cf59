/*
 * Carries an error's code, message and detail.
 */
package com.tencent.tauth;

/** 替身：QQ互联SDK的错误信息 */
public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int code, String message, String detail) {
		errorCode = code;
		errorMessage = message;
		errorDetail = detail;
	}
}
