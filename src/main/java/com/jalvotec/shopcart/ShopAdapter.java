/*
 * Binds a list of cart goods to list rows, showing each item's photo, details, price, quantity, a
 * selection checkbox and a delete button. Tapping a quantity opens a dialog whose minus and plus
 * buttons change the shared `number` field and redraw the shared `editText` through the inner
 * `handler`. Confirming sends message 1, which writes the quantity to the database through
 * `Keys.dbManager` and updates the row. Checkbox changes write the selected flag the same way, and
 * each such change passes the new total to the caller's handler as `UpdatePrice`. Delete clicks
 * only send `ReValuation` with the item's identifiers; the adapter itself removes nothing.
 */
package com.jalvotec.shopcart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galdeno.GoodsInfo;
import com.valvitra.guard.R;

import java.util.List;

@SuppressLint("HandlerLeak")
public class ShopAdapter extends BaseAdapter{
	/**
	 * The caller's list object, not a copy; the adapter changes `ProductBuys` and `isChoosed`
	 * directly on its items, so the caller sees those edits.
	 */
	private List<GoodsInfo> ShopCartGoods_list;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Caller-supplied handler that receives the total price (`UpdatePrice`) and delete requests
	 * (`ReValuation`).
	 */
	private Handler mHandler;
	private ListView mListView;
	protected static final String TAG = "ShopAdapter";
	private static final int UpdatePrice = 10;
	private static final int SelectALL = 11;
	private static final int ReValuation = 12;
	
	/**
	 * Edit field of the most recently opened quantity dialog, rebound on each `showDialog` call.
	 */
	private EditText editText;
	/**
	 * Working quantity for the open dialog: it starts from the row's count, the minus and plus
	 * buttons change it, and confirming writes it. Typed text in `editText` is never read back
	 * into it.
	 */
	private int number = 0;
	/** 显示图片的异步加载类 */
    private ImageLoader imageLoader;
    private String ImgSavePath;
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// For example, a tag of 3 and `number` 5 update item 3's database row, set its
			// `ProductBuys` to 5, show "5件" and forward the total that the database returns.
			if(msg.what==1){
				int position = (Integer)((TextView)msg.obj).getTag();
				Log.i(TAG, "更改商品数量,第" +  String.valueOf(position) + " 个");
				//更新数据库
				double new_total_price = Keys.dbManager.Update_ShopCart_Buys(ShopCartGoods_list.get(position).SubProductID, number);
				ShopCartGoods_list.get(position).ProductBuys = number;
				Log.i(TAG, "修改商品数量后总价：" + String.valueOf(new_total_price));
				//更新界面的数量
				((TextView)msg.obj).setText(String.valueOf(number)+"件");
				// The database returns a double total, which is narrowed to float before it is
				// sent.
				mHandler.sendMessage(mHandler.obtainMessage(UpdatePrice, (float) new_total_price)); 
			}else if(msg.what==2){
				// Only mirrors `number` into the dialog's field after a minus or plus click.
				editText.setText(String.valueOf(number));
			}
		}
    };
	 
	@SuppressLint("UseSparseArrays")
	public ShopAdapter(Context context,List<GoodsInfo> GoodsList,Handler h,ListView listView) {
		ShopCartGoods_list = GoodsList;
		mContext = context;
		mHandler = h;
		mListView = listView;
		
		// Keeps only the last segment of the package name; for example "com.valvitra.guard" gives
		// "/guard".
		ImgSavePath = "/" + mContext.getPackageName().substring(mContext.getPackageName().lastIndexOf(".") + 1);
		inflater = LayoutInflater.from(context);
		//默认更新一下总价
		mHandler.sendMessage(mHandler.obtainMessage(UpdatePrice, Keys.dbManager.Get_ShopCart_Total_Price()));//更新总价 
		
		imageLoader = ImageLoader.getInstance();
	
	}
	
	@Override
	public int getCount() {		
		return ShopCartGoods_list.size();
	}

	@Override
	public Object getItem(int position) {
		return ShopCartGoods_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GoodsInfo ShopCart = ShopCartGoods_list.get(position);
		ViewHolder holder = null;
		// Rows are recycled: a new row is inflated and its views are cached in a `ViewHolder`
		// stored as the view's tag, and a reused row takes them back from that tag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.shop_cart_item, null);			
			holder = new ViewHolder();			
			holder.shop_photo = (ImageView)convertView.findViewById(R.id.shop_photo);
			holder.shop_name = (TextView)convertView.findViewById(R.id.shop_name);
			holder.shop_subname = (TextView)convertView.findViewById(R.id.shop_subname);
			holder.Keyword = (TextView)convertView.findViewById(R.id.shop_keyword);
			holder.mWeight = (TextView)convertView.findViewById(R.id.tv_weight);
			holder.mSeller = (TextView)convertView.findViewById(R.id.tv_seller);
			holder.mLevel = (TextView)convertView.findViewById(R.id.tv_goods_level);
			holder.mArea = (TextView)convertView.findViewById(R.id.tv_product_area);
			holder.shop_price = (TextView)convertView.findViewById(R.id.shop_price);
			holder.shop_number = (TextView)convertView.findViewById(R.id.shop_number);
			holder.shop_check = (CheckBox)convertView.findViewById(R.id.shop_check);
			holder.shop_delete = (Button)convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		String s = ShopCart.Icon_File;
		String full_url = URLs.ImgSrv_Goods + "/" +ShopCart.Icon_File;
		// Tags the image view with its URL so the completion listener can find it again by that
		// tag.
		holder.shop_photo.setTag(full_url);		
        imageLoader.displayImage(full_url, holder.shop_photo, URLs.DownLoadImgOptions,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // `findViewWithTag` matches only if the view still carries this URL. If
                        // the row was rebound to another item before loading finished, it returns
                        // null and the animation is left alone.
                        ImageView imageView = (ImageView) view.findViewWithTag(imageUri);
                        if (imageView != null) {
                            imageView.clearAnimation();
                        }
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    }
                });
		holder.shop_name.setText(ShopCart.Product);
		holder.shop_subname.setText(ShopCart.SubProduct);
		holder.Keyword.setText(ShopCart.Keyword);
		// Keyword text is filled in but always hidden.
		holder.Keyword.setVisibility(View.GONE);
		// An empty area, seller or level hides its field. Each field is set visible again
		// otherwise, because a recycled row may have been hidden by an earlier item.
		if(ShopCart.Area.equals("")){
			holder.mArea.setVisibility(View.GONE);
		}else{
			holder.mArea.setVisibility(View.VISIBLE);
			holder.mArea.setText(ShopCart.Area);
		}
		if(ShopCart.Seller.equals("")){
			holder.mSeller.setVisibility(View.GONE);
		}else{
			holder.mSeller.setVisibility(View.VISIBLE);
			holder.mSeller.setText(ShopCart.Seller);
		}
		if(ShopCart.GoodsLevel.equals("")){
			holder.mLevel.setVisibility(View.GONE);
		}else{
			holder.mLevel.setVisibility(View.VISIBLE);
			holder.mLevel.setText(ShopCart.GoodsLevel);
		}		
		// For example, a `Weight` of 500 and a `Spec` of "袋" show "500克(袋)".
		holder.mWeight.setText(String.valueOf(ShopCart.Weight)+"克("+ShopCart.Spec+")");		
		holder.shop_price.setText("￥"+ShopCart.DisPrice);
		// Positions are re-tagged on every bind because recycled rows still carry their old
		// positions, and every listener reads the position from these tags.
		holder.shop_number.setTag(position);
		holder.shop_number.setText(String.valueOf(ShopCart.ProductBuys)+"件");
		holder.shop_number.setOnClickListener(new ShopNumberClickListener());
		holder.shop_check.setTag(position);
		// On a recycled row the previous checkbox listener is still attached at this point. If the
		// checked state changes here, that listener fires with the already updated tag and writes
		// this item's own current flag back to the database, which also resends the total.
		holder.shop_check.setChecked(ShopCart.isChoosed==1);
		holder.shop_check.setOnCheckedChangeListener(new CheckBoxChangedListener());	
		
		holder.shop_delete.setTag(position);
		holder.shop_delete.setOnClickListener(new ShopDeleteClickListener());
		// Even rows are white and odd rows light gray.
		if(position%2==0){
			convertView.setBackgroundColor(Color.WHITE);
		}else{
			convertView.setBackgroundColor(Color.LTGRAY);
		}
		
		return convertView;
	}
	  private final class ShopNumberClickListener implements View.OnClickListener{
	    	@Override
			public void onClick(View v) {
				// Strips the "件" suffix that rows always append, leaving only the digits for
				// parsing.
				String str = ((TextView)v).getText().toString().replace("件", "");
				int shopNum = Integer.valueOf(str);
				showDialog(shopNum , ((TextView)v));
			}
	    }
	    
	    private void showDialog(int shopNum,final TextView textNum){
			// Each dialog gets fresh views; `editText` and `number` are overwritten, so the state
			// of any earlier dialog is lost.
			View view = inflater.inflate(R.layout.number_update, null);
			Button btnSub = (Button)view.findViewById(R.id.numSub);
			Button btnAdd = (Button)view.findViewById(R.id.numAdd);
			editText = (EditText)view.findViewById(R.id.edt);
			editText.setText(String.valueOf(shopNum));
			btnSub.setOnClickListener(new ButtonClickListener());
			btnAdd.setOnClickListener(new ButtonClickListener());	
			number = shopNum;
			new AlertDialog.Builder(mContext)
					.setView(view)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
				      				int pos = (Integer) textNum.getTag();
				      				// Hands over the row's TextView rather than the position; the
				      				// handler reads the position from its tag when the message is
				      				// delivered.
				      				handler.sendMessage(handler.obtainMessage(1, textNum));
								}
					}).setNegativeButton("取消", null).create().show();
	    }
	    
	   private final class ButtonClickListener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.numSub){
					// The quantity cannot go below 1; there is no upper bound on the plus side.
					if(number>1){
						number--;
						handler.sendEmptyMessage(2);	
					}
				}else if(v.getId()==R.id.numAdd){
					number++;
					handler.sendEmptyMessage(2);
				}
			}
	    }
	    //选中/去除
	    private final class CheckBoxChangedListener implements CompoundButton.OnCheckedChangeListener{
	    	@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
	    		int position = (Integer) cb.getTag();
	    		double new_total_price = 0.0;
	    		GoodsInfo ShopCart = ShopCartGoods_list.get(position);
	    		// The in-memory flag is set first, then the database is updated, which returns the
	    		// recalculated total of selected items.
	    		ShopCart.isChoosed = isChecked ? 1 : 0;
		      		Log.e("ShopAdapter", "\nCheckBox：" + position + ",修改为：" + isChecked);
		      		if(isChecked){
						new_total_price = Keys.dbManager.Update_ShopCart_Selected(ShopCartGoods_list.get(position).SubProductID, 1);		      			
		      		}else{
		      			new_total_price = Keys.dbManager.Update_ShopCart_Selected(ShopCartGoods_list.get(position).SubProductID, 0);		      		    	
		      		}
		      		Log.i(TAG, "修改后总价：" + String.valueOf(new_total_price));
					mHandler.sendMessage(mHandler.obtainMessage(UpdatePrice, (float) new_total_price)); 
		     }

	    }
	    
	    private final class ShopDeleteClickListener implements View.OnClickListener{
	    	@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				Log.i(TAG,"删除第" +  String.valueOf(position) + " 个");
				Message m = new Message();
				m.what = ReValuation;
				Bundle bundle = new Bundle();
				// `SubProductID` is sent as a string alongside the product name; the receiving
				// handler must parse it back.
				bundle.putString("SubProductID", String.valueOf(ShopCartGoods_list.get(position).SubProductID));
				bundle.putString("Product", ShopCartGoods_list.get(position).Product);
				m.setData(bundle);
				mHandler.sendMessage( m );
			}
	    }
	/**
	 * Caches the child views of one row so that `findViewById` runs only when a row is first
	 * inflated.
	 */
	private final class ViewHolder{
		public ImageView shop_photo;	//商品头像
		public TextView shop_name;		//商品名称
		public TextView shop_subname;	//副标题
		public TextView Keyword;		//关键词
		public TextView mWeight;		//重量
		public TextView mSeller;		//卖家名称
		public TextView mLevel;			//商品等级
		public TextView mArea;			//供应地 
		public TextView shop_price;		//商品价格
		public TextView shop_number;	//商品数量
		public CheckBox shop_check;		//多选框
		public Button   shop_delete;
	}
}
