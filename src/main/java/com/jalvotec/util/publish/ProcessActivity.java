/*
 * Activity with no layout that does all its work in onCreate on the main thread and finishes at
 * once. It decodes the image named by the "path" extra, scales it so its longer side fits the
 * limit, and writes it as a JPEG at quality 80 through ImageUtil.SavePublishImgToSD. A missing
 * extra or an undecodable file ends with RESULT_CANCELED and no result Intent.
 */
package com.jalvotec.util.publish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.jalvotec.util.ImageUtil;
import com.jalvotec.util.Keys;
import com.callatix.WeiXinUtil;

/**
 * 处理要发布的图片：读取 "path" 指定的图片，缩放到 Keys.Publish_Img_Max_Size 以内，
 * 保存后通过 "pathProcess" 返回新图片的路径
 */
public class ProcessActivity extends Activity {
	private static final String TAG = "ProcessActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String path = getIntent().getStringExtra("path");
		Log.i(TAG, "处理图片：" + path);

		Bitmap bmp = null;
		if (path != null) {
			// Sampling uses powers of two and stops while both sides still reach the limit, so the
			// decoded bitmap is often larger than the limit and the scaling below is still needed.
			bmp = ImageUtil.DecodeBitmapFromFile(path, Keys.Publish_Img_Max_Size, Keys.Publish_Img_Max_Size);
		}
		if (bmp == null) {
			Log.e(TAG, "无法读取图片：" + path);
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// 长边超过 Publish_Img_Max_Size 时等比缩小
		int src_Width = bmp.getWidth();
		int src_Height = bmp.getHeight();
		int max_Side = Math.max(src_Width, src_Height);
		if (max_Side > Keys.Publish_Img_Max_Size) {
			// Example with a limit of 720: a 1000x750 bitmap gives a ratio of 0.72 and an output
			// of 720x540. Math.max(1, ...) keeps a very thin side from truncating to zero.
			float CompressionRatio = (float) Keys.Publish_Img_Max_Size / max_Side;//压缩比例
			int dst_Width = Math.max(1, (int) (src_Width * CompressionRatio));
			int dst_Height = Math.max(1, (int) (src_Height * CompressionRatio));
			Log.d(TAG, "压缩比：" + CompressionRatio + "原始大小：" + src_Width + "x" + src_Height
					+ ",压缩后大小：" + dst_Width + "x" + dst_Height);
			Bitmap ScaledBmp = Bitmap.createScaledBitmap(bmp, dst_Width, dst_Height, true);
			// createScaledBitmap can return the same object when the size is unchanged, so the
			// source is recycled only when a new bitmap came back.
			if (ScaledBmp != bmp) {
				bmp.recycle();
			}
			bmp = ScaledBmp;
		}

		String pathProcess = ImageUtil.SavePublishImgToSD(bmp, "process_" + WeiXinUtil.genOutTradNo() + ".jpg", 80);
		Log.i(TAG, "处理后的图片：" + pathProcess);

		Intent intent = new Intent();
		intent.putExtra("pathProcess", pathProcess);
		setResult(RESULT_OK, intent);
		finish();
	}
}
