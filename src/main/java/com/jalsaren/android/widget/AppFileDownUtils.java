package com.jalsaren.android.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into the public Downloads folder. The file keeps the URL's own name when it
 * ends in .apk, otherwise it is named fileName + ".apk". With type "update" (the app's own
 * update) the package installer is opened for the file once it is complete. Every caller
 * passes a null handler, so it is not used.
 */
public class AppFileDownUtils extends Thread {

	private Context context;
	private String url;
	private String fileName;
	private String type;

	public AppFileDownUtils(Context context, Handler handler, String url, String fileName) {
		this(context, handler, url, fileName, "");
	}

	public AppFileDownUtils(Context context, Handler handler, String url, String fileName, String type) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
		this.type = type;
	}

	@Override
	public void run() {
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (!name.toLowerCase().endsWith(".apk")) {
			name = fileName + ".apk";
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		File file = new File(dir, name);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			Log.e("banma", "download failed " + e.toString());
			return;
		}
		if ("update".equals(type)) {
			// 下载完成，打开安装界面
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
