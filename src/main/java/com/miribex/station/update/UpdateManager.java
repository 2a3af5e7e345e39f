/*
 * Decides how an update is applied. The file name is the last segment of the version url. If a
 * file of that name under GlobalData.FILE_PATH has an MD5 equal to the version's signature, the
 * installer opens on it directly. Otherwise UpdateService is started with a formatted title, the
 * file name, the url and the launcher icon so it can download the package.
 */
package com.miribex.station.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miribex.station.R;
import com.miribex.station.bean.NewVersionVO;
import com.miribex.station.service.UpdateService;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MD5Transfer;

import java.io.File;

public class UpdateManager {

	public static void updateNow(Context context, NewVersionVO version) {

		if (context == null || version == null || version.getUrl() == null) {
			return;
		}

		// For example, a url ending in /pkg/app.apk gives app.apk; a url without a slash is used
		// whole, because lastIndexOf returns -1.
		String filename = version.getUrl().substring(version.getUrl().lastIndexOf("/") + 1);

		//校验下载的文件的正确性
		if (checkMD5(GlobalData.FILE_PATH + filename, version.getSignMd5())) {
			Uri uri = Uri.fromFile(new File(GlobalData.FILE_PATH + filename));
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(installIntent);

		} else {
			//提示下载
			if (version.getUrl() != null) {

				Intent service = new Intent(context, UpdateService.class);
				service.putExtra(
						"title",
						String.format(context.getResources().getString(R.string.update_downloading_title), context
								.getResources().getString(R.string.app_name), version.getVersion()));
				service.putExtra("filename", filename);
				service.putExtra("url", version.getUrl());
				service.putExtra("icon", R.drawable.ic_launcher);
				context.startService(service);
			}
		}

	}

	/**
	 * 返回true表示文件的MD5与给定值相同
	 */
	public static boolean checkMD5(String path, String md5) {
		// A null expected value always yields false, which sends updateNow to the download branch.
		return md5 != null && md5.equals(MD5Transfer.fileMD5(path));
	}
}
