/*
 * Returns a local file path for an image URL and downloads each image only once. If a file already
 * exists at the cache path derived from the URL, that path is returned directly. Otherwise the
 * bytes are fetched through HTTPTransporter and written to that path.
 */
package com.zalrelor.uac.android.gameassistplug.message;

import com.zalrelor.uac.android.common.http.HTTPTransporter;
import com.zalrelor.uac.android.common.util.LogUtil;
import com.zalrelor.uac.android.common.util.PhotoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 下载菜单图标到缓存目录，返回本地文件路径。在工作线程中调用（会阻塞）。
 */
public class LoadImageService {

	private static final String TAG = "LoadImageService";

	/**
	 * 已缓存时直接返回路径；下载失败返回 null。
	 */
	public String getImageURI(String url) throws IOException {
		File imageFile = new File(PhotoUtil.createCacheFilepath(url));
		if (imageFile.exists()) {
			return imageFile.getAbsolutePath();
		}
		// A one-element array lets the anonymous listener hand back the bytes. It is read as soon
		// as download returns, so the callback must already have run by then. Any rcode other than
		// 0 leaves it null.
		final byte[][] body = new byte[1][];
		HTTPTransporter.createTransporter().download(url, new HTTPTransporter.OnDownloadListener() {
			@Override
			public void onDownload(int rcode, byte[] data) {
				LogUtil.d(TAG, "[url:" + url + "] download icon result(" + rcode + ")");
				if (0 == rcode) {
					body[0] = data;
				}
			}
		}, null);
		if (null == body[0]) {
			return null;
		}
		FileOutputStream outputStream = new FileOutputStream(imageFile);
		try {
			outputStream.write(body[0]);
		} finally {
			outputStream.close();
		}
		return imageFile.getAbsolutePath();
	}
}
