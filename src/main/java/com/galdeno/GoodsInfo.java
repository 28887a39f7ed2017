/*
 * Flattened product record that combines Goods table columns with per-spec fields from Sub_Goods
 * and cart fields from ShopCart, so one object can describe a listing, a chosen spec or a cart
 * line.
 */
package com.galdeno;

public class GoodsInfo {

	public int _id;             	//自动编号（唯一）
	public int ProductID;        	//商品编号
	/**
	 * Matches the SubProductID key of Sub_Goods and ShopCart; it stays 0 after the no-arg
	 * constructor until set.
	 */
	public int SubProductID;	//商品规格编号
	public int ProductBuys;       	//购买量
	public String Brand;     	//品牌
	public int SellerID;          	//商家编号
	public String Seller;      	//商家名称
	public String Icon_File;   	//首页企业图标
	public int Banner;            	//首页轮播图
	public String Product;          //商品名称
	public String SubProduct;	//规格名称  
	public String Special_Tips;     //商品特色、服务说明、产地与物流
	public String Keyword;    	//货物关键词
	public String GoodsType;   	//货物类别
	public String GoodsLevel;   	//货物级别
	public String Area;         	//地域（广告语）
	public int Stock;            	//库存量
	public int Sales;              //销售量
	public int Weight;              //货物重量
	public String Spec;             //货物规格
	public double OrgPrice;             //货物原价
	public double DisPrice;             //现价（折扣价/秒杀价）
	public String SetOnTop;         //是否置顶
	/**
	 * Integer flag rather than boolean, matching the INTEGER isChoosed column in ShopCart.
	 */
	public int isChoosed;		//是否选择了该商品
	
	public GoodsInfo() {
		
	}

	/**
	 * Parameter order differs from field order: productBuys and isChoosed come last, and spec
	 * precedes weight, so positional callers must follow this signature, not the field list.
	 */
	public GoodsInfo(int _id, int productID, int subProductID, String brand,
			int sellerID, String seller, String icon_File, int banner,
			String product, String subProduct, String special_Tips,
			String keyword, String goodsType, String goodsLevel, String area,
			int stock, int sales, String spec, int weight, double orgPrice,
			double disPrice, String setOnTop,int productBuys,int isChoosed) {
		super();
		this._id = _id;
		ProductID = productID;
		SubProductID = subProductID;
		ProductBuys = productBuys;
		Brand = brand;
		SellerID = sellerID;
		Seller = seller;
		Icon_File = icon_File;
		Banner = banner;
		Product = product;
		SubProduct = subProduct;
		Special_Tips = special_Tips;
		Keyword = keyword;
		GoodsType = goodsType;
		GoodsLevel = goodsLevel;
		Area = area;
		Stock = stock;
		Sales = sales;
		Weight = weight;
		Spec = spec;
		OrgPrice = orgPrice;
		DisPrice = disPrice;
		SetOnTop = setOnTop;
		this.isChoosed=isChoosed;
	} 
	
}
