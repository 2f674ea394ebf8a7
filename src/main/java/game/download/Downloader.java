/*
 * Downloads one URL into a local file in byte ranges, one thread per range, and keeps each range's
 * progress in the download_info table so that a later download() with the same url and version
 * resumes. download() drops rows of other versions, then loads the saved ranges, or splits the
 * file afresh when none are saved or the file is gone. Each DownloadThread fetches the rest of its
 * range, writes it at the matching offset, saves its count after every buffer and posts progress
 * to the handler. The threads share fileSize, completeSize, runningCount and the failed flag, and
 * each calls checkFinish when it stops.
 */
package game.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import game.UpdateApkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import tools.DLog;
import tools.UrlUtils;

/**
 * 多线程断点续传下载。每段的进度存于 DBHelper 的 download_info 表，同一 url 与 version 再次
 * download() 时从保存的位置继续；全部下载完成后删除这些记录。
 */
public class Downloader {
	private static final String TAG = "Downloader";
	/**
	 * Bundle key under which sendProgress puts the total byte count; COMPLETESIZE below holds the
	 * bytes written so far.
	 */
	public static final String FILESIZE = "filesize";
	public static final String COMPLETESIZE = "compeletesize";

	private final String urlstr;
	private final String localfile;
	private final int threadcount;
	private final Handler mHandler;
	private final String version;
	private final SQLiteDatabase db;
	/**
	 * Sum of every range length, added up in download() before any thread starts; checkFinish
	 * compares completeSize with it.
	 */
	private long fileSize = 0;
	/**
	 * Starts from the saved per-range counts and grows as threads write, so it must be atomic.
	 */
	private final AtomicLong completeSize = new AtomicLong();
	/**
	 * Raised before each thread starts and lowered in each thread's finally, so zero means no
	 * thread is still writing.
	 */
	private final AtomicInteger runningCount = new AtomicInteger();
	/**
	 * Volatile because worker threads set it and isFinish reads it from another thread.
	 */
	private volatile boolean finish = false;
	/**
	 * Set once by onNetError; every read loop checks it, so one failing range stops the others
	 * after their current buffer.
	 */
	private volatile boolean failed = false;

	public Downloader(String urlstr, String localfile, int threadcount, Context context, Handler mHandler,
			String version) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		this.version = version;
		this.db = DBHelper.getInstance(context).getWritableDatabase();
	}

	public boolean isFinish() {
		return finish;
	}

	/**
	 * 读取或建立各段的下载位置，每段开一个线程下载
	 */
	public void download() {
		// Offsets saved for another version belong to another file, so a new version never resumes
		// from them.
		db.execSQL("delete from download_info where version<>?", new Object[] { version });
		List<Part> parts = loadParts();
		try {
			// Saved offsets without the file would leave holes, so a missing file forces a fresh
			// split as well.
			if (parts.isEmpty() || !new File(localfile).exists()) {
				parts = createParts();
			}
		} catch (IOException e) {
			// Neither the size nor the file could be set up, so one DOWNLOAD_NET is sent and no
			// thread starts; finish stays false.
			DLog.e(TAG, "下载初始化失败:" + urlstr, e);
			onNetError();
			return;
		}
		// Example: saved ranges 0-499 with 200 done and 500-999 with 0 done give fileSize 1000 and
		// completeSize 200.
		for (Part part : parts) {
			fileSize += part.end - part.start + 1;
			completeSize.addAndGet(part.complete);
		}
		// Posted before any byte arrives, so the handler first sees the resumed figure.
		sendProgress();
		for (Part part : parts) {
			// A range is done once start + complete passes end: start 500, end 999 and complete
			// 500 give 1000 > 999, so that range gets no thread.
			if (part.start + part.complete <= part.end) {
				// Counted before start so that a thread finishing early cannot see zero while
				// other threads are still to be counted.
				runningCount.incrementAndGet();
				new DownloadThread(part).start();
			}
		}
		// Needed when every range was already complete, because then no thread runs and none would
		// call checkFinish.
		checkFinish();
	}

	/**
	 * Columns are read in the Part constructor's order; returns an empty list when nothing is
	 * saved for this url and version.
	 */
	private List<Part> loadParts() {
		List<Part> parts = new ArrayList<Part>();
		Cursor cursor = db.rawQuery(
				"select thread_id, start_pos, end_pos, compelete_size from download_info where url=? and version=?",
				new String[] { urlstr, version });
		while (cursor.moveToNext()) {
			parts.add(new Part(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3)));
		}
		cursor.close();
		return parts;
	}

	/**
	 * getUrlSize gives 0 on any failure, so a size of 0 or less aborts before the file or table is
	 * touched.
	 */
	private List<Part> createParts() throws IOException {
		long size = UrlUtils.getUrlSize(urlstr);
		if (size <= 0) {
			throw new IOException("文件大小获取失败");
		}
		RandomAccessFile file = new RandomAccessFile(localfile, "rwd");
		// Presizing lets each thread seek to its own offset and write in any order.
		file.setLength(size);
		file.close();
		// Clears rows of every version of this url, so the new split never mixes with older rows.
		db.execSQL("delete from download_info where url=?", new Object[] { urlstr });
		List<Part> parts = new ArrayList<Part>();
		// Example: size 1003 and threadcount 4 give block 250 and ranges 0-249, 250-499, 500-749
		// and 750-1002, the last taking the remainder.
		long block = size / threadcount;
		for (int i = 0; i < threadcount; i++) {
			long start = i * block;
			long end = (i == threadcount - 1) ? size - 1 : start + block - 1;
			parts.add(new Part(i, start, end, 0));
			db.execSQL("insert into download_info(thread_id, start_pos, end_pos, compelete_size, url, version) "
					+ "values (?, ?, ?, ?, ?, ?)", new Object[] { i, start, end, 0, urlstr, version });
		}
		return parts;
	}

	/**
	 * Called from download() and from every thread after each buffer, so messages come from
	 * several threads.
	 */
	private void sendProgress() {
		Message msg = mHandler.obtainMessage(UpdateApkUtils.DOWNLOAD_INGEX);
		Bundle bundle = new Bundle();
		bundle.putLong(FILESIZE, fileSize);
		bundle.putLong(COMPLETESIZE, completeSize.get());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Synchronized with the flag so that DOWNLOAD_NET is sent at most once, however many ranges
	 * fail.
	 */
	private synchronized void onNetError() {
		if (!failed) {
			failed = true;
			mHandler.sendEmptyMessage(UpdateApkUtils.DOWNLOAD_NET);
		}
	}

	/**
	 * After a failure completeSize stays short of fileSize, so the rows are kept for the next
	 * resume and finish stays false.
	 */
	private synchronized void checkFinish() {
		if (!finish && runningCount.get() == 0 && completeSize.get() == fileSize) {
			db.execSQL("delete from download_info where url=? and version=?", new Object[] { urlstr, version });
			DLog.i(TAG, "下载完成:" + localfile);
			finish = true;
		}
	}

	/**
	 * Inclusive byte range [start, end]; complete counts the bytes already written from start, so
	 * start + complete is the next byte to fetch.
	 */
	private static class Part {
		final int threadId;
		final long start;
		final long end;
		long complete;

		Part(int threadId, long start, long end, long complete) {
			this.threadId = threadId;
			this.start = start;
			this.end = end;
			this.complete = complete;
		}
	}

	private class DownloadThread extends Thread {
		private final Part part;

		DownloadThread(Part part) {
			this.part = part;
		}

		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urlstr).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				// Both ends are inclusive: start 500, complete 120 and end 999 ask for
				// bytes=620-999.
				conn.setRequestProperty("Range", "bytes=" + (part.start + part.complete) + "-" + part.end);
				// A 200 reply would send the file from byte 0, which written at this offset would
				// corrupt the range, so only 206 is accepted.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("Range not served: " + conn.getResponseCode());
				}
				try (InputStream in = conn.getInputStream();
						RandomAccessFile file = new RandomAccessFile(localfile, "rwd")) {
					file.seek(part.start + part.complete);
					byte[] buffer = new byte[8192];
					int len;
					while (!failed && (len = in.read(buffer)) != -1) {
						file.write(buffer, 0, len);
						// Bytes are written before the count is saved, so the stored offset is
						// never ahead of what is on disk.
						part.complete += len;
						db.execSQL("update download_info set compelete_size=? where thread_id=? and url=? and version=?",
								new Object[] { part.complete, part.threadId, urlstr, version });
						completeSize.addAndGet(len);
						sendProgress();
					}
				}
				conn.disconnect();
				// A stream that ends early without an exception still leaves the range short, so
				// it counts as a failure.
				if (part.start + part.complete <= part.end) {
					throw new IOException("下载中断");
				}
			} catch (IOException e) {
				DLog.e(TAG, "下载失败:" + urlstr, e);
				onNetError();
			} finally {
				// In finally so that a failed thread is still no longer counted as running.
				runningCount.decrementAndGet();
			}
			// Runs after the decrement so that the last thread to stop sees zero.
			checkFinish();
		}
	}
}
