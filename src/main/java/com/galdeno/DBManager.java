/*
 * Keeps the app's local SQLite copy of articles, goods, goods details, sub-products, the shopping
 * cart, delivery addresses and circle posts. One writable database is opened in the constructor
 * and used by every method. Each read walks a cursor into a list of info objects and then closes
 * it. Cart rows are filled by copying columns from the sub-product and goods tables, and cart
 * totals are computed in SQL over chosen rows.
 */
package com.galdeno;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalvotec.cricle.CricleItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库操作：文章、商品、商品详情、子产品、购物车、收货地址、车友圈
 * 表结构见 DBHelper。SQL 的值一律用 ? 参数传。
 */
public class DBManager {

	protected static final String TAG = "DBManager";

	//匿名发表时显示的名称
	private static final String Anonymous_Name = "匿名车友";

	private DBHelper helper;
	/**
	 * Opened once in the constructor and kept for the manager's lifetime; no method here closes
	 * it.
	 */
	private SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * 读取文本字段，空值返回 ""
	 */
	private String getText(Cursor c, String column) {
		// The column must be in the query result, because getColumnIndex gives -1 otherwise and
		// reading that index fails.
		String value = c.getString(c.getColumnIndex(column));
		return value == null ? "" : value;
	}

	private int getInt(Cursor c, String column) {
		return c.getInt(c.getColumnIndex(column));
	}

	private double getDouble(Cursor c, String column) {
		return c.getDouble(c.getColumnIndex(column));
	}

	/**
	 * 执行只返回一个整数的查询，没有记录时返回 0
	 */
	private int queryInt(String sql, String[] args) {
		// An aggregate returns one row even on an empty table, holding NULL, which getInt reads as
		// 0; e.g. MAX over no articles gives 0.
		int value = 0;
		Cursor c = db.rawQuery(sql, args);
		if (c.moveToFirst()) {
			value = c.getInt(0);
		}
		c.close();
		return value;
	}

	//==================== 文章 ====================

	/**
	 * 添加文章，已有的 ArticleID 不重复保存
	 */
	public void Add_Article(int ArticleID, String ArticleType, String Title, String Icon_File, String WriteTime) {
		// OR IGNORE leaves an existing conflicting row untouched, so re-syncing an article does
		// not overwrite it.
		db.execSQL("INSERT OR IGNORE INTO Article(ArticleID, ArticleType, Title, Icon_File, WriteTime) VALUES(?,?,?,?,?)",
				new Object[] { ArticleID, ArticleType, Title, Icon_File, WriteTime });
	}

	/**
	 * 读取全部文章，最新的在前
	 */
	public List<ArticleInfo> Get_Article() {
		List<ArticleInfo> list = new ArrayList<ArticleInfo>();
		Cursor c = db.rawQuery("SELECT * FROM Article ORDER BY ArticleID DESC", null);
		while (c.moveToNext()) {
			// ArticleID is read as an int and passed on as its decimal string.
			ArticleInfo info = new ArticleInfo(getInt(c, "_id"),
					String.valueOf(getInt(c, "ArticleID")),
					getText(c, "ArticleType"),
					getText(c, "Title"),
					getText(c, "Icon_File"),
					getText(c, "WriteTime"));
			list.add(info);
		}
		c.close();
		Log.i(TAG, "读取文章：" + list.size() + "条");
		return list;
	}

	/**
	 * 本地最大的文章编号，没有文章时为 0
	 */
	public int Get_Max_ArticleID() {
		return queryInt("SELECT MAX(ArticleID) FROM Article", null);
	}

	//==================== 商品 ====================

	public void Add_Goods(int ProductID, String Brand, int SellerID, String Seller, String Icon_File, String Banner,
			String Product, String Special_Tips, String Keyword, String GoodsType, String GoodsLevel, String Area,
			int Stock, int Sales, double OrgPrice, double DisPrice, String SetOnTop) {
		// OR REPLACE swaps out the whole conflicting row, so a re-synced product takes every new
		// value.
		db.execSQL("INSERT OR REPLACE INTO Goods(ProductID, Brand, SellerID, Seller, Icon_File, Banner, Product, "
				+ "Special_Tips, Keyword, GoodsType, GoodsLevel, Area, Stock, Sales, OrgPrice, DisPrice, SetOnTop) "
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { ProductID, Brand, SellerID, Seller, Icon_File, Banner, Product, Special_Tips, Keyword,
						GoodsType, GoodsLevel, Area, Stock, Sales, OrgPrice, DisPrice, SetOnTop });
	}

	/**
	 * 清空商品表
	 */
	public void Clear_Goods() {
		db.execSQL("DELETE FROM Goods");
	}

	/**
	 * 读取商品，ProductID 为 -1 时读取全部
	 */
	public List<GoodsInfo> Get_Goods(int ProductID) {
		List<GoodsInfo> list = new ArrayList<GoodsInfo>();
		Cursor c;
		// -1 selects every product in insertion order; any other value matches only that ProductID
		// and may give an empty list.
		if (ProductID == -1) {
			c = db.rawQuery("SELECT * FROM Goods ORDER BY _id", null);
		} else {
			c = db.rawQuery("SELECT * FROM Goods WHERE ProductID = ?", new String[] { String.valueOf(ProductID) });
		}
		while (c.moveToNext()) {
			// Fields the Goods table does not store are filled with 0 or "": sub-product id, spec
			// name, spec, weight, buy count and chosen flag. Banner is read as an int.
			GoodsInfo info = new GoodsInfo(getInt(c, "_id"),
					getInt(c, "ProductID"),
					0,
					getText(c, "Brand"),
					getInt(c, "SellerID"),
					getText(c, "Seller"),
					getText(c, "Icon_File"),
					getInt(c, "Banner"),
					getText(c, "Product"),
					"",
					getText(c, "Special_Tips"),
					getText(c, "Keyword"),
					getText(c, "GoodsType"),
					getText(c, "GoodsLevel"),
					getText(c, "Area"),
					getInt(c, "Stock"),
					getInt(c, "Sales"),
					"",
					0,
					getDouble(c, "OrgPrice"),
					getDouble(c, "DisPrice"),
					getText(c, "SetOnTop"),
					0,
					0);
			list.add(info);
		}
		c.close();
		return list;
	}

	/**
	 * 本地最大的商品编号，没有商品时为 0
	 */
	public int Get_Max_GoodsID() {
		return queryInt("SELECT MAX(ProductID) FROM Goods", null);
	}

	//==================== 商品详情 ====================

	/**
	 * 添加商品详情，(ProductID,Sub_Path,Img_File) 重复时替换
	 */
	public void Add_GoodsDetail(int ProductID, int Sequence, String Sub_Path, String Img_File, String Depiction) {
		db.execSQL("INSERT OR REPLACE INTO GoodsDetail(ProductID, Sequence, Sub_Path, Img_File, Depiction) VALUES(?,?,?,?,?)",
				new Object[] { ProductID, Sequence, Sub_Path, Img_File, Depiction });
	}

	/**
	 * 读取商品详情，按 Sequence 排序
	 */
	public List<GoodsDetail> Get_GoodsDetail(int ProductID) {
		List<GoodsDetail> list = new ArrayList<GoodsDetail>();
		// Sequence gives the display order of the detail images and texts.
		Cursor c = db.rawQuery("SELECT * FROM GoodsDetail WHERE ProductID = ? ORDER BY Sequence",
				new String[] { String.valueOf(ProductID) });
		while (c.moveToNext()) {
			list.add(new GoodsDetail(getInt(c, "ProductID"),
					getText(c, "Sub_Path"),
					getText(c, "Img_File"),
					getText(c, "Depiction")));
		}
		c.close();
		return list;
	}

	//==================== 子产品 ====================

	public void Add_Sub_Goods(int SubProductID, int ProductID, String SubName, String Spec, int Weight,
			double OrgPrice, double DisPrice) {
		db.execSQL("INSERT OR REPLACE INTO Sub_Goods(SubProductID, ProductID, SubName, Spec, Weight, OrgPrice, DisPrice) "
				+ "VALUES(?,?,?,?,?,?,?)",
				new Object[] { SubProductID, ProductID, SubName, Spec, Weight, OrgPrice, DisPrice });
	}

	/**
	 * 清空子产品表
	 */
	public void Clear_Sub_Goods() {
		db.execSQL("DELETE FROM Sub_Goods");
	}

	public List<SubGoodsInfo> Get_Sub_Goods(int ProductID) {
		List<SubGoodsInfo> list = new ArrayList<SubGoodsInfo>();
		Cursor c = db.rawQuery("SELECT * FROM Sub_Goods WHERE ProductID = ? ORDER BY SubProductID",
				new String[] { String.valueOf(ProductID) });
		while (c.moveToNext()) {
			// The last constructor value is passed as 0 for every sub-product.
			list.add(new SubGoodsInfo(getInt(c, "SubProductID"),
					getInt(c, "ProductID"),
					getText(c, "SubName"),
					getText(c, "Spec"),
					getInt(c, "Weight"),
					getDouble(c, "OrgPrice"),
					getDouble(c, "DisPrice"),
					0));
		}
		c.close();
		return list;
	}

	//==================== 购物车 ====================

	/**
	 * 加入购物车：子产品已在购物车中则增加购买量，否则从子产品表和商品表复制字段新增一行
	 */
	public void Add_ShopCart(int SubProductID, int ProductID, int ProductBuys, int isChoosed) {
		// An existing row is found by SubProductID alone. For example, 2 already in the cart plus
		// ProductBuys 3 gives 5, and isChoosed is overwritten.
		int exist = queryInt("SELECT COUNT(*) FROM ShopCart WHERE SubProductID = ?",
				new String[] { String.valueOf(SubProductID) });
		if (exist > 0) {
			db.execSQL("UPDATE ShopCart SET ProductBuys = ProductBuys + ?, isChoosed = ? WHERE SubProductID = ?",
					new Object[] { ProductBuys, isChoosed, SubProductID });
			Log.i(TAG, "购物车已有此商品，增加购买量：SubProductID = " + SubProductID);
		} else {
			// INSERT...SELECT adds a row only when Sub_Goods has this SubProductID. The LEFT JOIN
			// still inserts it when Goods lacks the ProductID, leaving the goods columns NULL,
			// which read back later as "" or 0.
			db.execSQL("INSERT INTO ShopCart(SubProductID, ProductID, ProductBuys, isChoosed, SubName, Spec, Weight, "
					+ "OrgPrice, DisPrice, Brand, SellerID, Seller, Icon_File, Banner, Product, Special_Tips, Keyword, "
					+ "GoodsType, GoodsLevel, Area) "
					+ "SELECT ?, ?, ?, ?, s.SubName, s.Spec, s.Weight, s.OrgPrice, s.DisPrice, g.Brand, g.SellerID, "
					+ "g.Seller, g.Icon_File, g.Banner, g.Product, g.Special_Tips, g.Keyword, g.GoodsType, g.GoodsLevel, g.Area "
					+ "FROM Sub_Goods s LEFT JOIN Goods g ON g.ProductID = ? WHERE s.SubProductID = ?",
					new Object[] { SubProductID, ProductID, ProductBuys, isChoosed, ProductID, SubProductID });
			Log.i(TAG, "加入购物车：SubProductID = " + SubProductID + ",ProductID = " + ProductID);
		}
	}

	/**
	 * 读取购物车中的商品，SubProduct 为规格名称
	 */
	public List<GoodsInfo> Get_ShopCart_Goods() {
		List<GoodsInfo> list = new ArrayList<GoodsInfo>();
		Cursor c = db.rawQuery("SELECT * FROM ShopCart ORDER BY SubProductID", null);
		while (c.moveToNext()) {
			// Cart rows carry no _id, Stock, Sales or SetOnTop, so those are 0 or ""; SubName
			// fills the spec-name slot.
			GoodsInfo info = new GoodsInfo(0,
					getInt(c, "ProductID"),
					getInt(c, "SubProductID"),
					getText(c, "Brand"),
					getInt(c, "SellerID"),
					getText(c, "Seller"),
					getText(c, "Icon_File"),
					getInt(c, "Banner"),
					getText(c, "Product"),
					getText(c, "SubName"),
					getText(c, "Special_Tips"),
					getText(c, "Keyword"),
					getText(c, "GoodsType"),
					getText(c, "GoodsLevel"),
					getText(c, "Area"),
					0,
					0,
					getText(c, "Spec"),
					getInt(c, "Weight"),
					getDouble(c, "OrgPrice"),
					getDouble(c, "DisPrice"),
					"",
					getInt(c, "ProductBuys"),
					getInt(c, "isChoosed"));
			list.add(info);
		}
		c.close();
		return list;
	}

	/**
	 * 购物车中商品的件数
	 */
	public int Get_ShopCart_Counts() {
		// Counts units, not rows: two rows with 2 and 3 units give 5, and an empty cart gives 0.
		return queryInt("SELECT SUM(ProductBuys) FROM ShopCart", null);
	}

	/**
	 * 已选商品的总价：DisPrice x ProductBuys 之和
	 */
	private double Total_Price() {
		double total = 0;
		// Only rows with isChoosed = 1 count; e.g. 12.5 x 2 plus 8 x 1 gives 33.0, and with none
		// chosen the result is 0.
		Cursor c = db.rawQuery("SELECT SUM(DisPrice * ProductBuys) FROM ShopCart WHERE isChoosed = 1", null);
		if (c.moveToFirst()) {
			total = c.getDouble(0);
		}
		c.close();
		return total;
	}

	public float Get_ShopCart_Total_Price() {
		// The same total, narrowed to float.
		return (float) Total_Price();
	}

	/**
	 * 修改购买量，返回新的总价
	 */
	public double Update_ShopCart_Buys(int SubProductID, int buys) {
		// The returned value is the total over all chosen rows, not just this one.
		db.execSQL("UPDATE ShopCart SET ProductBuys = ? WHERE SubProductID = ?", new Object[] { buys, SubProductID });
		return Total_Price();
	}

	/**
	 * 选中/取消选中，返回新的总价
	 */
	public double Update_ShopCart_Selected(int SubProductID, int isChoosed) {
		db.execSQL("UPDATE ShopCart SET isChoosed = ? WHERE SubProductID = ?", new Object[] { isChoosed, SubProductID });
		return Total_Price();
	}

	public void Delete_ShopCart(String SubProductID) {
		db.execSQL("DELETE FROM ShopCart WHERE SubProductID = ?", new Object[] { SubProductID });
	}

	/**
	 * 付款成功后删除已选中（刚付款）的商品
	 */
	public void Delete_ShopCart_Already_Paid() {
		// Removes every row still marked chosen, so the chosen flags must match exactly the items
		// in the finished payment.
		db.execSQL("DELETE FROM ShopCart WHERE isChoosed = 1");
	}

	//==================== 收货地址 ====================

	/**
	 * 添加地址，已有的 AddressID 被替换（保留其默认标记）
	 */
	public void Add_Address(int AddressID, String Province, String City, String District, String Town, String Addr,
			String Contact_Name, String Contact_Phone, String OtherMsg) {
		// The COALESCE subquery reads the old row before REPLACE removes it, so an address that
		// was default stays default and a new one starts at 0.
		db.execSQL("INSERT OR REPLACE INTO UserAddr(AddressID, Province, City, District, Town, Addr, Contact_Name, "
				+ "Contact_Phone, OtherMsg, Default_Choosed) VALUES(?,?,?,?,?,?,?,?,?,"
				+ "COALESCE((SELECT Default_Choosed FROM UserAddr WHERE AddressID = ?), 0))",
				new Object[] { AddressID, Province, City, District, Town, Addr, Contact_Name, Contact_Phone, OtherMsg,
						AddressID });
	}

	/**
	 * 读取地址，默认地址在第一个，其余按编号从新到旧
	 */
	public List<AddressInfo> Get_Address() {
		List<AddressInfo> list = new ArrayList<AddressInfo>();
		// Rows with Default_Choosed 1 sort first; ties fall back to the newest AddressID first.
		Cursor c = db.rawQuery("SELECT * FROM UserAddr ORDER BY Default_Choosed DESC, AddressID DESC", null);
		while (c.moveToNext()) {
			list.add(new AddressInfo(getInt(c, "AddressID"),
					getText(c, "Province"),
					getText(c, "City"),
					getText(c, "District"),
					getText(c, "Town"),
					getText(c, "Addr"),
					getText(c, "Contact_Name"),
					getText(c, "Contact_Phone"),
					getText(c, "OtherMsg"),
					getInt(c, "Default_Choosed")));
		}
		c.close();
		return list;
	}

	/**
	 * 设为默认地址，其它地址取消默认
	 */
	public void Set_Default_Address(int AddressID) {
		// One statement marks the given row 1 and every other row 0; an unknown AddressID leaves
		// no default at all.
		db.execSQL("UPDATE UserAddr SET Default_Choosed = CASE WHEN AddressID = ? THEN 1 ELSE 0 END",
				new Object[] { AddressID });
	}

	//==================== 车友圈 ====================

	/**
	 * 添加车友圈发表，已有的 PublishID 被替换（更新赞、踩数）
	 */
	public void Add_Publish(int PublishID, String PublishType, int Anonymous, String Head_Img, String Phone,
			String NickName, String Mood, String SubPath, String Media, String Media_Type, String Province,
			String City, String District, String Town, String PublishTime, int Say_Good, int Say_Bad) {
		// Replacing the whole row lets a re-synced post refresh its Say_Good and Say_Bad counts.
		db.execSQL("INSERT OR REPLACE INTO GoodTea_Publish(PublishID, PublishType, Anonymous, Head_Img, Phone, NickName, "
				+ "Mood, SubPath, Media, Media_Type, Province, City, District, Town, PublishTime, Say_Good, Say_Bad) "
				+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { PublishID, PublishType, Anonymous, Head_Img, Phone, NickName, Mood, SubPath, Media,
						Media_Type, Province, City, District, Town, PublishTime, Say_Good, Say_Bad });
	}

	/**
	 * 读取车友圈，最新的在前；图片为 SubPath/文件名
	 */
	public List<CricleItemEntity> Get_Publish() {
		List<CricleItemEntity> list = new ArrayList<CricleItemEntity>();
		Cursor c = db.rawQuery("SELECT * FROM GoodTea_Publish ORDER BY PublishID DESC", null);
		while (c.moveToNext()) {
			String SubPath = getText(c, "SubPath");
			ArrayList<String> imageUrls = new ArrayList<String>();
			// Media is a comma list of file names. With SubPath "p" and Media "a.jpg, ,b.jpg" the
			// list is "p/a.jpg" and "p/b.jpg", and a blank or empty Media yields no images.
			for (String name : getText(c, "Media").split(",")) {
				if (!name.trim().equals("")) {
					imageUrls.add(SubPath + "/" + name.trim());
				}
			}
			// Any non-zero Anonymous flag hides the nickname behind the fixed anonymous name.
			String title = getInt(c, "Anonymous") != 0 ? Anonymous_Name : getText(c, "NickName");
			// The area parts are joined with no separator.
			String area = getText(c, "Province") + getText(c, "City") + getText(c, "District") + getText(c, "Town");
			list.add(new CricleItemEntity(getInt(c, "PublishID"),
					getText(c, "Head_Img"),
					title,
					getText(c, "Mood"),
					getText(c, "PublishTime"),
					area,
					getInt(c, "Say_Good"),
					getInt(c, "Say_Bad"),
					imageUrls));
		}
		c.close();
		return list;
	}

	//==================== 清空 ====================

	/**
	 * 清空全部表
	 */
	public void ClearData() {
		String[] tables = { "Article", "Goods", "Sub_Goods", "GoodsDetail", "ShopCart", "UserAddr", "GoodTea_Publish" };
		for (String table : tables) {
			// Table names cannot be bound as ? parameters, so each name from the fixed list is
			// joined into the SQL.
			db.execSQL("DELETE FROM " + table);
		}
		Log.i(TAG, "清空本地数据");
	}
}
