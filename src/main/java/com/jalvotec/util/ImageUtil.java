/*
 * Static helpers for image files: decoding a file downscaled by a power-of-two sample size,
 * writing a Bitmap as JPEG into a cache folder on external storage named after the last segment of
 * Keys.PK_Name, and deleting a directory tree.
 */
package com.jalvotec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	protected static final String TAG = "ImageUtil";

	/**
	 * 按要求的大小采样读取图片，防止内存溢出
	 */
	public static Bitmap DecodeBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		//先只读取图片尺寸
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;
		// The sample size doubles while halving the image once more still leaves both sides at or
		// above the request. Example: a 4000x3000 file with 720x720 requested gives halves of
		// 2000x1500; sizes 1 and 2 pass, at 4 the sides 500 and 375 fall below 720, so
		// inSampleSize is 4 and the decoded size is about 1000x750.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 把要发表的图片以 JPEG 保存到 SD卡/包名最后一段/cache/ 下，返回文件路径
	 * PublishUtil 发表后清空该目录
	 */
	public static String SavePublishImgToSD(Bitmap bmp, String fileName, int quality) {
		// Keys.PK_Name must already be set; with no dot in it, lastIndexOf returns -1 and the
		// whole name is used. A file with the same name is overwritten.
		String ImgSavePath = Keys.PK_Name.substring(Keys.PK_Name.lastIndexOf(".") + 1);
		File dir = new File(Environment.getExternalStorageDirectory() + "/" + ImgSavePath + "/cache/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
		} catch (IOException e) {
			Log.e(TAG, "保存图片出错：" + file.getPath() + "，" + e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The path is returned whether or not the write threw.
		return file.getPath();
	}

	/**
	 * 删除目录及其中的文件
	 */
	public static void deleteDir(String pPath) {
		File dir = new File(pPath);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subdirectories are emptied first because File.delete removes only empty
					// directories.
					deleteDir(file.getPath());
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
	}
}
