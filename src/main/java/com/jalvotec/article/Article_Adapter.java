/*
 * Binds a list of ArticleInfo records to the rows of a list view. Each row shows the title and an
 * icon that ImageLoader fetches from the article image server. Tapping a row posts a message with
 * what 6 to the handler given at construction, carrying the article ID, title and icon URL. The
 * list is held by reference, so the owner changes its contents and then calls
 * notifyDataSetChanged.
 */
package com.jalvotec.article;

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

public class Article_Adapter extends BaseAdapter {
	protected static final String TAG = "Article_Adapter";
	/**
	 * Has to equal the Detailed_Article case that Article_Fragment's handler switches on, or row
	 * taps are ignored.
	 */
	private final static int Detailed_Article=6;

	private ViewHolder holder;
	private List<ArticleInfo> list;
	private Context mContext;
	private Handler mHandler;
	private AutoListView mListView;
	private String  ImgSavePath;

	public Article_Adapter(Context mContext, Handler mHandler,	List<ArticleInfo> list, AutoListView mListView) {

		this.list = list;
		this.mListView = mListView;
		this.mContext = mContext;
		this.mHandler = mHandler;
		this.ImgSavePath = "/"+ mContext.getPackageName().substring(mContext.getPackageName().lastIndexOf(".")+1 )  ;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// These are final because the click listener created below captures them.
		final String ArticleID,ArticleTiTle,full_url ;
		final String ArticleType,Icon_File,WriteTime;
		
		
		// A null convertView means no row is being recycled, so the layout is inflated and its
		// views are looked up once and kept in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.article_listview_item, null);
			holder.ArticleTitle = (TextView) convertView
					.findViewById(R.id.article_title);
			holder.mIcon_Image=(ImageView) convertView.findViewById(R.id.icon_image);			
			holder.mLL_Item=(LinearLayout) convertView.findViewById(R.id.RL_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ArticleInfo mArticleInfo = list.get(position);
		ArticleID=mArticleInfo.ArticleID;
		ArticleTiTle=mArticleInfo.Title;
		ArticleType=mArticleInfo.ArticleType;
		Icon_File=mArticleInfo.Icon_File;
		WriteTime=mArticleInfo.WriteTime;
		
		// URLs.ImgSrv_Article is reassigned from each server reply, so rows bound later use the
		// newest host. For example, ImgSrv "S" and Icon_File "a.png" give "S/tea_article/a.png".
		full_url = URLs.ImgSrv_Article + "/" + Icon_File;

		holder.ArticleTitle.setText(ArticleTiTle);
		
		holder.mIcon_Image.setTag(full_url);
		ImageLoader.getInstance().displayImage(full_url, holder.mIcon_Image,  URLs.DownLoadImgOptions);  
		
		// The listener is replaced on every bind, so a recycled row sends the data of its current
		// position and not of the item it showed before.
		holder.mLL_Item.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Message m = new Message();
				m.what = Detailed_Article;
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

	/**
	 * Keeps the row's looked-up views so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		LinearLayout mLL_Item;
		TextView ArticleTitle;
		TextView ArticleType;
		TextView Icon_File;
		TextView WriteTime;
		ImageView mIcon_Image;
	}
}
