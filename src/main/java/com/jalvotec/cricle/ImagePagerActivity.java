/*
 * Shows a list of post images full screen in a swipeable pager, starting at a chosen index, with a
 * "current/total" label kept in step with the page. The list and the start index arrive as intent
 * extras. Each page is an ImageView loaded from the image server base address plus the relative
 * path.
 */
package com.jalvotec.cricle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.util.URLs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvitra.guard.R;

import java.util.ArrayList;

/**
 * 全屏查看茶友圈图片：image_urls 为图片列表，image_index 为开始显示的序号
 */
public class ImagePagerActivity extends Activity {
	private static final String TAG = "ImagePagerActivity";

	private Context mContext;
	private ViewPager mPager;
	private TextView TV_Indicator;
	private ArrayList<String> urls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
		setContentView(R.layout.image_pager);
		mContext = this;

		// ListItemAdapter 以 Serializable 放入 ArrayList<String>
		@SuppressWarnings("unchecked")
		ArrayList<String> image_urls = (ArrayList<String>) getIntent().getSerializableExtra("image_urls");
		// Without the extra, the list stays empty and the pager shows no pages.
		if (image_urls != null) {
			urls = image_urls;
		}
		int pagerPosition = getIntent().getIntExtra("image_index", 0);
		Log.i(TAG, "图片数：" + urls.size() + "，从第 " + (pagerPosition + 1) + " 张开始");

		mPager = (ViewPager) findViewById(R.id.pager);
		TV_Indicator = (TextView) findViewById(R.id.indicator);

		mPager.setAdapter(new ImagePagerAdapter());
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Show_Indicator(position);
			}
		});
		mPager.setCurrentItem(pagerPosition);
		// Reads the pager's own current item so the label matches the page actually shown; e.g.
		// index 2 of 5 shows "3/5".
		Show_Indicator(mPager.getCurrentItem());
	}

	/**
	 * 显示 "第几张/共几张"
	 */
	private void Show_Indicator(int position) {
		TV_Indicator.setText((position + 1) + "/" + urls.size());
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view, so an identity comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// 原图
			ImageLoader.getInstance().displayImage(URLs.ImgSrv_Publish + urls.get(position), imageView,
					URLs.DownLoadImgOptions);
			// The new page is added to the container at full size before being returned as its
			// key.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages that leave the pager's range are removed from the container; the adapter keeps
			// no cache.
			container.removeView((View) object);
		}
	}
}
