package com.tencent.open.utils;

import android.os.Handler;
import android.os.Looper;

/** 替身：QQ互联SDK的ThreadManager，只含主线程Handler */
public class ThreadManager {
	public static Handler getMainHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
