/*
 * Dialog that collects a delivery address, checks three required fields on the UI thread, then
 * posts all fields along with device and package details from Keys to the server on a worker
 * thread. The worker parses the JSON reply; on Code 1 it stores the address in Keys.dbManager
 * under the returned RowID. Whatever the outcome, the worker sends exactly one of three message
 * codes to mHandler. The handler runs on the main thread, shows a Toast and, on success, asks the
 * open address and cart activities to reload before dismissing.
 */
package com.jalvotec.util.address;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvotec.shopcart.ShopCartActivity;
import com.jalvotec.shopcart.UpdateAddressActivity;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.valvitra.guard.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 新建收货地址对话框：保存到服务器，再以服务器返回的编号存入本地数据库
 */
@SuppressLint("HandlerLeak")
public class Dlg_Address extends Dialog {
	protected static final String TAG = "Dlg_Address";

	/**
	 * Message codes sent from the worker thread to mHandler; Save_Error carries the text to show
	 * in msg.obj.
	 */
	private static final int Save_Finish = 1;	// 保存成功
	private static final int Save_Error = -1;	// 服务器拒绝保存
	private static final int NetWork_Error = -2;// 无法连接服务器

	private Context mContext;
	private EditText Edit_Contact_Name, Edit_Contact_Phone;
	private EditText Edit_Province, Edit_City, Edit_District, Edit_Town, Edit_Addr, Edit_Other_Msg;
	private Button Btn_Save, Btn_Cancel;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the dialog, so
	 * handleMessage and its UI work run there rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Save_Finish:
				Log.i(TAG, "收货地址已保存，刷新地址列表");
				// Each activity is refreshed only if its static _instance is non-null, so either
				// may already be closed.
				if (UpdateAddressActivity._instance != null) {
					UpdateAddressActivity._instance.ReloadAddress();
				}
				if (ShopCartActivity._instance != null) {
					ShopCartActivity._instance.Init_Address();
				}
				Toast.makeText(mContext, "收货地址已保存", Toast.LENGTH_SHORT).show();
				dismiss();
				break;
			case Save_Error:
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case NetWork_Error:
				Toast.makeText(mContext, "无法连接服务器", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	public Dlg_Address(Context context, String title) {
		super(context);
		mContext = context;
		setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_address);

		Edit_Contact_Name = (EditText) findViewById(R.id.edit_contact_name);
		Edit_Contact_Phone = (EditText) findViewById(R.id.edit_contact_phone);
		Edit_Province = (EditText) findViewById(R.id.edit_province);
		Edit_City = (EditText) findViewById(R.id.edit_city);
		Edit_District = (EditText) findViewById(R.id.edit_district);
		Edit_Town = (EditText) findViewById(R.id.edit_town);
		Edit_Addr = (EditText) findViewById(R.id.edit_addr);
		Edit_Other_Msg = (EditText) findViewById(R.id.edit_other_msg);

		Btn_Save = (Button) findViewById(R.id.btn_save_address);
		Btn_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Save_Address();
			}
		});
		Btn_Cancel = (Button) findViewById(R.id.btn_cancel_address);
		Btn_Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * 检查必填项，然后在子线程中保存到服务器
	 */
	private void Save_Address() {
		// Values are captured as final locals, so the worker thread reads a snapshot taken on the
		// UI thread instead of touching the EditText views.
		final String Contact_Name = Edit_Contact_Name.getText().toString().trim();
		final String Contact_Phone = Edit_Contact_Phone.getText().toString().trim();
		final String Province = Edit_Province.getText().toString().trim();
		final String City = Edit_City.getText().toString().trim();
		final String District = Edit_District.getText().toString().trim();
		final String Town = Edit_Town.getText().toString().trim();
		final String Addr = Edit_Addr.getText().toString().trim();
		final String OtherMsg = Edit_Other_Msg.getText().toString().trim();

		// Only name, phone and street address are required; province, city, district, town and the
		// note may be empty and are sent as empty strings.
		if (Contact_Name.equals("")) {
			Toast.makeText(mContext, "请输入收货人姓名", Toast.LENGTH_SHORT).show();
			return;
		}
		if (Contact_Phone.equals("")) {
			Toast.makeText(mContext, "请输入收货人电话", Toast.LENGTH_SHORT).show();
			return;
		}
		if (Addr.equals("")) {
			Toast.makeText(mContext, "请输入街道地址", Toast.LENGTH_SHORT).show();
			return;
		}

		// Pressing Save again while a request is pending starts another thread and sends another
		// request.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("Option", "Save");
				paramsMap.put("DeviceID", Keys.DeviceID);
				paramsMap.put("PK_Name", Keys.PK_Name);
				paramsMap.put("PK_Version", Keys.PK_Version);
				paramsMap.put("MobileName", Keys.MobileName);
				paramsMap.put("Province", Province);
				paramsMap.put("City", City);
				paramsMap.put("District", District);
				paramsMap.put("Town", Town);
				paramsMap.put("Addr", Addr);
				paramsMap.put("Contact_Name", Contact_Name);
				paramsMap.put("Contact_Phone", Contact_Phone);
				paramsMap.put("OtherMsg", OtherMsg);

				String Result = Utils.OkHttpPost(URLs.Master_Server + URLs.Put_Address_URL, paramsMap);
				Log.i(TAG, "保存收货地址：" + Result);

				// OkHttpPost uses this marker for connection failures and for HTTP error statuses
				// alike, so both show the same connection Toast.
				if (Result == null || Result.equals("NetWork_Error")) {
					mHandler.sendEmptyMessage(NetWork_Error);
					return;
				}
				try {
					JSONObject jsonResult = new JSONObject(Result);
					int Result_Code = jsonResult.getInt("Code");
					// A missing Code or RowID throws JSONException and ends up in the generic
					// failure below; any other Code shows the server's Msg, or a default text when
					// Msg is absent.
					if (Result_Code == 1) {
						int RowID = jsonResult.getInt("RowID");
						// The local row is keyed by the server's RowID and is written here on the
						// worker thread.
						Keys.dbManager.Add_Address(RowID, Province, City, District, Town,
								Addr, Contact_Name, Contact_Phone, OtherMsg);
						mHandler.sendEmptyMessage(Save_Finish);
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(Save_Error, jsonResult.optString("Msg", "保存失败")));
					}
				} catch (Exception e) {
					Log.e(TAG, "解释服务器返回的Json数据错误：" + e.toString());
					// Also reached when Add_Address throws, so a local database error shows the
					// same failure text.
					mHandler.sendMessage(mHandler.obtainMessage(Save_Error, "保存失败"));
				}
			}
		}).start();
	}
}
