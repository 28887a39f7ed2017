/*
 * Builds the app's local SQLite schema through Android's SQLiteOpenHelper: the framework calls
 * onCreate when the database file does not yet exist, and CreateTable issues one CREATE TABLE IF
 * NOT EXISTS per table for articles, goods, specs, detail images, the cart, addresses and posts.
 */
package com.galdeno;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	//数据库名称
	public static final String DB_NAME = "wirelessqa.db";
	//数据表名称
	public static final String DB_TABLE_NAME = "info";
	//数据库版本
	private static final int DB_VERSION = 1;
	
	public DBHelper(Context context) {
	
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * onCreate(创建)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		CreateTable(db);
	}

	/**
	 * Public and guarded by IF NOT EXISTS, so calling it on an existing database skips tables
	 * already present rather than failing, and it leaves the columns of existing tables unchanged.
	 */
	public void CreateTable(SQLiteDatabase db)
	{
		//创建文章表
		db.execSQL("CREATE TABLE IF NOT EXISTS Article" +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"ArticleID INTEGER UNIQUE, "+
				"ArticleType VARCHAR," +
				"Title VARCHAR," +
				"Icon_File VARCHAR," +
				"WriteTime VARCHAR)");
		
		Log.i(DBLog.TAG, "文章表 Create table Article");
		
		//创建货物表
		db.execSQL("CREATE TABLE IF NOT EXISTS Goods" +
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"ProductID INTEGER UNIQUE,"+
				"Brand VARCHAR," +
				"SellerID INTEGER," +
				"Seller VARCHAR," +
				"Icon_File VARCHAR," +
				"Banner INTEGER," +
				"Product VARCHAR," +
				"Special_Tips VARCHAR," +
				"Keyword VARCHAR," +
				"GoodsType VARCHAR," +
				"GoodsLevel VARCHAR," +
				"Area VARCHAR," +
				"Stock INTEGER," +
				"Sales INTEGER," +
				"OrgPrice REAL," +
				"DisPrice REAL," +
				"SetOnTop VARCHAR," +
				"WriteTime VARCHAR)");
		
		Log.i(DBLog.TAG, "货物表 Create table Article");
		
		//创建货物表_子产品
		db.execSQL("CREATE TABLE IF NOT EXISTS Sub_Goods" +
				"(SubProductID INTEGER PRIMARY KEY," +
				"ProductID INTEGER," +
				"SubName VARCHAR," +
				"Spec VARCHAR," +
				"Weight INTEGER," +
				"OrgPrice REAL," +
				"DisPrice REAL)");
		
		Log.i(DBLog.TAG, "货物表_子产品 Create table Goods_SubProduct");
		
		//创建商品详情表
		db.execSQL("CREATE TABLE IF NOT EXISTS GoodsDetail" +
				"(ProductID INTEGER," +
				"Sequence INTEGER,"+
				"Sub_Path VARCHAR, " +
				"Img_File VARCHAR," +
				"Depiction VARCHAR," +
				"UNIQUE(ProductID,Sub_Path,Img_File))");
		
		Log.i(DBLog.TAG, "商品详情表 Create table GoodsDetail");
		
		//创建购物车表
		db.execSQL("CREATE TABLE IF NOT EXISTS ShopCart" +
				"(SubProductID INTEGER PRIMARY KEY," +
				"ProductID INTEGER, " +
				"ProductBuys INTEGER,"+
				"isChoosed INTEGER,"+
				"SubName VARCHAR," +
				"Spec VARCHAR," +
				"Weight INTEGER," +
				"OrgPrice REAL," +
				"DisPrice REAL," +
				"Brand VARCHAR," +
				"SellerID INTEGER," +
				"Seller VARCHAR," +
				"Icon_File VARCHAR," +
				"Banner INTEGER," +
				"Product VARCHAR," +
				"Special_Tips VARCHAR," +
				"Keyword VARCHAR," +
				"GoodsType VARCHAR," +
				"GoodsLevel VARCHAR," +
				"Area VARCHAR)");
		
		Log.i(DBLog.TAG, "购物车表 Create table ShopCart");
		
		//创建用户地址表
		db.execSQL("CREATE TABLE IF NOT EXISTS UserAddr" +
				"(AddressID INTEGER UNIQUE, " +
				"Province VARCHAR,"+
				"City VARCHAR," +
				"District VARCHAR," +
				"Town VARCHAR," +
				"Addr VARCHAR," +
				"Contact_Name VARCHAR," +
				"Contact_Phone VARCHAR," +
				"OtherMsg VARCHAR," +
				"Default_Choosed INTEGER DEFAULT 0)");
		
		Log.i(DBLog.TAG, "购物车表 Create table UserAddr");
		
		//创建茶友圈表
		db.execSQL("CREATE TABLE IF NOT EXISTS GoodTea_Publish" +
				"(PublishID INTEGER UNIQUE," +
				"PublishType VARCHAR,"+
				"Anonymous INTEGER," +
				"Head_Img VARCHAR," +
				"Phone VARCHAR," +
				"NickName VARCHAR," +
				"Mood VARCHAR," +
				"SubPath VARCHAR," +
				"Media VARCHAR," +
				"Media_Type VARCHAR," +
				"Province VARCHAR," +
				"City VARCHAR," +
				"District VARCHAR," +
				"Town VARCHAR," +
				"PublishTime VARCHAR," +
				"Say_Good INTEGER," +
				"Say_Bad INTEGER)");
		
		Log.i(DBLog.TAG, "茶友圈表 Create table UserAddr");
		
	}
	
	/**
	 * onUpgrade(更新)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("WIRELESSQA","update sqlite "+oldVersion+"---->"+newVersion);
	}

}
