/*
 * Binds each article in the list it is given to a row showing the title and an icon loaded by
 * ImageLoader, and turns a click on a row into a message for the handler passed in. Car_Fragment
 * passes its own list object, so after that fragment refills the list and calls
 * notifyDataSetChanged, these rows redraw. Rows are recycled through a ViewHolder kept as the row
 * view's tag.
 */
package com.car;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.util.AutoListView;
import com.jalvotec.util.URLs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galdeno.ArticleInfo;
import com.valvitra.guard.R;

import java.util.List;

public class Car_Adapter extends BaseAdapter {
	protected static final String TAG = "Article_Adapter";
	private List<ArticleInfo> list;
	private AutoListView mListView;
	private Context mContext;
	private ViewHolder holder;
	/**
	 * The message code has to match the case in the receiving handler; Car_Fragment switches on
	 * the same value 0x006.
	 */
	private static final int Detailed_Article = 0x006;
	private String ImgSavePath;
	private Handler mHandler;

	public Car_Adapter(Context context, Handler myHandler,
			List<ArticleInfo> list, AutoListView listView) {
		this.list = list;
		this.mListView = listView;
		this.mContext = context;
		mHandler = myHandler;
		
		// Last segment of the package name with a leading slash, e.g. "com.valvitra.guard" gives
		// "/guard".
		ImgSavePath="/"+mContext.getPackageName().substring(mContext.getPackageName().lastIndexOf(".")+1);
	}

	@Override
	public int getCount() {
		// Reads the list size on each call, so the count follows whatever the owner of the list
		// has put in it.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView reads rows straight from the list instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated once and its child views are looked up once and cached in the
		// holder; a recycled row gets its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.article_listview_item, null);
			holder.ArticleTitle = (TextView) convertView.findViewById(R.id.article_title);
			holder.mIcon_Image = (ImageView) convertView.findViewById(R.id.icon_image);
			holder.mLL_Item=(LinearLayout)convertView.findViewById(R.id.RL_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ArticleInfo info = list.get(position);
		final String ArticleID = info.ArticleID;
		final String ArticleTiTle = info.Title;
		final String ArticleType = info.ArticleType;
		final String Icon_File=info.Icon_File;
		final String WriteTime=info.WriteTime;
		// URLs.ImgSrv_Article is replaced by Car_Fragment from each server reply, so the URL
		// depends on when the row is bound. For example, an ImgSrv value X and an Icon_File
		// "a.jpg" give "X/tea_article/a.jpg".
		final String full_url =URLs.ImgSrv_Article+"/"+ Icon_File;

		holder.ArticleTitle.setText(ArticleTiTle);

		holder.mIcon_Image.setTag(full_url);
		ImageLoader.getInstance().displayImage(full_url, holder.mIcon_Image,
				URLs.DownLoadImgOptions);
		// The listener is set again on every bind, so a recycled row sends the ID, title and URL
		// of its current position, not of the row it first showed.
		holder.mLL_Item.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message m = new Message();
                m.what = Detailed_Article;
                // These bundle keys must match the ones read in Car_Fragment's Detailed_Article
                // case.
                Bundle bundle=new Bundle();
                bundle.putString("ArticleID", ArticleID);
                bundle.putString("ArticleTiTle", ArticleTiTle);
                bundle.putString("IconURL", full_url);
                m.setData(bundle);
                mHandler.sendMessage(m);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView ArticleTitle;
		TextView Icon_File;
		TextView ArticleType;
		ImageView mIcon_Image;
		TextView WriteTime;
		LinearLayout mLL_Item;
	}
}
