/*
 * Holds one delivery address as public fields named after the columns of the UserAddr table in
 * DBHelper, so a row can be copied field by field.
 */
package com.galdeno;

public class AddressInfo {

	public int AddressID;           //编号（唯一）
	public String Province;       //省份
	public String City;               //城市
	public String District;         //区县
	public String Town;              //乡镇
	public String Addr;               //街道地址
	public String Contact_Name; //联系人姓名
	public String Contact_Phone;//联系人电话
	public String OtherMsg;     //其他信息
	/**
	 * Plain int flag; the UserAddr column it mirrors is declared with DEFAULT 0, so an insert that
	 * leaves it out stores 0.
	 */
	public int Default_Choosed;  //是否默认选择
	
	public AddressInfo() {
		
	}
	
	public AddressInfo(int addressID, String province, String city,
			String district, String town, String addr, String contact_Name,
			String contact_Phone, String otherMsg, int default_Choosed) {
		AddressID = addressID;
		Province = province;
		City = city;
		District = district;
		Town = town;
		Addr = addr;
		Contact_Name = contact_Name;
		Contact_Phone = contact_Phone;
		OtherMsg = otherMsg;
		Default_Choosed = default_Choosed;
	}

}
