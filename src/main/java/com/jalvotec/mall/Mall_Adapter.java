/*
 * Binds each GoodsInfo in a list to a reused goods_list_item row for a ListView. getView fills the
 * text fields, hides the area, seller and level labels when their values are empty, and shows both
 * prices with the original one struck through. The row's image is fetched by the shared
 * ImageLoader into one of two image views, chosen by the Banner field, while a loading animation
 * plays that the completion callback clears. Tapping a row posts a message carrying the product's
 * ID and name to the Handler given at construction.
 */
package com.jalvotec.mall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotec.util.URLs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galdeno.GoodsInfo;
import com.valvitra.guard.R;

import java.util.List;

public class Mall_Adapter extends BaseAdapter {
	protected static final String TAG = "Mall_Adapter";
	private Context mContext;
	
	/**
	 * Receives the Goods_Detailed message sent from each row's click listener.
	 */
	private Handler mHandler;
	private List<GoodsInfo> list;
	/**
	 * One Animation instance is loaded once and attached to every row's image view while its
	 * picture loads.
	 */
	private Animation animation;
	private ImageLoader imageLoader;

	/**
	 * The receiving Handler must switch on this same value, 6, to open the details.
	 */
	private static final int Goods_Detailed = 6;//查看商品详情

	public Mall_Adapter(Context context, Handler handler, List<GoodsInfo> list) {
		this.list = list;
		mContext = context;
		mHandler = handler;
		
		animation = AnimationUtils.loadAnimation(context, R.anim.loading);//载入动画特效
		
		LinearInterpolator lin = new LinearInterpolator();//设定为线性变化
		animation.setInterpolator(lin);
		
		// Returns the library's shared loader, which must already have been configured with init
		// before displayImage is called.
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public int getCount() {
		// The list is kept by reference, so rows added or removed by its owner appear after
		// notifyDataSetChanged.
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Caches the findViewById results in the row's tag, so a recycled row skips the lookups.
	 */
	private static class ViewHolder {
		TextView  mProductName;
		TextView  Special_Tips;
		TextView  mKeyword;

		TextView  mArea;
		TextView  mLevel;
		TextView  mSeller;

		TextView  mSaleprice;
		TextView  mDiscountPrice;
		ImageView mImageView;
		ImageView mImageViewBanner;
		ImageView mImg_Ticket;
		RelativeLayout mRL_Item;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// A null convertView means a new row is inflated and its holder is stored as the tag; a
		// recycled row reads that holder back.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.goods_list_item, null);

			viewHolder = new ViewHolder();

			//基础
			viewHolder.mProductName = (TextView) convertView.findViewById(R.id.tv_GoodsName);
			viewHolder.Special_Tips = (TextView) convertView.findViewById(R.id.tv_special_tips);
			viewHolder.mKeyword 	= (TextView) convertView.findViewById(R.id.tv_Keyword);

			//详情
			viewHolder.mSaleprice   = (TextView) convertView.findViewById(R.id.tv_saleprice);
			viewHolder.mDiscountPrice 	= (TextView) convertView.findViewById(R.id.tv_discount_price);
			viewHolder.mSeller   = (TextView) convertView.findViewById(R.id.tv_seller);

			viewHolder.mArea 		= (TextView) convertView.findViewById(R.id.tv_product_area);
			viewHolder.mLevel 		= (TextView) convertView.findViewById(R.id.tv_goods_level);

			viewHolder.mImageView 	= (ImageView) convertView.findViewById(R.id.iv_image);
			viewHolder.mImageViewBanner 	= (ImageView) convertView.findViewById(R.id.iv_image_banner);
			viewHolder.mImg_Ticket 	= (ImageView) convertView.findViewById(R.id.iv_ticket);

			viewHolder.mRL_Item 	= (RelativeLayout) convertView.findViewById(R.id.RL_item);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		GoodsInfo singleRowPost = list.get(position);

		//定义属性变量
		final int ProductID 		= singleRowPost.ProductID;	//产品ID
		final String Product 		= singleRowPost.Product;	//产品名称
		final String Special_Tips 	= singleRowPost.Special_Tips;	//特别提示
		final String Icon_File 		= singleRowPost.Icon_File;	//小图标
		String Keyword 			= singleRowPost.Keyword;	//关键词
		// 0 selects the small icon view and 1 selects the wide banner view.
		int Banner 				= singleRowPost.Banner;	//0 - 小图标，1 - 横幅图片

		double OrgPrice = singleRowPost.OrgPrice;	//原价
		double DisPrice = singleRowPost.DisPrice;	//折扣价

		viewHolder.mProductName.setText(Product);
		viewHolder.mKeyword.setText(Keyword);
		viewHolder.Special_Tips.setText(Special_Tips);

		// Both branches set the visibility, because a recycled row may still carry the state of an
		// earlier item.
		if (singleRowPost.Area.equals("")) {
			viewHolder.mArea.setVisibility(View.GONE);
		} else {
			viewHolder.mArea.setVisibility(View.VISIBLE);
			viewHolder.mArea.setText(singleRowPost.Area);
		}

		if (singleRowPost.Seller.equals("")) {
			viewHolder.mSeller.setVisibility(View.GONE);
		} else {
			viewHolder.mSeller.setVisibility(View.VISIBLE);
			viewHolder.mSeller.setText(singleRowPost.Seller);
		}

		if (singleRowPost.GoodsLevel.equals("")) {
			viewHolder.mLevel.setVisibility(View.GONE);
		} else {
			viewHolder.mLevel.setVisibility(View.VISIBLE);
			viewHolder.mLevel.setText(singleRowPost.GoodsLevel);
		}

		// Concatenating a double uses Java's default formatting, so 12.5 shows as "￥12.5" and 12
		// shows as "￥12.0".
		viewHolder.mDiscountPrice.setText("￥" +  DisPrice);
		viewHolder.mDiscountPrice.setTextColor(Color.RED);

		//原价加删除线显示
		viewHolder.mSaleprice.setText("￥" + OrgPrice);
		// setFlags replaces every existing paint flag with these two.
		viewHolder.mSaleprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint. ANTI_ALIAS_FLAG);

		//1、标准图片
		String full_url = URLs.ImgSrv_Goods + "/" + Icon_File;

		if (Banner == 0 ){
			viewHolder.mImageViewBanner.setVisibility(View.GONE);
			viewHolder.mImageView.setVisibility(View.VISIBLE);

			// The URL becomes the tag so the completion callback can confirm that this view still
			// belongs to the image it loaded.
			viewHolder.mImageView.setTag(full_url);
			viewHolder.mImageView.setAnimation(animation);

			imageLoader.displayImage(full_url, viewHolder.mImageView,URLs.DownLoadImgOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// findViewWithTag checks the view itself first, so it returns null once the
					// view has been rebound to another URL, and the animation is then left
					// running.
					ImageView imageView = (ImageView) view.findViewWithTag(imageUri);
					if (imageView != null) {
						imageView.clearAnimation();//清除动画
					}
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
				}
			});

		} else if (Banner == 1 ){
			// Same steps as the icon branch, applied to the banner view; any other Banner value
			// leaves both views as the recycled row had them.
			viewHolder.mImageView.setVisibility(View.GONE);
			viewHolder.mImageViewBanner.setVisibility(View.VISIBLE);

			viewHolder.mImageViewBanner.setTag(full_url);
			viewHolder.mImageViewBanner.setAnimation(animation);

			imageLoader.displayImage(full_url, viewHolder.mImageViewBanner,URLs.DownLoadImgOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ImageView imageView = (ImageView) view.findViewWithTag(imageUri);
					if (imageView != null) {
						imageView.clearAnimation();//清除动画
					}
				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
				}
			});

		}

		// The listener is replaced on every bind, so a tap always sends the ID and name of the
		// item now shown in the row.
		viewHolder.mRL_Item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "点击中：" + ProductID + "," + Product);

				// The Bundle keys "ProductID" and "Product" must match the ones the Handler reads.
				Message m = new Message();
				m.what= Goods_Detailed;
				Bundle bundle = new Bundle();
				bundle.putInt("ProductID", ProductID);
				bundle.putString("Product", Product);

				m.setData(bundle);
				mHandler.sendMessage(m);
			}
		});

		return convertView;
	}
	
}
