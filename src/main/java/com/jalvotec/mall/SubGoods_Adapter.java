/*
 * Binds each SubGoodsInfo in a list to a reused griditem_subgoods cell, showing its name,
 * whole-number prices and weight with spec. The original price is struck through, and it is hidden
 * when it equals the discount price or is 10000 or more.
 */
package com.jalvotec.mall;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdeno.SubGoodsInfo;
import com.valvitra.guard.R;

import java.util.List;

public class SubGoods_Adapter extends BaseAdapter {
	protected static final String TAG = "SubGoods_Adapter";
	private Context mContext;
	
	private Handler mHandler;
	private List<SubGoodsInfo> list;

	public SubGoods_Adapter(Context context, Handler mHandler, List<SubGoodsInfo> list) {
		this.mContext = context;
		this.mHandler = mHandler;
		this.list = list;
	}

	@Override
	public int getCount() {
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

	private static final int Buy_Now = 18;//立即购买
	private static final int Add_To_ShopCart = 19;//加进购物车
	
	/**
	 * Holds the cell's looked-up views in its tag so a recycled cell skips findViewById.
	 */
	private static class ViewHolder {
		TextView    mSubName;
		TextView    mOriginalPrice;
		TextView    mDiscountPrice;
		TextView    mWeight;//重量
		ImageView	mImageView;
		RelativeLayout RL_SubGoods;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_subgoods, null);

			viewHolder = new ViewHolder();

			viewHolder.RL_SubGoods  = (RelativeLayout) convertView.findViewById(R.id.RL_sub_goods);
			viewHolder.mSubName  	= (TextView) convertView.findViewById(R.id.tv_sub_name);
			viewHolder.mOriginalPrice = (TextView) convertView.findViewById(R.id.tv_org_price);
			viewHolder.mDiscountPrice = (TextView) convertView.findViewById(R.id.tv_disprice);
			viewHolder.mWeight   	= (TextView) convertView.findViewById(R.id.tv_weight);
			viewHolder.mImageView 	= (ImageView) convertView.findViewById(R.id.iv_sub_goods_image);

			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		SubGoodsInfo singleRowPost_ = list.get(position);

		//基础
		viewHolder.mSubName.setText(singleRowPost_.SubName);
		// Shrinks the original-price text when the discount price exceeds 999, so a longer pair of
		// prices still fits the cell; other values get size 11.
		if (singleRowPost_.DisPrice >999) {
			viewHolder.mOriginalPrice.setTextSize(7);
		} else {
			viewHolder.mOriginalPrice.setTextSize(11);
		}
		// The cast truncates rather than rounds, so 19.9 shows as "￥19".
		viewHolder.mDiscountPrice.setText("￥" + (int) singleRowPost_.DisPrice);

		// Example: DisPrice 80 and OrgPrice 100 shows "￥100" struck through, while OrgPrice 80 or
		// 12000 hides it.
		if (singleRowPost_.DisPrice == singleRowPost_.OrgPrice || singleRowPost_.OrgPrice >= 10000) {
			viewHolder.mOriginalPrice.setVisibility(View.GONE);
		} else {
			viewHolder.mOriginalPrice.setVisibility(View.VISIBLE);
			viewHolder.mOriginalPrice.setText("￥" + (int) singleRowPost_.OrgPrice);
			viewHolder.mOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint. ANTI_ALIAS_FLAG);
		}
		// Prints the weight, then 克, then the spec in parentheses, e.g. Spec "A" gives "…克(A)".
		viewHolder.mWeight.setText(String.valueOf(singleRowPost_.Weight) + "克(" + singleRowPost_.Spec + ")");

		return convertView;
	}
}
