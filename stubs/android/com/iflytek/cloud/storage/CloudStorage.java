/**
 * Stand-in for the cloud storage SDK's CloudStorage: files are stored in a folder shared
 * by every app on this machine (system property cloud.storage.dir, else
 * java.io.tmpdir/cloud-storage), each under a new file id. Answers come on a worker thread.
 */
package com.iflytek.cloud.storage;

import android.content.Context;

import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class CloudStorage {

	/** Upload: no fileName param, or no such file in the upload folder. */
	public static final int ERROR_FILE_NOT_FOUND = 11001;
	/** Upload: the file could not be copied into the store. */
	public static final int ERROR_IO = 11002;

	private static final int STATUS_DONE = 4;
	private static final int STATUS_FAILED = 5;

	private static CloudStorage instance;
	private static final AtomicLong nextRequestId = new AtomicLong(1);
	private static final ExecutorService worker = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "cloud-storage");
			t.setDaemon(true);
			return t;
		}
	});

	private volatile String uploadPath;
	private volatile String downloadPath;

	/** One store for every app id. */
	public static synchronized CloudStorage createCloudStorage(Context context, String appId) {
		instance = new CloudStorage();
		return instance;
	}

	/** The instance made by the last createCloudStorage, or null. */
	public static synchronized CloudStorage getCloudStorage() {
		return instance;
	}

	/** Folder that uploadSmallFile reads params "fileName" from. */
	public void setUploadPath(String dir) {
		uploadPath = dir;
	}

	/** Folder that download writes to. */
	public void setDownloadPath(String dir) {
		downloadPath = dir;
	}

	/**
	 * Stores the bytes of uploadPath/params.fileName under a new file id. The upload path is read
	 * now, the copy runs on a worker thread that answers onSuccess(requestId, (fid, fileName)) or
	 * onFailed(requestId, ERROR_FILE_NOT_FOUND / ERROR_IO).
	 */
	public void uploadSmallFile(Map<String, String> params, final HttpResponseListener listener) {
		final long requestId = nextRequestId.getAndIncrement();
		final String fileName = params == null ? null : params.get("fileName");
		final String dir = uploadPath;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (dir == null || fileName == null || fileName.length() == 0 || !new File(dir, fileName).isFile()) {
					listener.onFailed(requestId, ERROR_FILE_NOT_FOUND);
					return;
				}
				String fid = UUID.randomUUID().toString().replace("-", "");
				try {
					copy(new File(dir, fileName), new File(storeDir(), fid));
				} catch (IOException e) {
					listener.onFailed(requestId, ERROR_IO);
					return;
				}
				listener.onSuccess(requestId, new ResponseParameters(fid, fileName));
			}
		});
	}

	/**
	 * Copies the file stored under info "fid" to downloadPath/fid on a worker thread: onAdded,
	 * onProgress, then onStatusChanged with status 4 and that path; status 5 when the fid is
	 * unknown or the copy fails. The download path is read now. "uid" and "token" are not checked.
	 */
	public void download(Map<String, String> info, final DownloadTaskCallBack callback) {
		final String fid = info == null ? null : info.get("fid");
		final String dir = downloadPath;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				DownloadObserverInfo d = new DownloadObserverInfo();
				// Only plain ids name a stored file, so a fid cannot point outside the folders.
				boolean known = dir != null && fid != null && fid.matches("[A-Za-z0-9_-]+")
						&& new File(storeDir(), fid).isFile();
				if (dir != null && fid != null) {
					d.setFilePath(new File(dir, fid).getPath());
				}
				callback.onAdded(d);
				if (known) {
					try {
						copy(new File(storeDir(), fid), new File(dir, fid));
						callback.onProgress(d);
						d.setStatus(STATUS_DONE);
					} catch (IOException e) {
						d.setStatus(STATUS_FAILED);
					}
				} else {
					d.setStatus(STATUS_FAILED);
				}
				callback.onStatusChanged(d);
			}
		});
	}

	private static File storeDir() {
		String dir = System.getProperty("cloud.storage.dir");
		File f = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "cloud-storage");
		f.mkdirs();
		return f;
	}

	/** Writes to a temporary file next to the target and renames it, so readers never see half a file. */
	private static void copy(File from, File to) throws IOException {
		File dir = to.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		File tmp = new File(dir, to.getName() + "." + UUID.randomUUID() + ".part");
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (!tmp.renameTo(to)) {
			to.delete();
			if (!tmp.renameTo(to)) {
				tmp.delete();
				throw new IOException("cannot write " + to);
			}
		}
	}
}
