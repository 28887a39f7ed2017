/*
 * Sends user content to the server from background threads. Update_User_Info posts a scaled JPEG
 * of a profile bitmap and retries once against URLs.Slave_Server when memory runs out.
 * Publish_to_tea_circle first asks the blacklist endpoint whether the user may post. It then
 * shrinks each path in Keys.mSelectedImage and posts the images, together with the static
 * NickName, Phone, Mood and Sex, as one multipart form, reporting the outcome to
 * Cricle_Fragment._instance through Publish_Finish or Publish_Error. Both methods return as soon
 * as their thread starts, and the callbacks run on that worker thread.
 */
package com.jalvotec.util.publish;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.jalvotec.cricle.Cricle_Fragment;
import com.jalvotec.util.ImageUtil;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.Utils;
import com.callatix.WeiXinUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishUtil {
	public static final String TAG = "PublishUtil";
    
	public static ArrayList<HashMap<String, Object>> Publish_ImageItem;
	
	/**
	 * These are sent as form fields by Publish_to_tea_circle, so they must be set before it is
	 * called.
	 */
	public static String NickName;
	public static String Phone;
	public static String Mood;
	public static String Sex;
	
	/**
	 * Content type for every uploaded image part, including the files saved by SavePublishImgToSD.
	 */
	private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
	/**
	 * One shared OkHttpClient, so all publish calls reuse its connection pool.
	 */
	private static final OkHttpClient client = new OkHttpClient();
	
	/**
	 * Parameter is appended directly after URLs.Update_User_Info_URL, so any encoding must be done
	 * by the caller.
	 */
	public static void Update_User_Info(final String ImgServer,final String Parameter,final Bitmap Bmp) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {  
					URL UploadUrl = new URL(ImgServer + URLs.Update_User_Info_URL + Parameter);  
	                HttpURLConnection httpUrlConnection = (HttpURLConnection) UploadUrl.openConnection();  
	                // setDoOutput must be set before getOutputStream is called; the body written
	                // below is the raw JPEG bytes.
	                httpUrlConnection.setDoOutput(true);  
	                httpUrlConnection.setDoInput(true);  
	                
                    httpUrlConnection.setRequestProperty("accept", "text/xml;text/html");  
                    httpUrlConnection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");  
                    httpUrlConnection.setRequestMethod("POST");  
          
                    OutputStream outputStream = httpUrlConnection.getOutputStream();  
                    InputStream inputStream;  
          
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is stretched to a Head_Img_Size square whatever its aspect ratio,
                    // then encoded as JPEG at quality 90.
                    Bitmap ThumbBmp = Bitmap.createScaledBitmap(Bmp,Keys.Head_Img_Size,Keys.Head_Img_Size,true);
                    
                    ThumbBmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);//这里是读取图片到流
                    inputStream = new ByteArrayInputStream(baos.toByteArray());
                    
                    BufferedInputStream bufferInput = new BufferedInputStream(inputStream);  

                    byte[] buffer = new byte[1024];  
                    int size = 0;  

                    // Copies the encoded image to the connection 1 KB at a time.
                    while ((size = bufferInput.read(buffer)) != -1) {  
                        outputStream.write(buffer, 0, size);  
                    }  
                    bufferInput.close();  
                    // Reading the response completes the request; only the first line is kept, and
                    // only for the log.
                    BufferedReader reader = new BufferedReader (new InputStreamReader(httpUrlConnection.getInputStream()));  
                    String respinMsg = reader.readLine();  
                    reader.close();
                    outputStream.close();
                    httpUrlConnection.disconnect();
                    
                    Log.i(TAG, "上传图片反馈：" + "Update_User_Info respinMsg = " + respinMsg);
       
				} catch (OutOfMemoryError e) {					
					//捕捉OOM，改用备用服务器重试
					Log.e(TAG, "上传时发生内存溢出：" + "ID = " + Thread.currentThread().getId() + ",内存溢出：" + e);
					// An OOM starts one retry against URLs.Slave_Server; an OOM during that retry
					// ends it.
					if (!ImgServer.equals(URLs.Slave_Server)) {
						Update_User_Info(URLs.Slave_Server,Parameter,Bmp);
					}
				
				} catch (Exception e) {
	                    e.printStackTrace();  
	               }  
				}
		}).start();  
	}
	
	/**
	 * Returns as soon as the thread starts; failures inside it never reach the caller and are
	 * either reported through Cricle_Fragment._instance or only logged.
	 */
	public static void Publish_to_tea_circle(final String UnionID,final String Media_Type) throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String,Object>  paramsMap =new HashMap<String,Object>();
				
				// Option Check, plus the channel, user, device and package identity, forms the
				// blacklist query sent to URLs.Check_Blacklist.
				paramsMap.put("Option", "Check");
				paramsMap.put("Channel",URLs.Channel);
				paramsMap.put("UnionID",UnionID);
				paramsMap.put("DeviceID", Keys.DeviceID);
				paramsMap.put("PK_Name",Keys.PK_Name);
				paramsMap.put("PK_Version",Keys.PK_Version);
				paramsMap.put("PK_Code",Keys.PK_Code);
				
				//黑名单检测
				String Blacklist_Result = Utils.OkHttpPost(URLs.Check_Blacklist,paramsMap);
				
				// If the check returns "NetWork_Error", the publish fails with Publish_Error.
				if (Blacklist_Result.equals("NetWork_Error")) {
					Cricle_Fragment._instance.Publish_Error(-1, "无法联网，发布失败");
				} else {
					
					try {
						// A reply that is not valid JSON is only logged, and the publish carries
						// on as if the check had passed.
						JSONObject jsonResult = new JSONObject(Blacklist_Result);
						
						int Result_Code =  jsonResult.getInt("Code");
						String Result_Msg = jsonResult.getString("Msg");
						
						if (Result_Code != 1) {
							//没有通过黑名单检测，发布失败
							Log.e(TAG, "没有通过黑名单检测：" + Result_Msg);
							Cricle_Fragment._instance.Publish_Error(Result_Code,Result_Msg);
							
							return;
						}
					} catch (JSONException e) {
						Log.i(TAG, "解释服务器返回的Json数据错误：" + e.getMessage().toString());
						e.printStackTrace();							
					}
		      
					String PostImg = "";
					
					MultipartBody.Builder builder = new MultipartBody.Builder()
	                .setType(MultipartBody.FORM);
					
					builder.addFormDataPart("Op","Publish");
					builder.addFormDataPart("UnionID",UnionID);//登陆用户ID
					// Medias tells the server how many img_N parts follow, numbered from img_0.
					builder.addFormDataPart("Medias",""+Keys.mSelectedImage.size());//茶友圈图片数量
					builder.addFormDataPart("Media_Type",Media_Type);//茶友圈图片类型
					builder.addFormDataPart("Nick_Name",PublishUtil.NickName); //发布者昵称
					builder.addFormDataPart("Phone",PublishUtil.Phone);//发布者电话
					builder.addFormDataPart("Mood",PublishUtil.Mood);//发布者心情
					builder.addFormDataPart("Sex",PublishUtil.Sex);//发布者性别
					// Only the last dot-separated segment of the package name is sent: a.b.shop
					// gives shop.
					builder.addFormDataPart("PK_Name",Keys.PK_Name.substring(Keys.PK_Name.lastIndexOf(".")+1));// PK Name
					builder.addFormDataPart("PK_Version",Keys.PK_Version);// PK Version
		
					for (int i=0; i < Keys.mSelectedImage.size(); i++) {
						
						String ImgFile = Keys.mSelectedImage.get(i);
						 
						try {
							ExifInterface exif = new ExifInterface(ImgFile);
							// 0 when the file has no such tag, as many PNG files and screenshots
							float picWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
							float picLength = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
							
							Bitmap bmp = BitmapFactory.decodeFile(ImgFile);
							
							float src_Width = bmp.getWidth(); 
	           
							float src_Height = bmp.getHeight(); 

							// The shorter side is scaled to Publish_Img_Max_Size and the other
							// side keeps the aspect ratio. With a limit of 720, a 1080x1920
							// portrait becomes 720x1280 and a 1920x1080 landscape becomes
							// 1280x720. Square images take the landscape branch, and images
							// already below the limit are enlarged.
							if ( src_Height > src_Width ) {
								//竖排图片
								float CompressionRatio = Keys.Publish_Img_Max_Size/src_Width;//压缩比例
								float Thumb_Height = (Keys.Publish_Img_Max_Size/src_Width)*src_Height;
								
								Log.d(TAG, "竖立图，压缩比：" + CompressionRatio + "原始大小：" + src_Width + "x" + src_Height + 
										  ",缩略图大小：" + Keys.Publish_Img_Max_Size + "x" + Thumb_Height);
								
								// The cast truncates the computed side, so 1279.9 becomes 1279.
								Bitmap ThumbBmp = Bitmap.createScaledBitmap(bmp,Keys.Publish_Img_Max_Size,(int)Thumb_Height,true);
								// SavePublishImgToSD writes the thumbnail at quality 80 and
								// returns the saved path, which the form part below reads back.
								PostImg = ImageUtil.SavePublishImgToSD(ThumbBmp,"Thumt_" + WeiXinUtil.genOutTradNo() + ".catch", 80);
							
							} else  {
								//横排图片
								float CompressionRatio = Keys.Publish_Img_Max_Size/src_Height;//压缩比例
								float Thumb_Width = (Keys.Publish_Img_Max_Size/src_Height)*src_Width;
								
								Log.d(TAG, "横排图，压缩比：" + CompressionRatio + "原始大小：" + src_Width + "x" + src_Height + 
										  ",缩略图大小：" + Keys.Publish_Img_Max_Size + "x" + Thumb_Width);
								
								Bitmap ThumbBmp = Bitmap.createScaledBitmap(bmp,(int)Thumb_Width,Keys.Publish_Img_Max_Size,true);
								PostImg = ImageUtil.SavePublishImgToSD(ThumbBmp,"compress_" + WeiXinUtil.genOutTradNo() + ".cache", 80);
							
							}
							
							// Frees the full-size decoded bitmap before the next image is loaded.
							bmp.recycle();
							
							Log.i(TAG, "压缩后的文件名：" + PostImg);
							
						} catch (Exception e) {
							e.printStackTrace();
							// 相片没有压缩成功：不上传上一张或空的文件，发布失败
							Cricle_Fragment._instance.Publish_Error(-1, "相片处理失败，请重新选择");
							return;
						}
						
		                if (Keys.Debug == true) {
		                	try {
								// Debug-only check that reads the saved file's EXIF size back for
								// the log.
								ExifInterface exif = new ExifInterface(PostImg);
								String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
								String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
				                
								Log.e(TAG,"要上传的图片大小： " + width + " x " + height);
								
			                	} catch (IOException e) {
									e.printStackTrace();
								}
		                }
						
						File tmpFile = new File(PostImg);
			           
						if ( tmpFile != null){
							// Each file is attached under img_<index> with its own file name, so
							// the server receives the images in selection order.
							builder.addFormDataPart("img_" + i,tmpFile.getName(),
						            RequestBody.create(MEDIA_TYPE_JPG, tmpFile));
						}
					}
		      
					RequestBody requestBody = builder.build();
		      
					if (Keys.Debug == true) {
						Log.d(TAG,"Post茶友圈：" + URLs.Publish_to_tea_circle);
					}
					
					Request request = new Request.Builder()
							.header("Authorization","Client-ID ...")
							.url(URLs.Publish_to_tea_circle)
							.post(requestBody)
							.build();
					
					Response response = null;
					try {
						// execute blocks this worker thread until the reply arrives.
						response = client.newCall(request).execute();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// An I/O failure ends the publish with Publish_Error.
					if (response == null) {
						Cricle_Fragment._instance.Publish_Error(-1, "无法联网，发布失败");
						return;
					}
					
					// A non-success status ends the publish as failed; the selection stays.
					if (!response.isSuccessful()) 
						try {
							throw new IOException("Unexpected code " + response);
						} catch (IOException e) {
							e.printStackTrace();
							response.close();
							Cricle_Fragment._instance.Publish_Error(response.code(), "发布失败，服务器返回 " + response.code());
							return;
						}
		      
					try {
						// The selection is cleared as soon as the server answers with a success
						// status, before the body is parsed, so a later JSON error still leaves it
						// empty.
						Keys.mSelectedImage.clear();
						
						String Response_Body = response.body().string();
						// Deletes the compressed copies kept in external storage, in the cache
						// folder under the directory named after the package's last segment, such
						// as shop.
						String ImgSavePath = Keys.PK_Name.substring(Keys.PK_Name.lastIndexOf(".")+1);
					    String ImgsDir = Environment.getExternalStorageDirectory() + "/" + ImgSavePath + "/";
					    
					    ImageUtil.deleteDir(ImgsDir + "/cache/");
					    
						if (Keys.Debug == true)
							Log.i(TAG, "服务器返回：" + Response_Body);
						
						try {
							JSONObject jsonResult = new JSONObject(Response_Body);
							
							int Result_Code =  jsonResult.getInt("Code");
							String Result_Msg = jsonResult.getString("Msg");
							
							Log.i(TAG, "服务器返回：" + "Code = " + String.valueOf(Result_Code) + ",Msg = " + Result_Msg);
							
							// Code 1 means the post was published; any other code is passed to
							// Publish_Error along with the server's message.
							if ( Result_Code == 1) {
								Log.i(TAG, "发布成功：" + Result_Msg);
								Cricle_Fragment._instance.Publish_Finish();
							} else {
								Log.i(TAG, "发布失败：" + Result_Msg);
								Cricle_Fragment._instance.Publish_Error(Result_Code,Result_Msg);
							}	
							
						} catch (JSONException e) {
							Log.i(TAG, "解释服务器返回的Json数据错误：" + e.getMessage().toString());
							e.printStackTrace();							
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
