/*
 * Fetches one URL into a local file with several threads: the constructor probes the size, and
 * download() preallocates the file, starts one worker per byte range and waits for all. Workers
 * share the running byte total, guarded by the object's lock, and the first failure, which is
 * rethrown after every worker has ended.
 */
package com.miribex.station.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程分段下载：文件按字节范围平均分给各线程，每个线程用"Range: bytes=a-b"请求自己的一段，
 * 写入本地文件中对应的位置。download()阻塞到全部下载完成，过程中回调已下载的总字节数，
 * 最后一次回调的值等于getFileSize()。
 */
public class SmartFileDownloader {

	/**
	 * Milliseconds: 10 s to connect and 20 s of silence allowed between reads, for the size probe
	 * and for every part.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	private String downloadUrl;
	private String filePath;
	private int threadNum;
	/** 文件总大小 **/
	private int fileSize;
	/** 已下载的总字节数 **/
	private int downloadSize = 0;
	/** 第一个出错线程的异常 **/
	private volatile Exception error = null;

	/**
	 * 连接服务器获取文件大小
	 * @param downloadUrl 文件地址
	 * @param filePath 保存到的本地文件
	 * @param threadNum 下载线程数
	 * @throws IOException 请求失败，或服务器没有给出文件大小
	 */
	public SmartFileDownloader(String downloadUrl, String filePath, int threadNum) throws IOException {
		this.downloadUrl = downloadUrl;
		this.filePath = filePath;
		this.threadNum = threadNum;

		HttpURLConnection conn = openConnection();
		try {
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("server response code " + code + " for " + downloadUrl);
			}
			fileSize = conn.getContentLength();
			// getContentLength() gives -1 when the header is missing or the length does not fit an
			// int, so files of 2 GiB or more are refused here as well.
			if (fileSize <= 0) {
				throw new IOException("unknown file size for " + downloadUrl);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * @return 文件总大小（字节）
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 开始下载，阻塞到下载完成
	 * @param listener 下载进度回调，参数为已下载的总字节数
	 * @throws Exception 任一段下载失败（连接失败、非2xx应答、数据不足）
	 */
	public void download(final SmartDownloadProgressListener listener) throws Exception {
		RandomAccessFile file = new RandomAccessFile(filePath, "rw");
		try {
			// Sizing the file first lets each worker seek to its own offset and write in any
			// order.
			file.setLength(fileSize);
		} finally {
			file.close();
		}

		// Ceiling division: fileSize 10 with threadNum 3 gives block 4 and the ranges 0-3, 4-7 and
		// 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			final int end = Math.min(fileSize, start + block) - 1;
			// With more threads than bytes a range can be empty: fileSize 2 and threadNum 4 give
			// block 1, and i = 2 yields start 2, end 1, so no thread is made and its slot stays
			// null.
			if (start > end) {
				continue;
			}
			threads[i] = new Thread(new Runnable() {
				public void run() {
					try {
						downloadPart(start, end, listener);
					} catch (Exception e) {
						// A failure is recorded only while none is, and the recorded one is
						// rethrown; other workers leave their read loops once they see it set.
						if (error == null) {
							error = e;
						}
					}
				}
			});
			threads[i].start();
		}
		// Empty slots are skipped; join waits for every started worker, failed or not, before the
		// error is checked.
		for (Thread thread : threads) {
			if (thread != null) {
				thread.join();
			}
		}
		if (error != null) {
			throw error;
		}
	}

	/**
	 * 下载[start, end]这一段（含两端），写入文件的start位置
	 */
	private void downloadPart(int start, int end, SmartDownloadProgressListener listener) throws Exception {
		HttpURLConnection conn = openConnection();
		RandomAccessFile file = null;
		InputStream in = null;
		try {
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			int code = conn.getResponseCode();
			// 200 is the whole file, which is only right when this part is the whole file.
			boolean wholeFile = code == HttpURLConnection.HTTP_OK && start == 0 && end == fileSize - 1;
			if (code != HttpURLConnection.HTTP_PARTIAL && !wholeFile) {
				throw new IOException("server response code " + code + " for range " + start + "-" + end);
			}
			in = conn.getInputStream();
			// Each worker opens its own handle, so its seek position is not shared with the
			// others.
			file = new RandomAccessFile(filePath, "rw");
			file.seek(start);
			int length = end - start + 1;
			int done = 0;
			byte[] buffer = new byte[8192];
			int read;
			// The loop ends at the part's length, at end of stream, or once another worker has
			// failed; capping each read at length - done keeps extra bytes from the server out of
			// the next part's region.
			while (done < length && error == null
					&& (read = in.read(buffer, 0, Math.min(buffer.length, length - done))) != -1) {
				file.write(buffer, 0, read);
				done += read;
				// The lock keeps the shared total and the order of callbacks consistent across
				// workers; the listener runs on the worker threads while the lock is held.
				synchronized (this) {
					downloadSize += read;
					listener.onDownloadSize(downloadSize);
				}
			}
			// Skipped after another worker's failure, so an early stop is not reported as a second
			// error.
			if (done < length && error == null) {
				throw new IOException("short read for range " + start + "-" + end + ": " + done + " of " + length);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (file != null) {
				file.close();
			}
			conn.disconnect();
		}
	}

	private HttpURLConnection openConnection() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}
}
