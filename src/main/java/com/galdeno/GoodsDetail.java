/*
 * One image entry of a product's detail page, matching the GoodsDetail table minus its Sequence
 * column, where ProductID, Sub_Path and Img_File together are unique.
 */
package com.galdeno;

public class GoodsDetail {

	public int ProductID;        //货物编号
	public String Sub_Path;     //子路径
	public String Img_File;       //图片文件名
	public String Depiction;    //货物图案描述
	
	public GoodsDetail() {
		
	}

	public GoodsDetail(int productID, String sub_Path, String img_File,
			String depiction) {
		super();
		ProductID = productID;
		Sub_Path = sub_Path;
		Img_File = img_File;
		Depiction = depiction;
	}
	
}
