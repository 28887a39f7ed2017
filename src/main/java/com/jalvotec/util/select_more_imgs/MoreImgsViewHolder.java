/*
 * Row holder for CommonAdapter: it inflates the row layout once, stores itself as the root view's
 * tag so a recycled view leads back to it, and caches child views by ID in a SparseArray. The
 * setters return this so calls can be chained inside convert.
 */
package com.jalvotec.util.select_more_imgs;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * 保存一行中的控件，避免重复 findViewById
 */
public class MoreImgsViewHolder {

	private final SparseArray<View> mViews;
	private View mConvertView;

	private MoreImgsViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// get depends on this tag; a convertView carrying any other tag would fail the cast.
		mConvertView.setTag(this);
	}

	/**
	 * 复用 convertView 中的 ViewHolder，没有时新建
	 */
	static MoreImgsViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new MoreImgsViewHolder(context, parent, layoutId);
		}
		// The layoutId is not checked on reuse, so a recycled view is assumed to come from the
		// same layout.
		return (MoreImgsViewHolder) convertView.getTag();
	}

	View getConvertView() {
		return mConvertView;
	}

	/**
	 * 通过控件的 Id 获取控件，没有时加入 mViews
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// A lookup that finds nothing stores null, so the same ID is searched for again on the
			// next call.
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	/**
	 * 为 ImageView 设置图片资源
	 */
	public MoreImgsViewHolder setImageResource(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	/**
	 * 为 ImageView 显示本地图片
	 */
	public MoreImgsViewHolder setImageByUrl(int viewId, String localPath) {
		ImageView view = getView(viewId);
		// The local path is wrapped as a file URI for Universal Image Loader, whose ImageLoader
		// must already be initialised.
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(localPath), view);
		return this;
	}
}
