/*
 * Carries one row of the Article table, field for column; _id maps to the autoincrement key, which
 * is separate from ArticleID, the column that table keeps unique.
 */
package com.galdeno;

public class ArticleInfo {

	public int _id;					//自动编号（唯一）
	public String ArticleID;		//文章编号
	public String ArticleType;		//文章类型/任务分类/平台公告
	public String Title;        	//标题
	public String Icon_File;        //标题图片
	public String WriteTime;      	//写入时间
	
	public ArticleInfo() {
		
	}
	
	public ArticleInfo(int _id, String articleID, String articleType,
			String title, String icon_File, String writeTime) {
		super();
		this._id = _id;
		ArticleID = articleID;
		ArticleType = articleType;
		Title = title;
		Icon_File = icon_File;
		WriteTime = writeTime;
	}
	
}
