/*
 * Checks whether the server's version info is newer than the installed versionName. If it is, a
 * dialog is shown whose confirm button hands the download link to the system as a VIEW intent.
 * compare walks the dot-separated segments numerically, and part turns a missing or non-numeric
 * segment into 0.
 */
package com.dordero.lishuitransit.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 版本更新检查，单例
 */
public class UpdateManager {
	private static UpdateManager instance;

	public static synchronized UpdateManager getUpdateManager() {
		if (instance == null)
			instance = new UpdateManager();
		return instance;
	}

	/**
	 * 服务器版本比当前安装版本新时弹出更新对话框（强制更新时不可取消），确认后交给系统下载。
	 * @return 是否有新版本
	 */
	public boolean checkAppUpdate(final Context context, final UserDataManager.VersionInfo info) {
		String current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// A null info, or a server version equal to or older than the installed one, shows
		// nothing. For example, "1.10" against "1.9" compares 10 with 9 and counts as newer.
		if (info == null || compare(info.newVersion, current) <= 0)
			return false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("发现新版本 " + info.newVersion);
		builder.setMessage(info.content + "\n" + info.date);
		// A forced update can't be dismissed by back or by an outside tap, and it also gets no
		// negative button.
		builder.setCancelable(!info.bMust);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
			}
		});
		if (!info.bMust)
			builder.setNegativeButton("以后再说", null);
		builder.create().show();
		return true;
	}

	// 按点分隔的数字逐段比较版本号
	private static int compare(String a, String b) {
		String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// The shorter version is padded with zeros, so "2.0" equals "2". The result is the
			// difference of the first segments that differ.
			int d = part(x, i) - part(y, i);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int part(String[] s, int i) {
		try {
			return i < s.length ? Integer.parseInt(s[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
