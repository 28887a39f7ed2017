/*
 * Binds a list of GoodsDetail records to rows that show a product image and an optional
 * description. Rows are reused through a DetailViewHolder kept in the row's tag. Each image URL is
 * the goods-detail image prefix plus the item's sub path and file name. A loading animation shared
 * by all rows runs until ImageLoader reports that row's image loaded.
 */
package com.jalvotec.mall;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.util.URLs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galdeno.GoodsDetail;
import com.valvitra.guard.R;

import java.text.DecimalFormat;
import java.util.List;

public class MallDetailAdapter extends BaseAdapter {
	private Context mContext;
	private static final String TAG = "MallDetailAdapter";
	private List<GoodsDetail> GoodsDetail_List;
	DecimalFormat df = new DecimalFormat("0.00");
	private Animation animation;
	private boolean mBusy = false;
	private ImageLoader imageLoader;

	public MallDetailAdapter(Context context, List<GoodsDetail> GoodsDetail_List) {
		mContext = context;
		this.GoodsDetail_List = GoodsDetail_List;
		animation = AnimationUtils.loadAnimation(context, R.anim.loading);
		LinearInterpolator lin = new LinearInterpolator();
		animation.setInterpolator(lin);
		imageLoader = ImageLoader.getInstance();
	}

	public void setFlagBusy(boolean busy) {
		this.mBusy = busy;
	}

	@Override
	public int getCount() {
		// The list must not be null, because its size is read directly.
		return GoodsDetail_List.size();
	}

	@Override
	public Object getItem(int position) {
		// This returns the position itself rather than the GoodsDetail at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * ViewHolder静态类
	 */
	static class DetailViewHolder {
		ImageView mImageView;
		TextView mDescribe;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder viewHolder;
		// A new row is inflated once and its two child views are cached. A recycled row takes them
		// back from its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.goods_list_item_detail, null);
			viewHolder = new DetailViewHolder();
			viewHolder.mDescribe = (TextView) convertView.findViewById(R.id.tv_Keyword);
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.iv_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DetailViewHolder) convertView.getTag();
		}
		GoodsDetail info = this.GoodsDetail_List.get(position);
		int i = info.ProductID;
		String Sub_Path = info.Sub_Path;
		String Pic_File = info.Img_File;
		String Depiction = info.Depiction;
		viewHolder.mDescribe.setText(Depiction);
		// The description is hidden when it is null, the text "null" or blank after trimming. For
		// example, "  " is hidden.
		if (Depiction == null || Depiction.trim().equals("null") || Depiction.trim().equals("")) {
			viewHolder.mDescribe.setVisibility(View.GONE);
		} else {
			viewHolder.mDescribe.setVisibility(View.VISIBLE);
		}
		// For a sub path "tea" and a file "a.jpg", the URL is the prefix followed by "tea/a.jpg".
		String full_url = URLs.ImgSrv_Goods_Detail + Sub_Path + "/" + Pic_File;
		// The URL tag lets the callback check the view is still bound to this image. If the row
		// was recycled for another URL, findViewWithTag returns null and the animation is left
		// running.
		viewHolder.mImageView.setTag(full_url);
		// The animation object is shared by all rows of this adapter.
		viewHolder.mImageView.setAnimation(animation);
		this.imageLoader.displayImage(full_url, viewHolder.mImageView, URLs.DownLoadImgOptions,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						ImageView imageView = (ImageView) view.findViewWithTag(imageUri);
						if (imageView != null) {
							imageView.clearAnimation();
						}
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
					}
				});
		return convertView;
	}
}
