/*
 * Downloads an update package in the background, shows its progress in the status bar, and opens
 * the package installer once the file is complete. onStartCommand reads title, filename, url and
 * icon from the starting intent, builds the target file under GlobalData.FILE_PATH and the
 * notification, then starts a worker thread that drives SmartFileDownloader. The worker reports
 * its outcome to updateHandler, which is bound to the looper of the thread that constructs the
 * service. The handler posts the final notification, opens the installer or offers a retry, and
 * stops the service. The isUpdateIng flag keeps a second start from launching another download
 * until the handler clears it.
 */
package com.miribex.station.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.update.SmartDownloadProgressListener;
import com.miribex.station.update.SmartFileDownloader;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {

	private static String TAG = UpdateService.class.getSimpleName();

	private File updateDir = null;
	private File updateFile = null;
	private NotificationManager updateNotificationManager = null; // 通知管理器
	private Notification updateNotification = null; // 通知
	private Intent updateIntent = null; // 意图
	private Intent serviceIntent = null;
	private PendingIntent updatePendingIntent = null; // 延迟意图

	private String title; // 标题
	private String filename; // 文件名
	private String url; // 文件下载地址
	private int icon; // 提示条图标
	/**
	 * Set in onStartCommand and cleared by the handler after every message, so a new download is
	 * accepted only after the previous one has reported a result.
	 */
	private boolean isUpdateIng = false; // 是否更新中

	// 通知异步处理机制
	private Handler updateHandler = new Handler() {
		// Every message ends the run: each branch stops the service through serviceIntent, and the
		// flag is cleared after the switch whatever the message was.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWNLOAD_COMPLETE:
					Uri uri = Uri.fromFile(updateFile);
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
					// Once the download is done, tapping the notification opens the installer on
					// the downloaded file instead of the main activity.
					updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);
					// 更新进度条
					updateNotification.defaults = Notification.DEFAULT_SOUND; // 提示音
					updateNotification.setLatestEventInfo(UpdateService.this, title, "下载完成。", updatePendingIntent);
					// All notifications here use id 0, so each notify replaces the previous
					// progress or result entry instead of adding one.
					updateNotificationManager.notify(0, updateNotification);
					// An activity started from a service has no task to join, so the new-task flag
					// is required before startActivity.
					installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(installIntent);
					stopService(serviceIntent);
					break;
				case DOWNLOAD_FAIL:
					// The retry intent repeats title, filename and url but not icon, so a retried
					// download shows the launcher icon.
					Intent downloadintent = new Intent(UpdateService.this, UpdateService.class);
					downloadintent.putExtra("title", title);
					downloadintent.putExtra("filename", filename);
					downloadintent.putExtra("url", url);
					updatePendingIntent = PendingIntent.getService(UpdateService.this, 0, downloadintent, 0);
					updateNotification.setLatestEventInfo(UpdateService.this, title, "下载失败，点击重试。", updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
					stopService(serviceIntent);
					break;
				default:
					stopService(serviceIntent);
			}
			setUpdateIng(false);
		}
	};

	/**
	 * Worker that uses downloadUpdateFile instead of SmartFileDownloader and reports to the same
	 * handler.
	 */
	class updateRunnable implements Runnable {
		/**
		 * The message is obtained once, when the runnable is constructed; its what is switched to
		 * DOWNLOAD_FAIL on an exception, so it is sent at most once.
		 */
		Message message = updateHandler.obtainMessage();

		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long downloadSize = downloadUpdateFile(url, updateFile);
				if (downloadSize > 0) {
					// 下载成功
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				// 下载失败
				updateHandler.sendMessage(message);
			}
		}
	}

	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public synchronized boolean isUpdateIng() {
		return isUpdateIng;
	}

	public synchronized void setUpdateIng(boolean isUpdateIng) {
		this.isUpdateIng = isUpdateIng;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d("YidaUpdateService", "=====> The UpdateService start!");

		if (!isUpdateIng()) {
			setUpdateIng(true);
			try {
				title = intent.getStringExtra("title"); // 标题
				// 更新消息如果没有传递文件名就不会更新
				filename = intent.getStringExtra("filename");
				url = intent.getStringExtra("url");
				// 0 means no icon was passed and selects the launcher icon below.
				icon = intent.getIntExtra("icon", 0);

				// 创建文件
				updateDir = new File(GlobalData.FILE_PATH);
				if (!updateDir.isDirectory()) {
					updateDir.mkdirs();
				}
				updateFile = new File(updateDir.getPath(), filename);

				updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				updateNotification = new Notification();
				// Points at this class so that stopService in the handler stops this same service.
				serviceIntent = new Intent(this, UpdateService.class);

				// 定义下载完成后的动作和Activity
				updateIntent = new Intent(this, StationMainActivity.class);
				// Until the download ends, tapping the notification opens StationMainActivity.
				updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

				// 图标
				if (icon == 0) {
					updateNotification.icon = R.drawable.ic_launcher;
				} else {
					updateNotification.icon = icon;
				}
				updateNotification.tickerText = "开始下载";

			} catch (Exception e) {
				e.printStackTrace();
				// Without an intent or a file name nothing is downloaded; the flag is freed for a later start.
				setUpdateIng(false);
				return super.onStartCommand(intent, flags, startId);
			}

			// 启动下载
			Thread th = new Thread(new Runnable() {
				public void run() {
					if (updateFile != null) {
						try {
							SmartFileDownloader downloader = new SmartFileDownloader(url,
									updateFile.getAbsolutePath(),
									1);
							// Writes the shared totalSize field from the worker thread; the
							// progress callback below reads it.
							totalSize = downloader.getFileSize();
							downloader.download(new SmartDownloadProgressListener() {
								public void onDownloadSize(int downloadSize) {
									Logcat.v(TAG, "====== 正在下载 ===== : Size: " + downloadSize + ", Total: "
											+ totalSize + ", 进度: " + (downloadSize * 100L / totalSize));
									// The notification is refreshed at the start and whenever the
									// whole percentage is even. For example, with totalSize 1000,
									// 250 bytes gives 25 and is skipped, while 260 bytes gives 26
									// and is shown. The 100L keeps the product in long arithmetic
									// so large sizes don't overflow int.
									if (downloadSize == 0 || downloadSize * 100L / totalSize % 2 == 0) {
										updateNotification.setLatestEventInfo(UpdateService.this, "正在下载", downloadSize
												* 100L
												/ totalSize + "%", updatePendingIntent);
										updateNotificationManager.notify(0, updateNotification);
									}
									// Completion is detected inside the callback, when the
									// reported size equals the file size, not when download
									// returns.
									if (totalSize == downloadSize) {
										Message message = updateHandler.obtainMessage();
										message.what = DOWNLOAD_COMPLETE;
										updateHandler.sendMessage(message);
									}
								}
							});
						} catch (Exception e) {
							// Any exception from building the downloader, reading the size or
							// downloading becomes DOWNLOAD_FAIL, which leads to the retry
							// notification.
							Message message = updateHandler.obtainMessage();
							message.what = DOWNLOAD_FAIL;
							updateHandler.sendMessage(message);
							e.printStackTrace();
						}
					}
				}
			});
			th.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private int totalSize = 0;

	/**
	 * 下载更新文件
	 * 
	 * @return 返回已下载的字节数，出错时返回出错前已下载的字节数
	 * @throws Exception
	 */
	public long downloadUpdateFile(String down_url, File file) throws Exception {
		int down_step = 10;// 提示step
		int totalSize;// 文件总大小
		int downloadCount = 0;// 已记录的下载进度百分比
		int updateCount = 0;// 断点续传的起始位置
		InputStream inputStream = null;
		OutputStream outputStream = null;
		HttpURLConnection httpURLConnection = null;
		long total = 0;// 文件下载总长度
		int readsize = 0;// 每次读取的大小
		try {
			URL url = new URL(down_url);
			httpURLConnection = (HttpURLConnection) url.openConnection();
			// updateCount stays 0 in this method, so the RANGE header is never sent and every call
			// starts from the first byte.
			if (updateCount > 0) {
				httpURLConnection.setRequestProperty("RANGE", "bytes=" + updateCount + "-");
			}
			// The connection waits up to 10 s to connect and 20 s between reads.
			httpURLConnection.setConnectTimeout(10000);
			httpURLConnection.setReadTimeout(20000);
			totalSize = httpURLConnection.getContentLength();
			if (httpURLConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			inputStream = httpURLConnection.getInputStream();
			outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉
			byte buffer[] = new byte[4096];
			while ((readsize = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, readsize);
				total += readsize;
				// 百分比每增加10才更新一次进度计数
				if (downloadCount == 0 || (int) (total * 100 / totalSize) - down_step > downloadCount) {
					downloadCount += down_step;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		return total;
	}

}
