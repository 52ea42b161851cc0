package com.zalrelor.uac.android.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Avatar cache file naming and lookup, and compositing of a photo with a mask and an edge overlay.
 */
public class PhotoUtil {
	
	private static final String TAG = "PhotoUtil";
	
	/**
	 * Decoded resources keyed by resource id; weak references let the GC reclaim a bitmap, after
	 * which getBitmap decodes it again.
	 */
	private static SparseArray<WeakReference<Bitmap>> sBitmap = new SparseArray<WeakReference<Bitmap>>();
	
	/**
	 * Synchronized because the SparseArray is shared and not thread-safe. A cleared reference is
	 * treated as a miss and the id is decoded and stored again.
	 */
	private static synchronized Bitmap getBitmap(Context context, int resId) {
		Bitmap bitmap = null;
		WeakReference<Bitmap> reference = sBitmap.get(resId);
		if (reference != null) {
			bitmap = reference.get();
		}
		if (bitmap == null){
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					resId);
			sBitmap.put(resId, new WeakReference<Bitmap>(bitmap));
		}
		return bitmap;
	}
	/**
	 * All three bitmaps are squared to width x width first, so mask, edge and source share one
	 * size before merging.
	 */
	public static Bitmap createMaskBitmap(Bitmap maskBitmap,Bitmap edgeBitmap,Bitmap srcBitmap,int width){
		return createMaskBitmap(scaleBitmap(maskBitmap, width), scaleBitmap(edgeBitmap, width), scaleBitmap(srcBitmap, width));
	}
	public static String createCacheFilepath(String uid,String photourl) {
		String filePath = SystemUtils.getExtCacheDirectory();
		StringBuffer fileName = new StringBuffer(uid);
		fileName.append("_");
		String photoName=photourl;
		// "faceImage.jpg" is used as the name as it stands; any other value goes through
		// getFileNameByUrl.
		if(!(TextUtils.equalsIgnoreCase(photourl, "faceImage.jpg")) )
			photoName=getFileNameByUrl(photourl);
		if (!TextUtils.isEmpty(photoName))
			fileName.append(photoName);
		File photoFile = new File(filePath, fileName.toString());
		return photoFile.getAbsolutePath();
	}
	
	// 删除uid所有头像文件
	public static String deleteCacheFile(String uid){
		String filePath = SystemUtils.getExtCacheDirectory();
			File cacheDir = new File(filePath);
			File[] childFiles = cacheDir.listFiles();
			if(childFiles != null && childFiles.length > 0){
				final int length = childFiles.length;
				for(int i=0;i<length;i++){
					File childFile = childFiles[i];
					String childFileName = childFile.getName();
					// 文件名为 uid + "_" + 图片名，带上 "_" 才不会删到以此 uid 开头的其他用户
					if(childFileName.startsWith(uid + "_")){
						if(childFile.isFile()){
							childFile.delete();
						}
					}
				}
			}
			// Always returns null.
			return null;
	}
	/**
	 * True only when the first cached file for uid has exactly the path that the URL would
	 * produce; a different or changed URL counts as stale.
	 */
	public static boolean checkCacheAndUrl(String uid,String photourl) {
		String localFilePath = getCacheFilepath(uid);
		if(localFilePath==null){
			return false;
		}else{
			String cacheFilePath = createCacheFilepath(uid, photourl);
			if(cacheFilePath.equals(localFilePath)){
				return true;
			}else
				return false;
		}
	}
	public static String getCacheFilepath(String uid) {
		String filePath = SystemUtils.getExtCacheDirectory();
		try{
			File cacheDir = new File(filePath);
			if(!cacheDir.exists()){
				cacheDir.mkdir();
			}
			// listFiles order is not defined, so with several files for one uid any one of them
			// may be returned.
			File[] childFile = cacheDir.listFiles();
			if(childFile!=null&&childFile.length>0){
				final int length = childFile.length;
				for(int i=0;i<length;i++){
					String childFileName = childFile[i].getName();
					if(childFileName.startsWith(uid + "_")){
						return childFile[i].getAbsolutePath();
					}
				}
			}else
				return null;
		}catch(Exception e){
			LogUtil.w(TAG, "getCacheFilepath error" + e);
			return null;
		}
		// Reached when no file name starts with uid + "_".
		return null;
	}
	// 根据掩模资源和背景资源创建掩模，并将掩模和图片进行合并
	public static Bitmap createMaskBitmap(Context context, int maskResId,
			int edgeResId, Bitmap srcBitmap, final int width) {
		// 检查入参正确性
		if (maskResId > 0 && edgeResId > 0) {
			// 创建掩模资源图片
			Bitmap maskBitmap = getBitmap(context, maskResId);

			Bitmap edgeBitmap = getBitmap(context, edgeResId);
			return createMaskBitmap(maskBitmap, edgeBitmap, srcBitmap, width);
		}
		return srcBitmap;

	}
	/**
	 * Bitmaps already at the target width are returned as they are; otherwise they are
	 * center-cropped and scaled to a width x width square.
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap,final int width ){
		if (bitmap != null && bitmap.getWidth() != width) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap,
					width, width);
		}
		return bitmap;
	}

	/**
	 * Returns null for invalid ids or bytes that cannot be decoded. The decoded bitmap is recycled
	 * after merging, so the caller receives only the merged result.
	 */
	public static Bitmap createMaskBitmap(Context context, int maskResId,
			int edgeResId, byte[] srcBitmapBuffer) {
		// 检查入参正确性
		if (maskResId > 0 && edgeResId > 0) {
			Bitmap resultBitmap = null;
			// 创建掩模资源图片
			Bitmap maskBitmap = getBitmap(context, maskResId);

			Bitmap edgeBitmap = getBitmap(context, edgeResId);
			resultBitmap = BitmapFactory.decodeByteArray(srcBitmapBuffer, 0,
					srcBitmapBuffer.length);
			if (resultBitmap != null) {

				Bitmap bmp = createMaskBitmap(maskBitmap, edgeBitmap,
						resultBitmap);
				resultBitmap.recycle();
				resultBitmap = bmp;
			}
			return resultBitmap;
		}
		return null;
	}

	public static Bitmap createMaskBitmap(Context context, int maskResId,
			int edgeResId, Bitmap srcBitmap) {
		// 检查入参正确性
		if (maskResId > 0 && edgeResId > 0) {

			// 创建掩模资源图片
			Bitmap maskBitmap = getBitmap(context, maskResId);

			Bitmap edgeBitmap = getBitmap(context, edgeResId);
			return createMaskBitmap(maskBitmap, edgeBitmap, srcBitmap);
		}
		return srcBitmap;

	}

	/**
	 * Output has the mask's size. A source that has a different width or height is scaled to the
	 * mask's width and height, so its aspect ratio is not kept.
	 */
	public static Bitmap createMaskBitmap(Bitmap maskBitmap, Bitmap edgeBitmap,
			Bitmap srcBitmap) {
		// 检查入参正确性
		if (maskBitmap == null || edgeBitmap == null || srcBitmap == null) {
			return srcBitmap;
		}
		// 检查srcBitmap的尺寸是否正确
		final int width = maskBitmap.getWidth();
		final int height = maskBitmap.getHeight();
		final int srcWidth = srcBitmap.getWidth();
		Bitmap bm = srcBitmap;
		// A source of another width or height is scaled to the mask's size, so getPixels stays
		// within its bounds.
		if (width != srcWidth || height != srcBitmap.getHeight()) {
			bm = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
		}
		int[] maskBitmapPixels = new int[width * height];
		int[] srcBitmapPixels = new int[width * height];
		// 获取maskBitmap的像素
		maskBitmap.getPixels(maskBitmapPixels, 0, width, 0, 0, width, height);
		// 获取srcBitmap的像素
		bm.getPixels(srcBitmapPixels, 0, width, 0, 0, width, height);
		// 合并map图像
		for (int i = 0; i < maskBitmapPixels.length; i++) {
			// Opaque black in the mask makes the pixel fully transparent. A fully transparent zero
			// mask pixel leaves the source pixel as it is.
			if (maskBitmapPixels[i] == 0xff000000) {
				srcBitmapPixels[i] = 0x00000000;
			} else if (maskBitmapPixels[i] != 0x00000000) {
				// Other mask pixels set the output alpha to 255 minus the mask alpha. For example
				// mask alpha 0x40 gives alpha 0xBF while the source RGB is kept.
				int maskPixel = maskBitmapPixels[i];
				maskPixel &= 0xff000000;
				maskPixel = 0xff000000 - maskPixel;
				srcBitmapPixels[i] &= 0x00ffffff;
				srcBitmapPixels[i] |= maskPixel;
			}
		}
		// 释放（只释放缩放出的副本，调用方的 srcBitmap 不动）
		if (bm != srcBitmap) {
			bm.recycle();
		}
		// 创建合并的srcBitmap
		Bitmap dstBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// 设置像素
		dstBitmap.setPixels(srcBitmapPixels, 0, width, 0, 0, width, height);
		// 创建画板
		Canvas canvas = new Canvas(dstBitmap);
		// 叠加边框图像
		canvas.drawBitmap(edgeBitmap, 0, 0, null);
		return dstBitmap;
	}

	/**
	 * Takes the text from the last "/" before the first "?" up to that "?". For example
	 * "a/b.jpg?v=2" and "a/b.jpg?from=/c" give "b.jpg", and null or empty input gives "".
	 */
	public static String getFileNameByUrl(String url) {
		String fileName = "";
		if (!TextUtils.isEmpty(url)) {
			int index = url.lastIndexOf("/");
			if (index < 0)
				index = -1;
			int last = url.indexOf("?");
			if (last < 0)
				last = url.length();
			// A "/" inside the query does not count: take the last one before the "?".
			if (index > last)
				index = url.lastIndexOf("/", last);
			fileName = url.substring(index + 1, last);
		}
		return fileName;
	}

	/**
	 * The write runs on the calling thread (a worker thread), so the returned path already holds
	 * the photo. photoFile is dereferenced before its null check, so a null file throws here.
	 */
	public static String savePhoto(final File photoFile, final byte[] photoData) {
		final String prefix = "[photoFile:" + photoFile.getAbsolutePath() + "]";
		Executor.RunNoThrowable run = new Executor.RunNoThrowable("saveHeadFile") {

			@Override
			public void rundo() {
				final long start = System.currentTimeMillis();
				if (photoFile != null && photoData != null) {
					FileOutputStream outputStream = null;
					try {
						outputStream = new FileOutputStream(photoFile);
						outputStream.write(photoData);
						outputStream.flush();
						final long millis = (System.currentTimeMillis() - start);
						LogUtil.i(TAG, prefix + "[millis:" + millis
								+ "] save Photo ok");
					} catch (FileNotFoundException e) {
						LogUtil.e(TAG, "saveHeadFile error:" + e);
					} catch (IOException e) {
						LogUtil.e(TAG, "saveHeadFile error:" + e);
					} catch (Exception e) {
						LogUtil.e(TAG, "saveHeadFile error:" + e);
					} finally {
						if (outputStream != null) {
							try {
								outputStream.close();
								outputStream = null;
							} catch (IOException e) {
								LogUtil.e(TAG, "saveHeadFile error:" + e);
							}
						}
					}
				}
			}
		};
		run.run(); // 写完再返回路径，调用方随即按路径读图
		return photoFile.getAbsolutePath();
	}
	
	/**
	 * The name is the MD5 of the whole URL plus ".jpg", so different URLs that end in the same
	 * file name keep separate cache files. A URL without a file name yields the cache directory
	 * itself.
	 */
	public static String createCacheFilepath(String photourl) {
		String filePath = SystemUtils.getExtCacheDirectory();
		StringBuffer fileName = new StringBuffer();
		String photoName=photourl;
		if(!(TextUtils.equalsIgnoreCase(photourl, "faceImage.jpg")) )
			photoName=getFileNameByUrl(photourl);
		if (!TextUtils.isEmpty(photoName)){
			photoName = EncryptUtils.getMD5String(photourl);
			fileName.append(photoName+".jpg");
		}
		File photoFile = new File(filePath, fileName.toString());
		return photoFile.getAbsolutePath();
	}
	
	/**
	 * An existence check only; the contents are not validated.
	 */
	public static boolean checkCacheAndUrl(String photourl){
		String cacheFilePath = createCacheFilepath(photourl);
		return new File(cacheFilePath).exists();
	}
	/**
	 * drawable 转换成bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables with no intrinsic size (such as a color) report -1: draw them into 1x1.
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		// Opaque drawables use RGB_565 to halve memory; anything with transparency needs
		// ARGB_8888.
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE?
				Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
