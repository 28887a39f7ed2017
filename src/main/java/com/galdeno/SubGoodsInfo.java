package com.galdeno;

/**
 * One purchasable spec of a product, mirroring a Sub_Goods row plus an isChoosed flag that the
 * table lacks, matching the ShopCart column of that name.
 */
public class SubGoodsInfo {

	public int SubProductID;	//商品规格编号
	public int ProductID;		//商品编号
	public int Weight;              //货物重量
	public String SubName;		//规格名称  
	public String Spec;             //货物规格
	public double OrgPrice;         //货物原价
	public double DisPrice;         //现价（折扣价/秒杀价）
	public int isChoosed;		//此规格商品是否被选择
	
	public SubGoodsInfo() {
		
	}

	/**
	 * Weight comes after spec here, so the positional arguments differ from the field order.
	 */
	public SubGoodsInfo(int subProductID,int productID, String subName, String spec,
			int weight, double orgPrice, double disPrice,int isChoosed) {
		super();
		SubProductID = subProductID;
		ProductID = productID;
		Weight=weight;
		SubName = subName;
		Spec = spec;
		OrgPrice = orgPrice;
		DisPrice = disPrice;
		this.isChoosed=isChoosed;
	} 
	
}
