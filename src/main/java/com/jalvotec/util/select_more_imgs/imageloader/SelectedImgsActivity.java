/*
 * Full-screen picker that queries MediaStore on a worker thread for JPEG and PNG files, newest
 * first, groups them by parent folder and keeps the folder with the most files. The worker posts
 * Scan_Finish to mHandler; the main-thread handler then builds SelectedImgsAdapter over that
 * folder and the shared Keys.mSelectedImage list. The adapter gets mHandler and can post
 * SelectedChanged to refresh the counter. The counter and the Done button both read
 * Keys.mSelectedImage, and Done reopens Cricle_Publish_Activity with CLEAR_TOP.
 */
package com.jalvotec.util.select_more_imgs.imageloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.cricle.Cricle_Publish_Activity;
import com.jalvotec.util.Keys;
import com.valvitra.guard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片选择：显示手机中图片最多的那个文件夹，选中的图片放在 Keys.mSelectedImage
 */
@SuppressLint("HandlerLeak")
public class SelectedImgsActivity extends Activity {
	private static final String TAG = "SelectedImgsActivity";

	/**
	 * Codes handled by mHandler; SelectedChanged comes from the adapter, which is given mHandler
	 * in its constructor.
	 */
	private static final int SelectedChanged = 1;	// SelectedImgsAdapter 发来的选择变化
	private static final int Scan_Finish = 2;		// 扫描图片完成

	private Context mContext;
	private GridView mGridView;
	private TextView TV_Dir_Name, TV_Selected_Count;
	private Button Btn_Done;
	private SelectedImgsAdapter mAdapter;

	// 图片最多的文件夹，及其中的图片文件名
	private String mDirPath = "";
	/**
	 * Written by the scan thread just before it sends Scan_Finish, and read only after that
	 * message arrives.
	 */
	private List<String> mImgs = new ArrayList<String>();

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SelectedChanged:
				Show_Selected_Count();
				break;
			case Scan_Finish:
				Log.i(TAG, "扫描完成，文件夹：" + mDirPath + "，图片数：" + mImgs.size());
				if (mImgs.size() == 0) {
					Toast.makeText(mContext, "没有扫描到图片", Toast.LENGTH_SHORT).show();
				}
				TV_Dir_Name.setText(new File(mDirPath).getName());
				mAdapter = new SelectedImgsAdapter(mContext, mHandler, mImgs,
						R.layout.select_imgs_grid_item, mDirPath, Keys.mSelectedImage);
				mGridView.setAdapter(mAdapter);
				Show_Selected_Count();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
		setContentView(R.layout.select_imgs_activity);
		mContext = this;

		mGridView = (GridView) findViewById(R.id.id_gridView);
		TV_Dir_Name = (TextView) findViewById(R.id.tv_dir_name);
		TV_Selected_Count = (TextView) findViewById(R.id.tv_selected_count);
		Btn_Done = (Button) findViewById(R.id.btn_done);
		Btn_Done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "选择完成：" + Keys.mSelectedImage.size() + " 张");
				// 发布页在 onCreate 中读取 Keys.mSelectedImage，已经打开的发布页要关闭后重新打开
				Intent intent = new Intent();
				intent.setClass(mContext, Cricle_Publish_Activity.class);
				// CLEAR_TOP finishes the activities above an existing publish page and, in the
				// standard launch mode, recreates that page, so its onCreate runs again.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		// Called before scanning, so picks kept from an earlier visit are counted at once.
		Show_Selected_Count();

		Scan_Images();
	}

	/**
	 * 显示已选图片数
	 */
	private void Show_Selected_Count() {
		TV_Selected_Count.setText("已选 " + Keys.mSelectedImage.size() + "/9 张");
	}

	/**
	 * 子线程扫描手机中的图片，找出图片最多的文件夹
	 */
	private void Scan_Images() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, List<String>> DirMap = new HashMap<String, List<String>>();
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = getContentResolver();
				Cursor mCursor = null;
				try {
					// Only the file path column is read; the selection matches either MIME type,
					// and the sort puts the most recently modified first, so each folder's list
					// keeps that order.
					mCursor = mContentResolver.query(mImageUri, new String[] { MediaStore.Images.Media.DATA },
							MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
							new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				} catch (Exception e) {
					Log.e(TAG, "读取图片库出错：" + e.toString());
				}
				if (mCursor != null) {
					while (mCursor.moveToNext()) {
						// The DATA column holds a file path; rows without one, or whose path has
						// no parent folder, are skipped.
						String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
						if (path == null) {
							continue;
						}
						File parentFile = new File(path).getParentFile();
						if (parentFile == null) {
							continue;
						}
						String dirPath = parentFile.getAbsolutePath();
						List<String> names = DirMap.get(dirPath);
						if (names == null) {
							names = new ArrayList<String>();
							DirMap.put(dirPath, names);
						}
						// Only file names are kept per folder; the folder path is passed to the
						// adapter separately.
						names.add(new File(path).getName());
					}
					mCursor.close();
				}

				// 图片最多的文件夹
				String MaxDir = "";
				List<String> MaxImgs = new ArrayList<String>();
				// Strict greater-than keeps the first folder reached on a tie, and HashMap order
				// is unspecified, so the choice among equal-sized folders is arbitrary. With no
				// images, MaxImgs stays an empty list.
				for (String dirPath : DirMap.keySet()) {
					if (DirMap.get(dirPath).size() > MaxImgs.size()) {
						MaxDir = dirPath;
						MaxImgs = DirMap.get(dirPath);
					}
				}
				// Both fields are replaced before the message is sent, so the handler sees the
				// folder and its names from the same scan.
				mDirPath = MaxDir;
				mImgs = MaxImgs;
				mHandler.sendEmptyMessage(Scan_Finish);
			}
		}).start();
	}
}
