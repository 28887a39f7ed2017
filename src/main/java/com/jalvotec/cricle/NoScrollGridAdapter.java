/*
 * Supplies the thumbnail cells for one post's image grid. Each cell asks the image server for a
 * thumbnail URL built from the image count and file name. A loading animation shared by all cells
 * runs until ImageLoader reports the image loaded. When there is exactly one image, the cell is
 * then resized to the bitmap's own size.
 */
package com.jalvotec.cricle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valvitra.guard.R;

import java.util.ArrayList;

public class NoScrollGridAdapter extends BaseAdapter {
	protected static final String TAG = "NoScrollGridAdapter";
	private Context ctx;
	private ArrayList<String> imageUrls;
	private Animation animation;
	private ImageLoader imageLoader;

	public NoScrollGridAdapter(Context ctx, ArrayList<String> urls) {
		this.ctx = ctx;
		this.imageUrls = urls;
		// One animation instance is shared by every cell of this adapter, so all loading cells
		// spin together.
		animation = AnimationUtils.loadAnimation(ctx, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		// Each branch ends up returning the list's size.
		if (imageUrls.size() == 6) {
			return 6;
		} else if (imageUrls.size() == 9) {
			return 9;
		} else {
			return (imageUrls == null) ? 0 : imageUrls.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell is inflated on every call, so no view state carries over between positions.
		View view = View.inflate(ctx, R.layout.item_gridview, null);
		final ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
		// 取缩略图
		String full_url = URLs.Image_Server + URLs.Tea_show_thumbnail + "?imgages=" + imageUrls.size() + "&img="
				+ imageUrls.get(position) + ".thumbnail";
		// The view is tagged with its URL so the load callback can find it by tag. For 3 images
		// and file "a", the URL ends with "?imgages=3&img=a.thumbnail".
		imageView.setTag(full_url);
		imageView.setAnimation(animation);
		imageLoader.displayImage(full_url, imageView, URLs.DownLoadImgOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// 获得当前缩略图的尺寸
				int h = loadedImage.getHeight(); // 高度
				int w = loadedImage.getWidth(); // 宽度
				ImageView imageView = (ImageView) view.findViewWithTag(imageUri);
				if (imageView != null) {
					imageView.clearAnimation();
					// 获得当前显示图片的控件的属性，方便对其进行修改
					ViewGroup.LayoutParams para = imageView.getLayoutParams();
					// With a single image the cell takes the bitmap's pixel size, for example 400
					// by 300. Other counts leave the layout params as they were.
					if (imageUrls.size() == 1) {
						// 只有一个图片的情况下，设置宽高为图片的大小
						para.height = h;
						para.width = w;
					} else if (imageUrls.size() > 3) {
						// 如果多于3个图，根据屏幕的大小计算图的大小
						int i = (Keys.PixelsWidth - 200) / 3;
					} else {
						int i = (Keys.PixelsWidth - 200) / imageUrls.size();
					}
					imageView.setLayoutParams(para);
				}
			}

		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
			}
		});
		return view;
	}
}
