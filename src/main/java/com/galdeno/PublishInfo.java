/*
 * One post in the GoodTea_Publish table, field for column, except that the table's Head_Img,
 * Say_Good and Say_Bad columns have no field here, so this object does not carry those values.
 */
package com.galdeno;

public class PublishInfo {

	public int PublishID;           //编号（唯一）
	public String PublishType;       //类型
	/**
	 * Stored as an int flag, matching the INTEGER Anonymous column of the table.
	 */
	public int Anonymous; //是否匿名
	public String Phone;//电话
	public String NickName;     //昵称
	public String Mood; //发表心情
	public String SubPath;            //子路径
	public String Media; //媒体
	public String Media_Type; //媒体类型
	public String Province;
	public String City;
	public String District;
	public String Town;
	public String PublishTime;
	public PublishInfo() {
		
	}
	
	public PublishInfo(int publishID, String publishType, int anonymous,
			String phone, String nickName, String mood, String subPath,
			String media, String media_Type, String province, String city,
			String district, String town, String publishTime) {
		super();
		PublishID = publishID;
		PublishType = publishType;
		Anonymous = anonymous;
		Phone = phone;
		NickName = nickName;
		Mood = mood;
		SubPath = subPath;
		Media = media;
		Media_Type = media_Type;
		Province = province;
		City = city;
		District = district;
		Town = town;
		PublishTime = publishTime;
	}
	
}
