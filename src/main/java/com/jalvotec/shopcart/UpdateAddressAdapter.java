/*
 * Adapts a list of delivery addresses for a list view. It inflates the caller's row layout and
 * fills in the contact name, phone, the joined address and a default marker. Row views are
 * recycled through a holder kept in each view's tag.
 */
package com.jalvotec.shopcart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdeno.AddressInfo;
import com.valvitra.guard.R;

import java.util.List;

/**
 * 收货地址列表：联系人、电话、省市区镇及街道地址，默认地址加标记
 */
public class UpdateAddressAdapter extends BaseAdapter {
	protected static final String TAG = "UpdateAddressAdapter";
	private List<AddressInfo> AddressList;
	private LayoutInflater inflater;
	private int mLayoutId;

	public UpdateAddressAdapter(Context context, List<AddressInfo> list, int layoutId) {
		AddressList = list;
		mLayoutId = layoutId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return AddressList.size();
	}

	@Override
	public Object getItem(int position) {
		return AddressList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; the addresses supply no stable ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with no parent, so the list view supplies the layout params when it adds
			// the row.
			convertView = inflater.inflate(mLayoutId, null);
			holder = new ViewHolder();
			holder.Contact_Name = (TextView) convertView.findViewById(R.id.tv_contact_name);
			holder.Contact_Phone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
			holder.Address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.Default_Choosed = (TextView) convertView.findViewById(R.id.tv_default_address);
			convertView.setTag(holder);
		} else {
			// A recycled view already carries the holder from its first inflation.
			holder = (ViewHolder) convertView.getTag();
		}

		AddressInfo mAdd = AddressList.get(position);
		holder.Contact_Name.setText(mAdd.Contact_Name);//收货人
		holder.Contact_Phone.setText(mAdd.Contact_Phone);//手机
		// The address parts are joined without separators.
		holder.Address.setText(mAdd.Province + mAdd.City + mAdd.District + mAdd.Town + mAdd.Addr);//省市区镇及街道地址
		//默认地址
		if (mAdd.Default_Choosed == 1) {
			// Both branches set visibility, because a recycled row may still show the marker from
			// an earlier default address.
			holder.Default_Choosed.setVisibility(View.VISIBLE);
		} else {
			holder.Default_Choosed.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView Contact_Name;
		TextView Contact_Phone;
		TextView Address;
		TextView Default_Choosed;
	}
}
