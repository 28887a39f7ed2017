/*
 * Grid adapter for the images in one folder: each cell shows a file by its full path, and a click
 * toggles whether that image is selected. Selections are stored as full paths (dirPath + "/" +
 * name) in the list passed in by the caller, so the caller sees changes without copying. Every
 * toggle that changes the selection sends message 1 to the caller's handler. At most nine images
 * can be selected.
 */
package com.jalvotec.util.select_more_imgs.imageloader;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvotec.util.select_more_imgs.CommonAdapter;
import com.jalvotec.util.select_more_imgs.MoreImgsViewHolder;
import com.valvitra.guard.R;

import java.util.LinkedList;
import java.util.List;

public class SelectedImgsAdapter extends CommonAdapter<String> {
	private Context mContext;
	/**
	 * The empty list built here is replaced by the constructor's argument.
	 */
	private List<String> mSelectedImage = new LinkedList<String>();
	private Handler mHandler;
	private String mDirPath;
	private static final int SelectedChanged = 1;

	public SelectedImgsAdapter(Context context, Handler handler, List<String> mDatas,
			int itemLayoutId, String dirPath, List<String> mSelectedImage) {
		super(context, mDatas, itemLayoutId);
		mContext = context;
		mHandler = handler;
		mDirPath = dirPath;
		this.mSelectedImage = mSelectedImage;
	}

	@Override
	public void convert(final MoreImgsViewHolder helper, final String item) {
		// 设置no_pic
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		// 设置no_selected
		helper.setImageResource(R.id.id_item_select,
				R.drawable.shape_white);
		// 设置图片
		helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);

		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);

		// Clears any dimming left over from a recycled cell; it is put back below if this path is
		// selected.
		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener() {
			// 选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v) {
				// 已经选择过该图片
				if (mSelectedImage.contains(mDirPath + "/" + item)) {
					// remove(Object) drops the first string equal to this path.
					mSelectedImage.remove(mDirPath + "/" + item);
					mSelect.setImageResource(R.drawable.shape_white);
					mImageView.setColorFilter(null);
				} else {
					int num=mSelectedImage.size();
					// A size above 8 means nine are already selected. For example, at size 9 a
					// tenth click only shows the toast and returns, so no message is sent.
					if (num>8) {
						Toast.makeText(mContext, "您最多只能选择9张图", Toast.LENGTH_SHORT).show();
						return;
					}
					// 未选择该图片
					mSelectedImage.add(mDirPath + "/" + item);
					mSelect.setImageResource(R.drawable.pictures_selected);
					mImageView.setColorFilter(Color.parseColor("#77000000"));
				}
				// Sent after both adding and removing, so the handler can refresh any count it
				// shows.
				mHandler.sendEmptyMessage(SelectedChanged);
			}
		});

		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(mDirPath + "/" + item)) {
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}
}
