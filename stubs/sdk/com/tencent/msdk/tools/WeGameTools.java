package com.tencent.msdk.tools;

import android.content.Context;
import android.content.pm.PackageManager;

/** 替身：MSDK的WeGameTools，向PackageManager询问应用是否安装 */
public class WeGameTools {
	public static boolean isInstalledApp(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
