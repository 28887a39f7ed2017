/*
 * Lists the stored delivery addresses from `DBManager`. Tapping one marks it as the default in the
 * database, returns its row index as "addressIndex" with `RESULT_OK`, and closes the screen. The
 * new-address button opens a `Dlg_Address` dialog, and `ReloadAddress` refreshes the list in
 * place. The public static `_instance` points to the most recently created activity, so code
 * holding it can call `ReloadAddress`.
 */
package com.jalvotec.shopcart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotec.util.address.Dlg_Address;
import com.galdeno.AddressInfo;
import com.galdeno.DBManager;
import com.valvitra.guard.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateAddressActivity extends Activity {
	private  Context mContext;
	private TextView title_left;
    private TextView title_center;
    private List<AddressInfo> AddressList = new ArrayList<AddressInfo>();
    private ListView updateAddressListView;
    private UpdateAddressAdapter adapter;
    private DBManager dbManager; 
	private Button Btn_New_Address;
	/**
	 * Assigned in `onCreate` to the activity being created.
	 */
	public static UpdateAddressActivity _instance = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updateaddress);
		_instance = this;
		mContext = this;
		// `initView` must run first because `init` sets the adapter on the list view that
		// `initView` looks up.
		initView();
		init();
	}

	private void initView() {
		title_left = (TextView) findViewById(R.id.title_left);
		title_center = (TextView) findViewById(R.id.title_center);
		updateAddressListView = (ListView) findViewById(R.id.updateAddressListView);
		Btn_New_Address = (Button) findViewById(R.id.btn_new_address);
		//新建地址
		Btn_New_Address.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Dlg_Address Addr_Dialog = new Dlg_Address(UpdateAddressActivity.this, "设置收货地址");
				Addr_Dialog.show();
				
			}
		});
		title_center.setText(R.string.updateAddress);
		title_left.setOnClickListener(new textViewClickListener());
		updateAddressListView.setOnItemClickListener(new ListViewItemClickListener());
	}
	
	private void init() {
		dbManager = new DBManager(mContext);
		// The adapter keeps this exact list object, so later refreshes must change its contents
		// rather than replace it.
		AddressList = dbManager.Get_Address();
		adapter = new UpdateAddressAdapter(this, AddressList, R.layout.updateaddress_item);
		updateAddressListView.setAdapter(adapter);
	}
	
	public void ReloadAddress(){
		// Clearing and refilling the same list keeps the adapter's reference valid before it is
		// notified.
		AddressList.clear();
		AddressList.addAll(dbManager.Get_Address());
		adapter.notifyDataSetChanged();
		
	}

    private final class textViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Only the left title view is handled, and it closes the screen without setting a
            // result.
            switch (view.getId()) {
                case R.id.title_left:
                	UpdateAddressActivity.this.finish();
                    break;
            }
        }
    }
    private final class ListViewItemClickListener implements AdapterView.OnItemClickListener{

		

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//设置默认地址
			if(AddressList.size()>0&&position <=AddressList.size() ){
				// Marks the tapped address as the default in the database before returning.
				dbManager.Set_Default_Address(AddressList.get(position).AddressID);
			}
			
			Intent intent = new Intent();
			// The result carries the tapped row index, not the address ID.
			intent.putExtra("addressIndex", position);
			// 通过调用setResult方法返回结果
			UpdateAddressActivity.this.setResult(Activity.RESULT_OK, intent);
			UpdateAddressActivity.this.finish();
		}
	
	}

}
