/*
 * Keeps the app's shopping cart in a bundled SQLite database. On first open it copies the raw
 * resource mt_market into the app's data folder as mt_market.db, then opens it and runs insert,
 * delete, update and select statements on the shop_cart table. The public openDatabase stores the
 * handle in database, and every cart method uses that handle and then closes it in its finally
 * block, so openDatabase must be called again before each cart call.
 */
package com.jalvotec.util.address;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.valvitra.guard.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressDBManager {

	public static final String DB_NAME = "mt_market.db"; // 保存的数据库文件名  
	/**
	 * Shared handle set by openDatabase; it is null before that or after a failed open, and each
	 * cart method closes it without clearing it.
	 */
	private SQLiteDatabase database;
	private Context mContext;
	public static final String LOG_TAG = "DB_Mob_Location"; //调试Log

	private final int BUFFER_SIZE = 1024;

	private File file = null;
	
	public AddressDBManager(Context context) {
		this.mContext = context;
	}
	
	public void openDatabase() {
		String packageName = this.mContext.getPackageName(); //获得应用程序包名  
		// Environment.getDataDirectory() normally returns /data, so this builds
		// /data/data/<package name>, the app's private data folder.
		String dbFile = "/data" + Environment.getDataDirectory().getAbsolutePath()
						+ "/" + packageName;
		
		this.database = this.openDatabase(dbFile + "/" + DB_NAME);  
	}
	
	public SQLiteDatabase getDatabase() {
		return  this.database; 
	}
	
	/**
	 * The bundled database is copied only when no file exists at dbFile, so an existing database
	 * and its cart rows are kept. Returns null if the copy or the open throws, and the exception
	 * is only logged.
	 */
	private SQLiteDatabase openDatabase(String dbFile) {
		SQLiteDatabase db = null;
		try {
			file = new File(dbFile);
			if (!file.exists()) {
				Log.e(LOG_TAG, "file");
				InputStream is = this.mContext.getResources().openRawResource(R.raw.mt_market);
	
				if (is != null) {
					Log.e(LOG_TAG, "is null");
				}
	
				FileOutputStream fos = new FileOutputStream(dbFile);
	
				if (is != null) {
					Log.e(LOG_TAG, "fosnull");
				}
				byte[] buffer = new byte[BUFFER_SIZE];
	
				int count = 0;
				// read returns -1 at the end of the stream, so the resource is copied in 1024-byte
				// chunks until then.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
					fos.flush();
				}
				fos.close();
				is.close();
			}
			
			this.database = SQLiteDatabase.openOrCreateDatabase(dbFile, null); 
			db = this.database;
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "File not found:" + e.getMessage().toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(LOG_TAG, "IO exception:" + e.getMessage().toString());
			e.printStackTrace();
		} catch (Exception e){
			Log.e(LOG_TAG, "exception " + e.toString());
		}
		return db;
	}
	
	public void closeDatabase() {
		if(this.database != null)  
        {  
			this.database.close();  
        }
	}
	
	/**
	 * 保存商品到购物车
	 * 
	 * @param args 商品详情:
	 * 
	 *        args[0] ProductID   String
	 *        args[1] ImgFile     String
	 * 		  args[2] Product     String
	 *        args[3] Depiction   String
	 * 	  	  args[4] DisPrice    String
	 * 	  	  args[5] Buy_Num     Integer
	 *  	  args[6] isChoosed   Integer
	 * 
	 */
	public void addOrder(Object[] args) {		
	    // This query runs before the try, so an exception from it, such as one from an already
	    // closed database, reaches the caller instead of being logged.
	    Cursor cursor =  database.rawQuery("select name from sqlite_master where type='table' order by name",null);  

    	while(cursor.moveToNext())  
    	{  
    	    String name = cursor.getString(0);  
    	    Log.i(LOG_TAG, "表名：" + name);  
    	}  
    	cursor.close();
    	
		try
		{
			// The placeholders bind args in order, so args must hold exactly the seven values
			// listed above, in that order.
			String sql = "insert into shop_cart(ProductID,ImgFile,Product,Depiction,DisPrice,Buy_Num,isChoosed)" +
					" values(?,?,?,?,?,?,?)";
			Log.i(LOG_TAG, "写入购物车：" + sql);

			database.execSQL(sql, args);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (database != null)
			{
				database.close();
			}
		}
	}
	
	public void deleteOrder(Object[] args) {		
	    try
		{
			// Empties the whole cart table.
			String sql = "delete from shop_cart";
			database.execSQL(sql);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (database != null)
			{
				database.close();
			}
		}
	}
	
	public void updateOrder(String rowID,String Buy_Num) {		
		try
		{
			// Adds Buy_Num to the stored count instead of replacing it: a stored 3 with Buy_Num
			// "2" becomes 5, and "-1" lowers it by one.
			String sql = "update shop_cart set Buy_Num=(Buy_Num+?) where id=?";
			
			Log.i(LOG_TAG, sql);
			
			database.execSQL(sql, new Object[] { Buy_Num, rowID });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (database != null)
			{
				database.close();
			}
		}
	}
	
	/**
	 * Values must hold the single id bound to the placeholder. Every column of the matching row
	 * goes into the map, keyed by column name, with SQL NULL stored as an empty string. No match
	 * gives an empty map, and an error returns whatever was read before it.
	 */
	public Map<String, String> viewOrder(String[] Values) {
		Map<String, String> map = new HashMap<String, String>();
		try
		{
			String sql = "select * from shop_cart where id=?";
			Cursor cursor = database.rawQuery(sql, Values);
			
			int ColumnCount=cursor.getColumnCount();
			
			while (cursor.moveToNext()) {
				for (int i=0; i < ColumnCount; i++) {
					String key = cursor.getColumnName(i);
					String value = cursor.getString(cursor.getColumnIndex(key));
					
					if (value == null) {
						value = "";
					}
					
					map.put(key, value);
				}
			}
			cursor.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (database != null)
			{
				database.close();
			}
		}
		
		return map;
		
	}
	
	/**
	 * Returns one map per cart row, in the order SQLite returns them, with columns keyed by name
	 * and NULL stored as "". An error yields the rows read so far.
	 */
	public List<Map<String, String>> listOrderMaps(String[] Values)
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String sql = "select * from shop_cart";
		
		try {
			Cursor cursor = database.rawQuery(sql, Values);
			
			int ColumnCount=cursor.getColumnCount();
			
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
			
				for (int i=0; i < ColumnCount; i++) {
					String key = cursor.getColumnName(i);
					String value = cursor.getString(cursor.getColumnIndex(key));
					
					if (value == null) {
						value = "";
					}
					
					map.put(key, value);
				}

				list.add(map);
			}
			cursor.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (database != null)
			{
				database.close();
			}
		}
		
		return list;
	}
}
