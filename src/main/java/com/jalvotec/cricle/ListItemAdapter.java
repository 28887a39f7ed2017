/*
 * Binds a list of CricleItemEntity posts to list rows. Each row shows an avatar, title, optional
 * content, publish time, area and good/bad counts, plus a grid of the post's images driven by
 * NoScrollGridAdapter. Rows are reused through a ViewHolder stored as the row's tag. Tapping a
 * grid image opens ImagePagerActivity at that image. Tapping good or bad shows an icon toast and
 * sends the action to the server on a new thread through Praise. The notes button gets a listener
 * but is hidden on every bind.
 */
package com.jalvotec.cricle;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvitra.guard.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListItemAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<CricleItemEntity> items;

	public ListItemAdapter(Context ctx, ArrayList<CricleItemEntity> items) {
		mContext = ctx;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView index the list directly, so they are
		// only reached when this returns more than zero.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated once and its child views are cached in a holder. A recycled row
		// gets the same holder back from its tag, which skips the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.cricle_item_list, null);
			holder.iv_Head_img = (ImageView) convertView.findViewById(R.id.iv_head_img);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.gridview = (NoScrollGridView) convertView.findViewById(R.id.gridview);

			holder.tv_publish_time = (TextView) convertView.findViewById(R.id.tv_publish_time);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.tv_hand_bad = (TextView) convertView.findViewById(R.id.tv_hand_bad);
			holder.tv_hand_good = (TextView) convertView.findViewById(R.id.tv_hand_good);
			holder.tv_notes = (TextView) convertView.findViewById(R.id.tv_notes);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CricleItemEntity itemEntity = items.get(position);
		holder.tv_title.setText(itemEntity.getTitle());
		String content = itemEntity.getContent();
		holder.tv_content.setText(content);
		// Content that is empty or the literal text "null" is hidden, so such a post shows only
		// its title. The visibility is set both ways because a recycled row may carry the state of
		// a previous post.
		if (content.isEmpty() || content.equals("null")) {
			holder.tv_content.setVisibility(View.GONE);
		} else {
			holder.tv_content.setVisibility(View.VISIBLE);
		}
		holder.tv_publish_time.setText(itemEntity.getPublish_time());
		holder.tv_address.setText(itemEntity.getPublish_area());
		// A positive count shows the number, for example 3 shows "3". Zero or less shows a fixed
		// label instead.
		if (itemEntity.getSay_Bad() > 0)
			holder.tv_hand_bad.setText(String.valueOf(itemEntity.getSay_Bad()));
		else
			holder.tv_hand_bad.setText("踩");
		if (itemEntity.getSay_Good() > 0)
			holder.tv_hand_good.setText(String.valueOf(itemEntity.getSay_Good()));
		else
			holder.tv_hand_good.setText("赞");
		// The avatar URL is the head-image server prefix joined directly to the entity's head_img
		// value.
		ImageLoader.getInstance().displayImage(URLs.ImgSrv_Head_Img + itemEntity.getHead_img(), holder.iv_Head_img,
				URLs.DownLoadImgOptions);
		ArrayList<String> imageUrls = itemEntity.getImageUrls();
		// The id is copied to a final local so the click listeners below can capture it.
		final int PublishID = itemEntity.getPublish_id();
		// A post without images hides the grid. Otherwise a fresh grid adapter is made for this
		// post's URLs on every bind.
		if (imageUrls == null || imageUrls.size() == 0) {
			// 如果没有图片，则不显示图片区域
			holder.gridview.setVisibility(View.GONE);
		} else {
			NoScrollGridAdapter adapter = new NoScrollGridAdapter(mContext, imageUrls);
			holder.gridview.setAdapter(adapter);
			holder.gridview.setVisibility(View.VISIBLE);
		}
		// Listeners are replaced on every bind so a recycled row acts on its current post. The
		// inner position is the tapped image's index in imageUrls, not the row position.
		holder.gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				imageBrower(position, imageUrls);
			}
		});
		holder.tv_hand_good.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("ListItemAdapter", "赞，点击中：" + position + ",PublishID = " + PublishID);
				// The toast is made with empty text, and an icon is inserted at index 0 of its
				// view. This relies on toast.getView() returning a LinearLayout.
				Toast toast = Toast.makeText(mContext.getApplicationContext(), "", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView ToastImage = new ImageView(mContext.getApplicationContext());
				ToastImage.setImageResource(R.drawable.hand_good);
				toastView.addView(ToastImage, 0);
				toastView.setBackgroundResource(android.R.color.transparent);
				toastView.setOrientation(LinearLayout.HORIZONTAL);
				toast.show();
				// The request starts right after the toast is shown. The toast does not wait for
				// the server's answer.
				Praise(PublishID, "good");
			}
		});
		holder.tv_hand_bad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("ListItemAdapter", "踩，点击中：" + position + ",PublishID = " + PublishID);
				Toast toast = Toast.makeText(mContext.getApplicationContext(), "", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView ToastImage = new ImageView(mContext.getApplicationContext());
				ToastImage.setImageResource(R.drawable.hand_bad);
				toastView.addView(ToastImage, 0);
				toastView.setBackgroundResource(android.R.color.transparent);
				toastView.setOrientation(LinearLayout.HORIZONTAL);
				toast.show();
				Praise(PublishID, "bad");
			}
		});
		holder.tv_notes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("ListItemAdapter", "留言功能，开发中：" + position + ",PublishID = " + PublishID);
				Toast.makeText(mContext, "留言功能，开发中：" + position + ",PublishID = " + PublishID, Toast.LENGTH_SHORT)
						.show();
			}
		});
		// The notes button is hidden on every bind, so its listener above cannot be reached from
		// the screen.
		holder.tv_notes.setVisibility(View.GONE);

		return convertView;

	}

	/**
	 * Sends a good or bad vote for one post. The form holds the action, channel, post id, the
	 * UnionID and NickName preferences and the package fields from Keys. It is posted on a new
	 * thread so the UI thread is not blocked, and the reply is only logged.
	 */
	protected void Praise(final int PublishID, final String Action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("Action", Action);
				paramsMap.put("Channel", URLs.Channel);
				paramsMap.put("PublishID", PublishID);
				paramsMap.put("weixinid", Keys.Get_Preference(mContext, "UnionID"));
				paramsMap.put("nickname", Keys.Get_Preference(mContext, "NickName"));
				paramsMap.put("PK_Name", Keys.PK_Name);
				paramsMap.put("PK_Version", Keys.PK_Version);
				paramsMap.put("PK_Code", Keys.PK_Code);
				String Result = Utils.OkHttpPost(URLs.Master_Server + URLs.Tea_Show_Like, paramsMap);
				Log.i("ListItemAdapter", "点赞：" + Result);
			}
		}).start();
	}

	/**
	 * Passes the whole URL list and the tapped index, so the pager can open at that image and
	 * swipe through the rest.
	 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}

	/**
	 * Child views of one row, cached so a recycled row skips repeated view lookups.
	 */
	class ViewHolder {
		private ImageView iv_Head_img;
		private TextView tv_title;
		private TextView tv_content;
		private NoScrollGridView gridview;
		private TextView tv_publish_time;
		private TextView tv_address;
		private TextView tv_hand_bad;
		private TextView tv_hand_good;
		private TextView tv_notes;
	}

}
