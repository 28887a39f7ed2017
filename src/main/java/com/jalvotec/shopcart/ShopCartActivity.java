/*
 * Shows the shopping cart screen: the cart goods from the local database in a list, the chosen
 * delivery address, and a total that adds an 8.00 shipping fee below 100. It also has buttons that
 * submit the order and then start WeiXin or Ali payment. Addresses are read from the local
 * database; when there are none, they are downloaded from the server, stored in the database, and
 * reread by the handler. Background threads for the address download and the order POST report
 * back by posting messages to the handler, which updates views on the main thread. PayLocked makes
 * a second payment tap be refused until the current POST returns.
 */
package com.jalvotec.shopcart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.MainTabActivity;
import com.jalvotec.mall.MallDetailActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.jalvotec.util.address.Dlg_Address;
import com.galdeno.AddressInfo;
import com.galdeno.GoodsInfo;
import com.valvitra.guard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCartActivity extends Activity 
{
	/**
	 * Static handle to the live screen, so other screens can reach it; set in onCreate and cleared
	 * in onDestroy.
	 */
	public static ShopCartActivity _instance = null;
	private static final int LoadAddrFinish = 0;

	private static final int UpdateAddr = 1;		// 更新收货地址
	/**
	 * Request code passed to startActivityForResult in UpdateAddress and checked again in
	 * onActivityResult.
	 */
	private static int RequestCode = 1;				// 地址选择返回

	private static final int SelectALL = 11;		// 全选处理
	private static final int ReValuation = 12;		// 重新计价
	private static final int SubmitOrderFinish = 13;// 提交购物单信息

	private TextView title_left,title_center;
	
	/**
	 * Volatile because the submit threads set and clear it while click handlers on the main thread
	 * read it.
	 */
	volatile boolean PayLocked = false;

	private CheckBox checkBox;
	private ListView listView;
	private ShopAdapter adapter;
	private Button Btn_WeiXinPay;
	private Button Btn_AliPay;

	private TextView PopTotalPrice;
	private TextView popDelete;
	private TextView popCollection;
	private TextView popCheckOut;
	private TextView popExpressCharge;
	private TextView AddressUpdate;
	private TextView ProbablyAddress;
	private TextView detailAddress;
	private TextView checkOutAllPrice;
	private TextView addresseeName;
	private TextView addresseePhone;
	private RelativeLayout addressRelative;
	private LinearLayout Price_Relative_Layout;
	private EditText Edit_Leave_Msg;
	private RadioGroup Express_RadioGroup;
	/**
	 * Index into AddressList of the address on screen, or -1 when the list is empty; SubmitOrder
	 * reads it to pick the order's address.
	 */
	private int SelectedAddIndex = 0;
	
	private List<GoodsInfo> ShopCart_List;
	private Context mContext;
	
	/**
	 * Mirror of the addresses in the local database, refilled from Keys.dbManager after every
	 * load.
	 */
	private List<AddressInfo> AddressList = new ArrayList<AddressInfo>();

	/**
	 * Set by the SelectALL message to the opposite of the value it carries, while the checkbox
	 * gets the value itself.
	 */
	private boolean flag = false;
	protected static final String TAG = "ShopCart";
	private static final int UpdatePrice = 10;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		// Runs on the main thread and is the only path by which the background threads change the
		// views.
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			case LoadAddrFinish: //收到消息LoadAddrFinish，从服务器下载地址完成
				Log.i(TAG, "收到消息LoadAddrFinish，从服务器下载地址完成");
				// The download thread has already written the server rows into the database, so
				// the list is rebuilt from there rather than from the response text.
				AddressList.clear();
				AddressList.addAll(Keys.dbManager.Get_Address());

				if (AddressList.size() > 0)
				{
					SelectedAddIndex  = 0; //第一条地址
					ShowAddress(SelectedAddIndex);
				}
				else
				{
					SelectedAddIndex = -1;
					ShowAddress(SelectedAddIndex);
				}
				break;

			case UpdateAddr: //更新收货地址
				// The index comes boxed from onActivityResult as the addressIndex extra.
				SelectedAddIndex = (Integer)msg.obj;
				ShowAddress(SelectedAddIndex);
				break;

			case UpdatePrice: //更新选中商品总价
				Log.i(TAG, "更改选中商品的总价");
				float new_price = (Float) msg.obj;

				// Below 100 a fixed 8.00 fee is added to the shown total: a price of 60.0 shows
				// the red notice and ￥68.0. At 100 or more the fee notice turns white and the
				// total is shown unchanged. A price of 0 or less shows the bare price.
				if (new_price > 0 && new_price < 100)
				{
					popExpressCharge.setText("【满100元，全国包邮。邮费：￥8.00】");
					popExpressCharge.setTextColor(Color.RED);
					PopTotalPrice.setText("￥" + (new_price + 8));
				}
				else if (new_price >= 100)
				{
					popExpressCharge.setText(mContext.getString(R.string.MailingCosts));
					popExpressCharge.setTextColor(Color.WHITE);
					PopTotalPrice.setText("￥"+ new_price);
				}
				else
				{
					PopTotalPrice.setText("￥" + new_price);
				}
				break;
			case SelectALL://全选处理
				flag =(!(Boolean) msg.obj);
				Log.i(TAG, "是否全选:flag = " + flag);
				checkBox.setChecked((Boolean) msg.obj);
				break;
			case ReValuation: //重新计价
				Bundle msgBundle = msg.getData();
				String SubProductID = msgBundle.getString("SubProductID");

				Log.i(TAG, "删除商品:SubProductID = " + SubProductID + ",更新列表，重新计价");

				// The row is deleted from the database first and the list is rebuilt from it, so
				// the adapter, which shares this list object, shows the database state.
				ShopCart_List.clear();
				Keys.dbManager.Delete_ShopCart(SubProductID);
				ShopCart_List.addAll(Keys.dbManager.Get_ShopCart_Goods());
				adapter.notifyDataSetChanged();

				// The total is taken from the database, and the same shipping rule as UpdatePrice
				// is applied to it.
				float price = Keys.dbManager.Get_ShopCart_Total_Price();

				if (price > 0 && price < 100)
				{
					popExpressCharge.setText("【满100元，全国包邮。邮费：￥8.00】");
					popExpressCharge.setTextColor(Color.RED);
					PopTotalPrice.setText("￥" + (price + 8));
				}
				else if (price >= 100)
				{
					popExpressCharge.setText(mContext.getString(R.string.MailingCosts));
					popExpressCharge.setTextColor(Color.WHITE);
					PopTotalPrice.setText("￥" + price);
				}
				else
				{
					PopTotalPrice.setText("￥" + price);
				}

				// Once the last item is removed, the mall detail screen is told to refresh its buy
				// count, a toast with an image is shown, and this screen closes.
				if (ShopCart_List.size() == 0)
				{
					if(MallDetailActivity._instance != null)
						MallDetailActivity._instance.mHandler.sendEmptyMessage(MallDetailActivity.Reflash_Buys);
					Toast toast = Toast.makeText(mContext.getApplicationContext(), "购物车已清空，请继续购物", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					LinearLayout toastView = (LinearLayout) toast.getView();
					ImageView toastImage = new ImageView(mContext.getApplicationContext());
					toastImage.setImageResource(R.drawable.tea_100);
					toastView.addView(toastImage, 0);
					toast.show();
					ShopCartActivity.this.finish();
				}
				break;

			case SubmitOrderFinish: //提交订单完成，返回订单号
				try
				{
					// The JSON is parsed here on the main thread. Any parse or missing-key error
					// falls to the catch below, and no payment starts.
					String PayType = msg.getData().getString("Pay_Type");

					String SubmitOrderResult = msg.getData().getString("SubmitOrderResult");
					JSONObject JsonObject = new JSONObject(SubmitOrderResult);

					int ReturnCode = JsonObject.getInt("ReturnCode");
					String ReturnMsg = JsonObject.getString("ReturnMsg");
					String OrderID = JsonObject.getString("OrderID");

					// The order ID is stored globally before ReturnCode is checked, so it is kept
					// even when the server rejects the order.
					Keys.PayOrderID = OrderID;

					if (ReturnCode == 0)
					{
						Toast.makeText(ShopCartActivity.this.mContext, "订单号：" + OrderID, Toast.LENGTH_SHORT).show();
						if (PayType.equals("AliPay"))
						{
							// The amount is parsed back from the shown total with the currency
							// sign removed: "￥68.0" becomes 68.0, so shipping is included.
							MainTabActivity._instance.AliBuy(OrderID, getString(R.string.app_name) + "：购物", 
									Double.parseDouble(PopTotalPrice.getText().toString().replace("￥", "")));
						}
						else if (PayType.equals("WeiXinPay"))
						{
							MainTabActivity._instance.WeiXinBuy(OrderID, Double.parseDouble(PopTotalPrice.getText().toString().replace("￥", "")));
						}

					}
					else if(ReturnCode != 0)
					{
						// On a non-zero ReturnCode the server's ReturnMsg is shown in a dialog
						// whose OK button only closes it.
						AlertDialog.Builder builder = new AlertDialog.Builder(ShopCartActivity.this.mContext);
						builder.setIcon(R.drawable.icon32);
						builder.setTitle("提示");
						builder.setMessage(ReturnMsg);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
						{
							@Override    
							public void onClick(DialogInterface dialog, int whichButton) 
							{  
							}
						});
						builder.show();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "解释地址信息出错：" + e.toString());
					e.printStackTrace();
				}
				Log.i(TAG, "提交订单信息到服务器完成");
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Cleared at the start of Get_Addr and set once the server response has been handled; the
	 * watchdog thread reads it after ten seconds.
	 */
	public boolean PostLock = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_cart);
		_instance = this;
		
		mContext = ShopCartActivity.this;
		PayLocked = false;
		initViews();
		init();

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// An older instance being destroyed after a newer one has started must not clear the newer
		// one's reference.
		if (_instance == this)
		{
			_instance = null;
		}
	}
	private void initViews() 
	{
		title_left = (TextView)findViewById(R.id.title_left);
		title_left.requestFocus();
		title_center = (TextView)findViewById(R.id.title_center);

		//支付按钮
		Btn_WeiXinPay = (Button)findViewById(R.id.btn_weixin_pay);
		Btn_AliPay = (Button)findViewById(R.id.btn_alipay);

		//价格及收货地址
		addresseeName = (TextView)findViewById(R.id.addrName);
		addresseePhone = (TextView)findViewById(R.id.addrPhone);
		AddressUpdate = (TextView)findViewById(R.id.addressUpdate);
		ProbablyAddress = (TextView)findViewById(R.id.ProbablyAddress);
		detailAddress = (TextView)findViewById(R.id.detailAddress);
		checkOutAllPrice = (TextView)findViewById(R.id.checkOutAllPrice);
		addressRelative = (RelativeLayout)findViewById(R.id.addressRelative);
		Edit_Leave_Msg = (EditText)findViewById(R.id.edit_leave_msg);
		Express_RadioGroup = (RadioGroup)findViewById(R.id.radioGroup_Express);


		checkBox = (CheckBox)findViewById(R.id.all_check);
		listView=(ListView)findViewById(R.id.main_listView);
		PopTotalPrice = (TextView) findViewById(R.id.shopTotalPrice);
		popDelete = (TextView) findViewById(R.id.delete);
		popCollection = (TextView) findViewById(R.id.collection);
		popCheckOut = (TextView) findViewById(R.id.checkOut);
		popExpressCharge = (TextView)findViewById(R.id.tv_ExpressCharge);

		Price_Relative_Layout = (LinearLayout)findViewById(R.id.price_relative);

		// The checkbox starts in the state held by flag, which is false on a fresh screen.
		checkBox.setChecked(flag);

		ClickListener cl = new ClickListener();
		checkBox.setOnClickListener(cl);
		popDelete.setOnClickListener(cl);
		popCheckOut.setOnClickListener(cl);
		popCollection.setOnClickListener(cl);
		title_center.setText(R.string.goods);
		

		title_left.setOnClickListener(cl);
		Btn_WeiXinPay.setOnClickListener(cl);
		Btn_AliPay.setOnClickListener(cl);
		addressRelative.setOnClickListener(cl);
	}

	private void init() 
	{
		// The address load runs before the cart list is built. A server fetch may still be in
		// flight when the list appears, and the handler fills the address in later.
		Init_Address();
		ShopCart_List = Keys.dbManager.Get_ShopCart_Goods();
		// The adapter gets the handler so it can post UpdatePrice, SelectALL and ReValuation
		// messages back to this screen.
		adapter = new ShopAdapter(this, ShopCart_List, handler,listView);
		listView.setAdapter(adapter);

	}

	public void Close_Page()
	{
		Log.i(TAG, "关闭页面 close_page()");

		// Finishes whatever instance _instance points to, which may be called from another screen.
		_instance.finish();
	}
	
	private final class ClickListener implements OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId())
			{

			case R.id.addressRelative: //更新收货地址
				UpdateAddress();
				break;

			case R.id.btn_weixin_pay://微信支付
				//检查是否有地址，然后再提交订单
				SubmitOrder(URLs.Master_Server,"WeiXinPay");
				break;

			case R.id.btn_alipay: //支付宝支付
				//检查是否有地址，然后再提交订单
				SubmitOrder(URLs.Master_Server,"AliPay");
				break;
			case R.id.title_left: //返回，刷新商品列表
				if(MallDetailActivity._instance != null)
					MallDetailActivity._instance.mHandler.sendEmptyMessage(MallDetailActivity.Reflash_Buys);
				finish();
				break;

			case R.id.all_check://全选，反选
				selectedAll();
				break;
			default:
				break;
			}
		}
	}

	private void selectedAll() 
	{
		Log.i(TAG, "全选或全取消");
		// Only redraws the list; the adapter is expected to read the selection state while it
		// rebinds rows.
		adapter.notifyDataSetChanged();
	}

	private void showDialogDelete(String str) 
	{
		// Takes a comma-separated list of row positions; a non-numeric entry throws
		// NumberFormatException inside the click handler.
		final String[] delShopIndex = str.split(",");
		new AlertDialog.Builder(mContext)
		.setMessage("您确定删除这" + delShopIndex.length + "商品吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				for (String s : delShopIndex)
				{
					int index = Integer.parseInt(s);
					ShopCart_List.remove(index);
				}
				// flag is false during the redraw and set back to true afterwards.
				flag = false;
				selectedAll();
				flag = true;
			}
		}).setNegativeButton("取消", null).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes or a cancelled pick are ignored, and the shown address stays as it
		// was.
		if (requestCode == RequestCode && resultCode == RESULT_OK) 
		{
			Bundle bundle = data.getExtras();
			handler.sendMessage(handler.obtainMessage(UpdateAddr,bundle.getInt("addressIndex")));
		}
	}

	private void ShowAddress(int index)
	{
		// -1 means no saved address: a red prompt is shown and every address field is emptied.
		// SubmitOrder later checks the emptied name field.
		if (-1 == index)
		{
			AddressUpdate.setText("点这里，设置收货地址");
			AddressUpdate.setTextColor(Color.RED);

			addresseeName.setText("");
			addresseePhone.setText("");
			ProbablyAddress.setText("");
			detailAddress.setText("");
		}
		else
		{
			AddressInfo mAdd = AddressList.get(index);
			AddressUpdate.setText("");

			addresseeName.setText(mAdd.Contact_Name);
			addresseePhone.setText(mAdd.Contact_Phone);

			// The four region parts are joined with no separator into one line.
			ProbablyAddress.setText(mAdd.Province + mAdd.City + mAdd.District + mAdd.Town);
			detailAddress.setText(mAdd.Addr);
		}
	}
	
	private void UpdateAddress()
	{
		Log.i(TAG, "设置收货地址");
		// With no saved address, the input dialog opens directly. Otherwise the chooser screen
		// opens, and its result arrives in onActivityResult.
		if (AddressList.size() == 0)
		{
			Dlg_Address Addr_Dialog = new Dlg_Address(mContext, "设置收货地址");
			Addr_Dialog.show();
		}
		else
		{
			Intent intent = new Intent(mContext, UpdateAddressActivity.class);
			startActivityForResult(intent, RequestCode);
		}
	}
	
	public void Init_Address()
	{
		Log.i(TAG, "初始化，从本地数据库读取快递地址");
		AddressList.clear();
		AddressList.addAll(Keys.dbManager.Get_Address());
		
		// The first stored address is shown by default; only an empty database triggers a server
		// request.
		if (AddressList.size() > 0)
		{
			SelectedAddIndex  = 0; //第一条地址
			ShowAddress(SelectedAddIndex);
		}
		else//如果本地没有地址，从服务器下载地址
		{
			Log.i(TAG, "本地数据库没有快递地址，看看服务器上有没有");
			Get_Addr(URLs.Master_Server);
			
		} 
	}

	public void Get_Addr(final String Srv_URL)
	{
		// Reset so the watchdog below can tell whether the response has been handled within its
		// ten-second wait.
		PostLock = false;
		Message m = new Message();
		m.what = -1;
		handler.sendMessage(m);

		new Thread()
		{
			public void run()
			{
				try
				{
					Log.i("Get_Addr", "HttpPost：线程ID = " + Thread.currentThread().getId());
					// The watchdog waits ten seconds, then posts another what -1 message only if
					// no response has been handled. That message, like the one above, falls to the
					// handler's default branch.
					Thread.sleep(10000);

					if(!PostLock)
					{
						Message m = new Message();
						m.what = -1;
						handler.sendMessage(m);
					}
				}
				catch(Exception e)
				{
					Log.i("Thread.sleep", "false");

					e.printStackTrace();
				}
			}
		}.start();

		new Thread()
		{
			public void run()
			{
				String Url = Srv_URL + URLs.Get_Address_URL;

				Log.i(TAG, "Get_Addr函数调用：" + Url);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("Option","Option"));

				params.add(new BasicNameValuePair("PK_Version", Keys.getVersion(mContext)));
				params.add(new BasicNameValuePair("PK_Name", Keys.PK_Name));

				params.add(new BasicNameValuePair("DeviceID", Keys.DeviceID));
				params.add(new BasicNameValuePair("MobileName", Keys.MobileName));

				try
				{
					// Form fields are encoded as UTF-8. Connect and read timeouts are six seconds
					// each, below the watchdog's ten.
					UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params,"UTF-8");

					HttpPost httpPost =new HttpPost(Url);
					httpPost.setEntity(uefe);

					HttpClient httpClient =new DefaultHttpClient();

					//设置连接超时和 Socket 超时
					httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 6000);
					httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 6000);

					HttpResponse response = httpClient.execute(httpPost);
					// A status other than 200 ends the thread without a message, so the screen
					// keeps showing no address.
					if(response.getStatusLine().getStatusCode() == 200)
					{
						InputStream is = response.getEntity().getContent();
						BufferedReader br =new BufferedReader(new InputStreamReader(is));
						String readLine;
						String PostResult = "";

						while(null != (readLine =br.readLine()))
						{
							PostResult +=readLine;
						}
						is.close();
						br.close();

						try 
						{
							JSONObject jsonobject = new JSONObject(PostResult);
							JSONArray jsonarray = jsonobject.getJSONArray("Address");

							int AddressID;

							for (int i=0; i< jsonarray.length(); i++)
							{
								JSONObject jsonObject = jsonarray.getJSONObject(i); //  读去地址信息队列

								AddressID = jsonObject.getInt("RowID");

								String Province = jsonObject.getString("Province");
								String City = jsonObject.getString("City");
								String District = jsonObject.getString("District");
								String Town = jsonObject.getString("Town");

								String Addr = jsonObject.getString("Addr");
								String Contact_Name = jsonObject.getString("Contact_Name");
								String Contact_Phone= jsonObject.getString("Contact_Phone");

								String OtherMsg= jsonObject.getString("OtherMsg");

								// Each server row is added to the local database under its RowID;
								// the handler later reads all rows back from there.
								Keys.dbManager.Add_Address(AddressID,
										Province, City, District, Town,
										Addr, Contact_Name, Contact_Phone, OtherMsg);
							}
						} 
						catch (Exception e) 
						{
							Log.e(TAG, "解释文章 Json数据出错");
							e.printStackTrace();
						}

						// LoadAddrFinish is posted even when the JSON failed to parse, so the
						// handler still rereads whatever the database holds.
						PostLock = true;
						Message m = new Message();
						m.what = LoadAddrFinish;
						Bundle bundle = new Bundle();
						bundle.putString("AddrResult", PostResult);
						m.setData(bundle);
						handler.sendMessage(m);
					}
				}
				catch(IOException e)
				{
					Log.e("Get_Addr","访问主服务器出错:" + e.getMessage());

					// 备份服务器是另一台时才重试一次
					if(Srv_URL.equals(URLs.Master_Server) && !Srv_URL.equals(URLs.Slave_Server))
					{
						Log.e(TAG,"访问主服务器出错，改备份服务器再次访问");
						Get_Addr(URLs.Slave_Server);
					}
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public void SubmitOrder(final String Srv_URL,final String Pay_Type)
	{
		// Checks run in order: no saved address, empty name on screen, nothing priced in the cart,
		// then a submit already running. Only when all pass is the lock taken and the request
		// sent.
		if (AddressList.size() == 0)
		{
			Toast.makeText(getApplicationContext(), "请先设置收货地址", Toast.LENGTH_LONG).show();
			Dlg_Address Addr_Dialog = new Dlg_Address(mContext, "设置收货地址");
			Addr_Dialog.show();
		}
		else if (addresseeName.getText().toString() == null || addresseeName.getText().toString().isEmpty())
		{
			Toast.makeText(getApplicationContext(), "请先设置收货地址", Toast.LENGTH_LONG).show();
			UpdateAddress();
		}
		else if (Keys.dbManager.Get_ShopCart_Total_Price() <= 0)
		{
			Toast.makeText(getApplicationContext(), "请选购商品，再来付款", Toast.LENGTH_LONG).show();
		}
		else if (PayLocked)
		{
			Log.e(TAG, "上次提交订单还未结束，拒绝本次提交");
		}
		else
		{
			// Set here on the main thread before any thread starts, so a second tap in the
			// meantime is refused by the check above.
			PayLocked = true;
			Message m = new Message();
			m.what = -1;
			this.handler.sendMessage(m);

			new Thread()
			{
				public void run()
				{
					try
					{
						Log.i(TAG, "HttpPost：线程ID = " + Thread.currentThread().getId());
						Thread.sleep(10000);

						if(PayLocked)
						{
							Message m = new Message();
							m.what = -1;
							handler.sendMessage(m);
						}
					}
					catch(Exception e)
					{
						Log.i("Thread.sleep", "false");

						e.printStackTrace();
					}
				}
			}.start();




			new Thread()
			{
				public void run()
				{
					PayLocked = true;

					RadioButton Express_RadioButton = (RadioButton)findViewById(Express_RadioGroup.getCheckedRadioButtonId());
					String ReqExpType = Express_RadioButton.getText().toString();

					Log.e(TAG,"快递类型：" + ReqExpType);

					// The address used is the one last shown, chosen through SelectedAddIndex.
					AddressInfo Add_Bean = AddressList.get(SelectedAddIndex);

					//读取商品列表
					StringBuffer  Order = new StringBuffer();

					// 从数据库读取，不动界面列表用的 ShopCart_List（它只在主线程改）
					List<GoodsInfo> Order_Goods = Keys.dbManager.Get_ShopCart_Goods();

					for (int i = 0; i < Order_Goods.size(); i++)
					{
						// Only goods marked isChoosed == 1 go into the order. Each becomes a JSON
						// object with string values, prefixed by '#'.
						if (Order_Goods.get(i).isChoosed == 1) //选中商品，和商品代码
						{
							GoodsInfo bean = Order_Goods.get(i);

							JSONObject myExtData = new JSONObject();
							try
							{
								myExtData.put("ProductID", String.valueOf(bean.ProductID));
								myExtData.put("Product", bean.Product);
								myExtData.put("SubProductID", String.valueOf(bean.SubProductID));
								myExtData.put("SubProduct", bean.SubProduct); 
								myExtData.put("Price", String.valueOf(bean.DisPrice));
								myExtData.put("Quantity", String.valueOf(bean.ProductBuys));
							}
							catch(JSONException e)
							{
								e.printStackTrace();
							}
							Order.append("#" + myExtData.toString());
						}
					}

					HashMap<String, Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("Option", "Save");

					paramsMap.put("PK_Version", Keys.getVersion(mContext));
					paramsMap.put("PK_Name", Keys.PK_Name);
					paramsMap.put("DeviceID", Keys.DeviceID);

					paramsMap.put("ReqExpType", ReqExpType);

					paramsMap.put("User_Name", addresseeName.getText().toString());
					paramsMap.put("User_Phone", addresseePhone.getText().toString());
					paramsMap.put("ProbablyAddr", ProbablyAddress.getText().toString());
					paramsMap.put("DetailAddr", detailAddress.getText().toString());

					paramsMap.put("Leave_Msg", Edit_Leave_Msg.getText().toString());

					paramsMap.put("Province", Add_Bean.Province);
					paramsMap.put("City", Add_Bean.City);
					paramsMap.put("District", Add_Bean.District);
					paramsMap.put("Town", Add_Bean.Town);

					// The total sent is the shown total without the currency sign, so it includes
					// any 8.00 shipping fee.
					paramsMap.put("TotalPrice", PopTotalPrice.getText().toString().replace("￥", ""));

					// Removes the leading '#': "#{a}#{b}" becomes "{a}#{b}", so items are
					// separated by '#'.
					paramsMap.put("OrderMsg", Order.toString().substring(1));

					String Url = Srv_URL + URLs.Put_purchase_order;

					Log.i(TAG, "SubmitOrder 函数调用Srv_URL：" + Url);

					String PostResult = Utils.OkHttpPost(Srv_URL + URLs.Put_purchase_order, paramsMap);

					Log.i(TAG, "提交订单：" + PostResult);
					// The lock is released as soon as the POST returns, whether or not it
					// succeeded.
					PayLocked = false;

					// A "NetWork_Error" result posts nothing, so no dialog or payment follows, and
					// the user can tap again.
					if (!PostResult.equals("NetWork_Error"))
					{
						Message m = new Message();
						m.what = SubmitOrderFinish;
						Bundle bundle = new Bundle();

						bundle.putString("SubmitOrderResult", PostResult);
						bundle.putString("Pay_Type", Pay_Type);

						m.setData(bundle);

						handler.sendMessage(m);
					}
				}
			}.start();
		}
	}
}
