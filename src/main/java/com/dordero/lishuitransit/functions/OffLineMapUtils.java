/*
 * Builds the offline map cache directory as lscx/offlineMap under external storage, creating each
 * missing level. It returns that path with a trailing slash, or an empty string when storage is
 * not mounted.
 */
package com.dordero.lishuitransit.functions;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 功能描述: 离线地图工具类<br>
 *
 */
public class OffLineMapUtils {
	/**
	 * 获取SD卡缓存路径
	 */
	public static String getSdCacheDir(Context context) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			File lishuiDir = new File(sdDir, "lscx");
			if(!lishuiDir.exists()){
				lishuiDir.mkdir();
			}
			File minimapDir = new File(lishuiDir, "offlineMap");
			if(!minimapDir.exists()){
				minimapDir.mkdir();
			}
			return minimapDir.toString()+"/";
		} else {
			return "";
		}
	}
}
