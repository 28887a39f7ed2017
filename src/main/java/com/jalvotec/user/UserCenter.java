/*
 * Shows the user's profile (nickname, signature and avatar read from preferences), the chosen
 * delivery address and buttons for WeChat authorization, the device ID, the shopping cart, orders
 * and clearing the local database. The root view is inflated and wired only once and then cached,
 * so later onCreateView calls reuse the same widgets and state. Addresses are loaded from
 * Keys.dbManager into AddressList, and SelectedAddIndex picks the one ShowAddress displays, with
 * -1 meaning there is none. Tapping the address area either opens Dlg_Address when nothing is
 * saved or starts UpdateAddressActivity for a result, which onActivityResult then turns into a new
 * selection.
 */
package com.jalvotec.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.shopcart.UpdateAddressActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.WebActivity;
import com.jalvotec.util.address.Dlg_Address;
import com.galdeno.AddressInfo;
import com.valvitra.guard.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 用户中心
 * 
 * */


public class UserCenter extends Fragment{
	
    
	protected static final String TAG = "UserCenter";
	private View rootView ;
    /**
     * Static reference to this fragment, set only on the first view creation and never cleared
     * here.
     */
    public static UserCenter _instance = null;
    //用户头像、昵称、个性签名
    private ImageView Image_Head_Portrait;
    private TextView TV_NickName,TV_Signature;
    //收货人信息
    private TextView addresseeName,addresseePhone,AddressUpdate,ProbablyAddress,detailAddress;
    /**
     * Every button and both clickable layouts share one ClickListener that dispatches on the view
     * id.
     */
    private Button Btn_WeiXin_Auth,Btn_DeviceID,Btn_ShopCart,Btn_User_Order,Btn_Clear_Sqlite;
    private RelativeLayout AddressRelative;
    private RelativeLayout UserInfoRelative;
     
    //收货地址列表
    private List<AddressInfo> AddressList = new ArrayList<AddressInfo>();
    //地址页面请求编号
    private int RequestCode = 1;
    //选中的收货地址
    private int SelectedAddIndex = 0;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// A recreated fragment view reuses the cached root, which may still be attached to its
		// previous container; a view can have only one parent, so it is detached first before
		// being returned.
		if(rootView != null)
		{
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if(parent != null)
				parent.removeView(rootView);
		}
		else
		{
			// This branch runs only on the first call, so widget lookup, listeners and the initial
			// address load happen once per fragment instance.
			_instance = this;
			
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself.
			rootView = inflater.inflate(R.layout.user_center,container,false);

			Image_Head_Portrait = (ImageView)rootView.findViewById(R.id.image_view_head_portrait);
			TV_NickName = (TextView)rootView.findViewById(R.id.tv_nick_name);
			TV_Signature = (TextView)rootView.findViewById(R.id.tv_signature);
			addresseeName = (TextView)rootView.findViewById(R.id.addrName);
			addresseePhone = (TextView)rootView.findViewById(R.id.addrPhone);
			AddressUpdate = (TextView)rootView.findViewById(R.id.addressUpdate);
			ProbablyAddress = (TextView)rootView.findViewById(R.id.ProbablyAddress);
			
			detailAddress = (TextView)rootView.findViewById(R.id.detailAddress);
			
			ClickListener cl = new ClickListener();
			
			UserInfoRelative = (RelativeLayout)rootView.findViewById(R.id.RL_User_Info);
			UserInfoRelative.setOnClickListener(cl);
			
			AddressRelative = (RelativeLayout)rootView.findViewById(R.id.addressRelative);
			AddressRelative.setOnClickListener(cl);
			
			Btn_WeiXin_Auth = (Button)rootView.findViewById(R.id.btn_weixin_auth);
			Btn_DeviceID = (Button)rootView.findViewById(R.id.btn_deviceid);
			Btn_ShopCart = (Button)rootView.findViewById(R.id.btn_shopcart);
			Btn_User_Order = (Button)rootView.findViewById(R.id.btn_user_order);
			Btn_Clear_Sqlite = (Button)rootView.findViewById(R.id.btn_clear_sqlite);
			Btn_WeiXin_Auth.setOnClickListener(cl);
			Btn_DeviceID.setOnClickListener(cl);
			Btn_ShopCart.setOnClickListener(cl);
			Btn_User_Order.setOnClickListener(cl);
			Btn_Clear_Sqlite.setOnClickListener(cl);
			
			Btn_DeviceID.setText("设备号：" + Keys.DeviceID);
			//显示购物车中的数目
			Btn_ShopCart.setText("购物车：" + String.valueOf(Keys.dbManager.Get_ShopCart_Counts()) + " 件商品");
			
			// Clearing first makes the list mirror the database instead of appending duplicates.
			AddressList.clear();
			AddressList.addAll(Keys.dbManager.Get_Address());
			
			// With no saved address the index becomes -1, and ShowAddress shows the red prompt to
			// set one instead of calling AddressList.get.
			if(AddressList.size() > 0){
				SelectedAddIndex = 0;
				ShowAddress(SelectedAddIndex);
			}
			else{
				SelectedAddIndex = -1;
				ShowAddress(SelectedAddIndex);
			}

			//更新用户资料
			UpdateUserInfo();
			
		}
		
		return rootView;
	}
	
	/**
	 * Reads three preference values; an empty nickname or signature leaves the layout's default
	 * text in place, and the avatar is decoded from the stored file path only when that path is
	 * non-empty.
	 */
	public void UpdateUserInfo(){
		//更新用户资料
		Log.i(TAG, "更新用户资料");
		
		String NickName = Keys.Get_Preference(getActivity(), "NickName");
		String Signature = Keys.Get_Preference(getActivity(), "Signature");
		String Head_Portrait_ImgFile = Keys.Get_Preference(getActivity(), "Head_Img");//头像
		
		if(!NickName.equals("")) TV_NickName.setText(NickName);
	    if(!Signature.equals("")) TV_Signature.setText(Signature);
	    if(Head_Portrait_ImgFile != null && !Head_Portrait_ImgFile.equals("")){
	    	Log.i(TAG, "设置头像：" + Head_Portrait_ImgFile);
	    	Image_Head_Portrait.setImageBitmap(BitmapFactory.decodeFile(Head_Portrait_ImgFile));
	    } 
	}
	
    private final class ClickListener implements OnClickListener {
    	@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_weixin_auth://微信授权
				// A false result from Keys.SendAuth is reported to the user as WeChat not being
				// installed.
				if(!Keys.SendAuth(getActivity())){
					Toast.makeText(getActivity(), "您的手机还没有安装微信", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.RL_User_Info:
				// The bundle is empty; User_Info is opened without extras.
				Intent Intent_user_info = new Intent();
				Intent_user_info.setClass(UserCenter.this.getActivity(), User_Info.class);
				Bundle Bundle_user_info = new Bundle();
				Intent_user_info.putExtras(Bundle_user_info);
				startActivity(Intent_user_info);
				break;
			case R.id.btn_deviceid://读取设备号
				Btn_DeviceID.setText("设备号：" + Keys.DeviceID);
				break;
			case R.id.btn_shopcart://购物车
				// The label is refreshed from the database before the cart opens, so it shows the
				// count at click time, not after changes made inside the cart.
				Log.i(TAG, "点击购物车");
				//显示购物车中的数目
				Btn_ShopCart.setText("购物车：" + String.valueOf(Keys.dbManager.Get_ShopCart_Counts()) + " 件商品");
				
				Intent Intent_Shoppingcart = new Intent();
				Intent_Shoppingcart.setClass(UserCenter.this.getActivity(), ShopCartActivity.class);
				Bundle Bundle_Shoppingcart = new Bundle();
				
				Intent_Shoppingcart.putExtras(Bundle_Shoppingcart);
				startActivity(Intent_Shoppingcart);
				
				break;
			case R.id.btn_user_order://我的定单
				Log.i(TAG, "我的订单");
				Intent Intent_user_order = new Intent();
				Intent_user_order.setClass(UserCenter.this.getActivity(), WebActivity.class);
				Bundle Bundle_user_order = new Bundle();
				// WebActivity gets the order page URL and a StartFrom marker in its extras.
				Bundle_user_order.putString("StartFrom","MyOrder" );
				Bundle_user_order.putString("URL", URLs.Mall_Order_URL);
				
				Intent_user_order.putExtras(Bundle_user_order);
				startActivity(Intent_user_order);
				break;
			case R.id.btn_clear_sqlite://清空Sqlite数据表
				Log.i(TAG, "清空Sqlite 数据库表");
				
				Keys.dbManager.ClearData();
				
				break;
			case R.id.addressRelative://设置，选取收货地址
				UpdateAddress();
				break;
			}

		}
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult,requestCode = "+ requestCode);
        //从UpdateAddressActivity返回选中的地址序号
        if (requestCode == RequestCode)
        {
			// Only RESULT_OK changes the selection; a cancelled picker keeps the current address.
			switch(resultCode){
			case Activity.RESULT_OK:
	            int addressIndex = data.getExtras().getInt("addressIndex");
	            // The address screen may have added addresses: the index is into the saved list now.
	            AddressList.clear();
	            AddressList.addAll(Keys.dbManager.Get_Address());
	            
	            // For example, if the picker returns addressIndex 2 after the user added an
	            // address, the reloaded list has that entry at index 2 and it is displayed.
	            SelectedAddIndex = addressIndex;
	            ShowAddress(SelectedAddIndex);
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
        }
	}
	
    /**
        * 显示收货地址
     * @param index 地址列表index
     */
	private void ShowAddress(final int index) {
		// -1 is the "no address" value; every field is cleared so nothing from an earlier
		// selection remains visible.
		if(-1 == index){//没有收货地址
			AddressUpdate.setText("点这里，设置收货地址");
			AddressUpdate.setTextColor(Color.RED);
			addresseeName.setText("");//收货人
			addresseePhone.setText("");//手机
			ProbablyAddress.setText("");//省市区
			//地址
			detailAddress.setText("");
		}
		else{
			//地址项目
			AddressInfo mAdd = AddressList.get(index);
			
    		AddressUpdate.setText("");
			addresseeName.setText(mAdd.Contact_Name);//收货人
			addresseePhone.setText(mAdd.Contact_Phone);//手机
			// Province, city, district and town are joined directly with no separator.
			ProbablyAddress.setText(mAdd.Province + mAdd.City + mAdd.District + mAdd.Town);//省市区
			//地址
			detailAddress.setText(mAdd.Addr);
		}
	}
	
	//设置收货地址
	private void UpdateAddress(){
		Log.i(TAG, "设置收货地址");
		// With nothing saved a dialog is shown; this branch starts no activity for a result, so
		// onActivityResult does not run for it.
		if(AddressList.size() == 0)//没有保存地址，弹出
		{
			Dlg_Address Addr_Dialog = new Dlg_Address(getActivity(),"设置收货地址");
			Addr_Dialog.show();
		}
		else{//打开地址选择页面
			// RequestCode lets onActivityResult tell the picker's result apart from other results.
			Intent nextIntent = new Intent(getActivity(), UpdateAddressActivity.class );
			startActivityForResult(nextIntent, RequestCode);
		}
	}
}
