/*
 * Fills a grid of image cells from file names in one directory. Each cell is reset to a
 * placeholder and an unselected mark, then loaded from mDirPath plus "/" plus the name; tapping an
 * image sends the SelectedChanged message to the caller's handler.
 */
package com.jalvotec.cricle;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.jalvotec.util.select_more_imgs.CommonAdapter;
import com.jalvotec.util.select_more_imgs.MoreImgsViewHolder;
import com.valvitra.guard.R;

import java.util.List;

public class Cricle_Publish_Adapter  extends CommonAdapter<String>{

	private String mDirPath;
	private Context mContext;
	/**
	 * Message code 1 sent to the caller's handler; the message carries no item or position.
	 */
	private static final int SelectedChanged = 1;
	private Handler mHandler;
	
	public Cricle_Publish_Adapter(Context context, Handler mHandler,List<String> mDatas, int itemLayoutId, String dirPath) {
		super(context, mDatas, itemLayoutId);
		this.mContext = context;
		this.mHandler = mHandler;
		this.mDirPath = dirPath;
	}

	@Override
	public void convert(final MoreImgsViewHolder helper,String item) {
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		helper.setImageResource(R.id.id_item_select, R.drawable.picture_unselected);
		helper.setImageByUrl(R.id.id_item_image, mDirPath+"/"+item);
		
		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);
		
		// Clears any color filter left on a reused cell.
		mImageView.setColorFilter(null);
		//设置ImageView的点击事件
		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(SelectedChanged);
			}
		});
	}

}
