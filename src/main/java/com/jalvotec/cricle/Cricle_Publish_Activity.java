/*
 * Runs the screen for composing a post made of a mood text and a grid of photo tiles. The shared
 * list PublishUtil.Publish_ImageItem holds one map per tile, with an "itemImage" bitmap and a
 * "pathImage" path; a path of "" or "add_pic" marks an add tile. onCreate builds tiles from
 * Keys.mSelectedImage. Tapping the add tile opens SelectedImgsActivity, and tapping a photo tile
 * offers to remove it. A path chosen in onActivityResult waits in pathImage until onResume turns
 * it into a thumbnail tile, and the publish button drives mHandler through upload, then finish or
 * error.
 */
package com.jalvotec.cricle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.util.ImageUtil;
import com.jalvotec.util.Keys;
import com.jalvotec.util.publish.ProcessActivity;
import com.jalvotec.util.publish.PublishUtil;
import com.jalvotec.util.select_more_imgs.imageloader.SelectedImgsActivity;
import com.valvitra.guard.R;
import com.callatix.WeiXinUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class Cricle_Publish_Activity extends Activity{
	/**
	 * Request code for the gallery pick started in AddImageDialog.
	 */
	private final int IMAGE_OPEN = 1;//打开图片标记
	/**
	 * Request code for ProcessActivity, which returns the image path in the "pathProcess" extra.
	 */
	private final int GET_DATA = 2;//获取图片数据标记
	/**
	 * Request code for the camera capture started in AddImageDialog.
	 */
	private final int TAKE_PHOTO = 3;
	private static final String TAG = "Cricle_Publish_Activity";
	
	private GridView Photo_Gridview;//相片显示控件
	
	private ImageButton ImgBtn_Close;//关闭按钮
	private TextView TV_Publish;
	
	private Context mContext;

	private SimpleAdapter simpleAdapter;//适配器
	
	/**
	 * Holds the last bitmap decoded by Add_Option_Pic; each tile map keeps its own reference, so
	 * overwriting this field leaves earlier tiles intact.
	 */
	private Bitmap bmp; 							//导入临时图片 
		
	private EditText Edit_Mood;
		
	/**
	 * File Uri the camera writes to; it is set before the capture and read again when the
	 * TAKE_PHOTO result arrives.
	 */
	private Uri imageUri;
	
	private String publishIdByJson;
	
	/**
	 * Path handed from onActivityResult to onResume; onResume sets it back to null once it has
	 * added the tile.
	 */
	private String pathImage;
	
	/**
	 * Absolute path of the file created for the camera; it becomes pathImage when the capture
	 * succeeds.
	 */
	private String pathTakePhoto;
    
	private ProgressDialog mpDialog;
	
	/**
	 * Message codes for mHandler; Upload_Begin leads to either Upload_Finish or Upload_Error, and
	 * Upload_Finish queues ActivityFinish.
	 */
	private static final int Upload_Begin = 0;
	private static final int Upload_Finish = 1;
	private static final int ActivityFinish = 3;
	private static final int OutOfMemory = -2;
	private static final int Upload_Error = -1;
	
	private int count = 0;
	
	private ProgressDialog myDialog = null;
	
	/**
	 * Created with no looper argument while the activity is built, so every case runs on the main
	 * thread, including the publish call in Upload_Begin.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Upload_Begin:
				{
					// Fills PublishUtil's static fields from preferences and the mood box just
					// before the publish call.
					PublishUtil.Phone = Keys.Get_Preference(mContext,"Phone" );
					PublishUtil.NickName = Keys.Get_Preference(mContext, "NickName");
					PublishUtil.Sex = Keys.Get_Preference(mContext,"Sex" );
					PublishUtil.Mood = Edit_Mood.getText().toString().trim()!=null? Edit_Mood.getText().toString().trim():"";
					// Upload_Finish only once the publish has started; a failure shows the error
					// dialog. The publish's own result reaches the feed (Cricle_Fragment).
					try {
						PublishUtil.Publish_to_tea_circle(Keys.Get_Preference(mContext, "UnionID"), "jpg");
						mHandler.sendEmptyMessage(Upload_Finish);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(Upload_Error);
					}
					
					break;
				}
			case Upload_Finish:
				{
					if (myDialog!=null) {
						myDialog.dismiss();
					}
					// ActivityFinish is queued behind this case, so the toast below is shown
					// before the activity closes; the toast uses the application context, so it
					// can outlive the activity.
					mHandler.sendEmptyMessage(ActivityFinish);
					Toast toast = Toast.makeText(mContext.getApplicationContext(), "正在发布，请等候审核", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    
                    // Casts the toast's default view to a LinearLayout and inserts the logo at
                    // index 0, above the text.
                    LinearLayout toastView = (LinearLayout) toast.getView();
                    ImageView ToastImage = new ImageView(mContext.getApplicationContext());
                    ToastImage.setImageResource(R.drawable.weixin_pay_logo_48);
                    toastView.addView(ToastImage, 0);
                    toast.show();
					break;
				}
			case Upload_Error:
				{	//dialog弹出框
					
                	if (myDialog!=null) {
						myDialog.dismiss();
					}
					
					// Neither button has an action, so either one only closes the dialog.
					final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setIcon(R.drawable.warning);
					builder.setTitle("提示");
					builder.setMessage("读取数据超时");
					
					builder.setPositiveButton("再试一次", new DialogInterface.OnClickListener(
								) {// 添加按钮
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
                     builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    	 @Override
 						public void onClick(DialogInterface dialog, int whichButton) {
						 }
                     });
				builder.show();
					break;
				}
			case OutOfMemory:
				{	
					// Requests a garbage collection before telling the user that memory ran out.
					System.gc();
					Toast.makeText(mContext, "内存不足", Toast.LENGTH_SHORT).show();
					break;
				}
			case ActivityFinish:
			{			
				Log.i(TAG, "关闭窗口");
				if (myDialog!=null) {
					myDialog.dismiss();
				}
				finish();
				break;
			}
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which is why it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题 
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); //遮动问题 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏
		
		setContentView(R.layout.publish_activity);
		mContext = this;
		
		TextView Tv_Tips = (TextView) findViewById(R.id.tv_tips);
		Tv_Tips.requestFocus();
		Edit_Mood =(EditText) findViewById(R.id.edit_mood);
		
		// Both values are read and discarded.
		Keys.Get_Preference(mContext, "WeiXin");
		Keys.Get_Preference(mContext, "NickName");
		Photo_Gridview = (GridView) findViewById(R.id.publish_img_gridview);
		
		ImgBtn_Close = (ImageButton) findViewById(R.id.imageButton_close);
		ImgBtn_Close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TV_Publish = (TextView) findViewById(R.id.tv_publish);
		TV_Publish.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// With no photos the list holds only the add tile, so its size is 1 and the prompt
				// appears instead of the upload.
				if (PublishUtil.Publish_ImageItem.size()==1) {
					MsgDialog("提示", "请添加相片", 0);
				}else {
					mHandler.sendEmptyMessage(Upload_Begin);
				 }
			}
		});
		
		
		// Rebuilds the tile list on every create: one tile per selected path, plus an add tile
		// only while fewer than nine are selected. For example, 3 paths give 4 tiles and 9 paths
		// give 9 tiles.
		PublishUtil.Publish_ImageItem = new ArrayList<HashMap<String, Object>>();
		Log.i(TAG, "首次添加："+PublishUtil.Publish_ImageItem.size());
		for(int i=0;i<Keys.mSelectedImage.size();i++){
			Add_Option_Pic(Keys.mSelectedImage.get(i));
		}
		if (Keys.mSelectedImage.size()<9) {
			Add_Option_Pic("");
		}
		
		Photo_Gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Only a list longer than nine tiles is refused; at nine or fewer, the tapped tile
				// decides what happens.
				if (PublishUtil.Publish_ImageItem.size()>9) {
					Toast.makeText(mContext, "相片数 9 张已满", Toast.LENGTH_SHORT).show();
				}else {
					// The add tile (no photo path) opens the picker. Any other tile asks to
					// delete that photo.
					String TilePath = PublishUtil.Publish_ImageItem.get(position).get("pathImage").toString();
					// The add tile from onCreate carries "" and the one from onResume carries
					// "add_pic", so both are checked.
					if(TilePath.equals("") || TilePath.equals("add_pic")){
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), SelectedImgsActivity.class);
						Bundle bundle = new Bundle();
						
						intent.putExtras(bundle);
						// Started without a request code, so its return does not pass through
						// onActivityResult.
						startActivity(intent);
					}else {
						DeleteDialog(position); 
					}
				}	
			}
		});
		
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A Uri with an authority is resolved through the content resolver's DATA column; any
		// other Uri is sent to ProcessActivity, whose GET_DATA result supplies the path.
		if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_OPEN) {
			//获取图片路径
			Uri selectedImage = data.getData();

			if(!TextUtils.isEmpty(selectedImage.getAuthority()))
			{
			    Cursor cursor = getContentResolver().query(selectedImage,
			               new String[] { MediaColumns.DATA }, null, null, null);
			    if (null == cursor) {
			        return;
			    }
			    // Reads the path from the first row only.
			    cursor.moveToFirst();
			    String imagePath = cursor.getString(cursor.getColumnIndex(MediaColumns.DATA));   
			    cursor.close();
			    Log.i(TAG, "图片路径："+imagePath);
			    
			    pathImage = imagePath;
			}
			else
			{
				Intent intent_processactivity = new Intent(this,ProcessActivity.class);
				intent_processactivity.putExtra("path", selectedImage.getPath());
				startActivityForResult(intent_processactivity, GET_DATA);
			}
		}
		
		if(resultCode == Activity.RESULT_OK && requestCode == GET_DATA)
		{
			pathImage = data.getStringExtra("pathProcess");
			Log.i(TAG,"获取图片："+pathImage);
		}
		// Broadcasts a media scan of the captured file so the gallery lists it, then hands the
		// path prepared in AddImageDialog to onResume.
		if (resultCode == Activity.RESULT_OK && requestCode == TAKE_PHOTO) {
			Intent intentBc = new Intent("com.android.camera.action.CROP");
			intentBc.setDataAndType(imageUri, "image/*");
			intentBc.putExtra("scale", true);
			intentBc.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			//发送广播通知更新相册
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(imageUri);
			sendBroadcast(intent);
			Log.i(TAG, "图片路径："+pathTakePhoto);
			pathImage = pathTakePhoto;
		}
	}
	
	
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onActivityResult when control returns here, so a path picked there is
		// turned into a tile at this point.
		if(pathImage == null)
		{
			Log.e(TAG, "onResume 图片路径：pathImage 是 NULL ");
		}
		else if (!TextUtils.isEmpty(pathImage)) {
			try {
				Bitmap bmp = BitmapFactory.decodeFile(pathImage);
				// Rejects an image whose width or height is below Keys.Publish_Img_Min_Size; the
				// return comes before pathImage is cleared, so the same path is checked again on
				// the next resume.
				if (bmp.getWidth()<Keys.Publish_Img_Min_Size || bmp.getHeight()<Keys.Publish_Img_Min_Size) {
					Log.i(TAG, "图片太小，不允许:"+bmp.getWidth()+" x "+bmp.getHeight());
					Toast.makeText(mContext, "图片太小，不允许", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Removes the trailing tile only when it is marked "add_pic" (added by this
				// method), so the new photo lands before a fresh add tile; the "" tile from
				// onCreate is kept.
				if (PublishUtil.Publish_ImageItem.get(PublishUtil.Publish_ImageItem.size()-1).get("pathImage").toString().equals("add_pic")) {
					PublishUtil.Publish_ImageItem.remove(PublishUtil.Publish_ImageItem.size()-1);
				}
				simpleAdapter.notifyDataSetChanged();
				
				//读取图片旋转角度
				int Degree = ReadPictureDegree(pathImage);
				if (Degree!=0) {
					Toast.makeText(mContext, "此图需要反向旋转 "+Degree+"度", Toast.LENGTH_LONG).show();
					bmp = RotaingImageView(bmp, -Degree);
				}
				
				//生成缩略图
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, Keys.Thumb_Size, Keys.Thumb_Size, true);
				bmp.recycle();
				HashMap<String, Object> map = new HashMap<String, Object>();   
				map.put("itemImage", thumbBmp);
				map.put("pathImage", pathImage);
				PublishUtil.Publish_ImageItem.add(map); 
				
				// Appends an add tile while the list has fewer than six tiles; for example, 4
				// tiles plus the new photo make 5, so an add tile brings the count to 6.
				if (PublishUtil.Publish_ImageItem.size()<6) {
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gridview_addpic);   
					HashMap<String, Object> map1 = new HashMap<String, Object>();   
					map1.put("itemImage", bmp);
					map1.put("pathImage", "add_pic");
					PublishUtil.Publish_ImageItem.add(map1);     
				}
				
			}
			catch(OutOfMemoryError err)
			{
				Log.e(TAG, "ID = "+Thread.currentThread().getId()+",内存溢出："+err);
				Message m = new Message();
				m.what = OutOfMemory;
				mHandler.sendMessage(m);
			}
			
			// Rebuilds the adapter with a binder that makes each image a square one third of
			// Keys.PixelsWidth wide, e.g. 1080 px wide gives 360 px tiles.
			simpleAdapter = new SimpleAdapter(this,   
					PublishUtil.Publish_ImageItem,/*数据源*/   
					R.layout.griditem_addpic,/*显示布局*/   
					new String[] {"itemImage"},/*数据源的属性字段*/   
					new int[] { R.id.one_img}/*布局里的控件id*/);
			
			simpleAdapter.setViewBinder(new ViewBinder() {

				@Override
				public boolean setViewValue(View view,/*视图*/Object data,/*数据*/String textRepresentation /*文本表达式*/) {
					boolean handled = false;
					if (view instanceof ImageView && data instanceof Bitmap) {
						ImageView i = (ImageView) view;
						ViewGroup.LayoutParams para;
						para = i.getLayoutParams();
						int img_width = Keys.PixelsWidth/3;// 屏幕宽度的三分之一
						para.height = img_width;
						para.width = img_width;
						i.setLayoutParams(para);
						i.setImageBitmap((Bitmap) data);
						handled = true;
					}
					return handled;
				}
			});
			
			Photo_Gridview.setAdapter(simpleAdapter);
			simpleAdapter.notifyDataSetChanged();			
			// Clearing the path keeps later resumes from adding the same photo again.
			pathImage = null;
		}
		
		
	}

	 
	/**
	 * Appends one tile: an empty path gets the add-picture drawable, and any other path is decoded
	 * through ImageUtil.DecodeBitmapFromFile with 200 and 200. The adapter is rebuilt on each
	 * call, and its binder sets the bitmap without resizing the view.
	 */
	protected void Add_Option_Pic(String ImgUrl)
	{
		if (ImgUrl.equals("")) {
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gridview_addpic);  				  
		}else {
			bmp = ImageUtil.DecodeBitmapFromFile(ImgUrl, 200, 200);					
		}
		HashMap<String, Object> map = new HashMap<String, Object>();   
		map.put("itemImage", bmp);
		map.put("pathImage", ImgUrl);
		PublishUtil.Publish_ImageItem.add(map);  
		
		
		simpleAdapter = new SimpleAdapter(this,   
				PublishUtil.Publish_ImageItem,/*数据源*/   
				R.layout.griditem_addpic,/*显示布局*/   
				new String[] {"itemImage"},/*数据源的属性字段*/   
				new int[] { R.id.one_img}/*布局里的控件id*/);
		
		simpleAdapter.setViewBinder(new ViewBinder() {

			@Override
			public boolean setViewValue(View view,/*视图*/Object data,/*数据*/String textRepresentation /*文本表达式*/) {
				boolean handled = false;
				if (view instanceof ImageView && data instanceof Bitmap) {
					ImageView i = (ImageView) view;
					i.setImageBitmap((Bitmap) data);
					handled = true;
				}
				return handled;
			}
		});
		
		Photo_Gridview.setAdapter(simpleAdapter);
		simpleAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Asks before removing a tile; on confirm, the tile's path is read and removed from
	 * Keys.mSelectedImage first, and only then is the tile at that position removed and the grid
	 * refreshed.
	 */
	protected void DeleteDialog(final int position){
		Builder builder = new Builder(mContext);
		builder.setMessage("确认移除已添加相片吗？");
		builder.setTitle("提示");
		builder.setIcon(R.drawable.warning);
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						Keys.mSelectedImage.remove(PublishUtil.Publish_ImageItem.get(position).get("pathImage"));
						PublishUtil.Publish_ImageItem.remove(position);
						simpleAdapter.notifyDataSetChanged();
					}
				});

		       builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		      builder.create().show();
	}
	
	
	/**
	 * Offers a gallery pick (IMAGE_OPEN) or a camera capture (TAKE_PHOTO); both results come back
	 * through onActivityResult and then onResume.
	 */
	protected void AddImageDialog() //添加图片对话框
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("添加相片");
		builder.setIcon(android.R.drawable.ic_menu_camera);
		builder.setCancelable(true);
		builder.setItems(new String[]{"相册选择","相机拍照"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					dialog.dismiss();
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	                startActivityForResult(photoPickerIntent, IMAGE_OPEN);
					break;
                case 1:
                	dialog.dismiss();
                	// The camera's output goes under a "zmm" folder on external storage; a failure
                	// here is only logged, and the flow continues.
                	String ImgsDir = Environment.getExternalStorageDirectory()+"/zmm/";
                	try {
						File dirFile = new File(ImgsDir);
						if(!dirFile.exists()){
							Log.e(TAG, "ImgsDir:"+dirFile);
							dirFile.mkdir();
						}		
					} catch (Exception e) {
						Log.e(TAG,"SD Card 不可用");
					}
                	
                	// Names the file with WeiXinUtil.genOutTradNo() plus ".jpg".
                	String NewImgName = WeiXinUtil.genOutTradNo()+".jpg";
                	File outputImage = new File(ImgsDir,NewImgName);
                	pathTakePhoto = outputImage.toString();
                	try {
						// Replaces any file with the same name with an empty file before its Uri
						// is given to the camera as EXTRA_OUTPUT.
						if(outputImage.exists()) {
						    outputImage.delete();
						}
						outputImage.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
                	imageUri = Uri.fromFile(outputImage);
                	Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                	intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                	startActivityForResult(intentPhoto, TAKE_PHOTO);
                	
					break;
                case 2:
                	dialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}
	
    private void jsonjiexi(String jsondata) {
	}
    
    private void SavePublish(String tag,String id) {
	}
    
           /**
            * Maps the EXIF orientation tag to 90, 180 or 270 degrees; any other tag, or an
            * IOException while reading, gives 0.
            */
           private int ReadPictureDegree(String path) {  
        	   int degree  = 0; 
        	   try{
        		   
               ExifInterface exifInterface = new ExifInterface(path);  
               int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,  
                       ExifInterface.ORIENTATION_NORMAL);  
               
               switch (orientation) {  
               case ExifInterface.ORIENTATION_ROTATE_90:  
                   degree = 90;  
                   break;  
               case ExifInterface.ORIENTATION_ROTATE_180:  
                   degree = 180;  
                   break;  
               case ExifInterface.ORIENTATION_ROTATE_270:  
                   degree = 270;  
                   break;  
               default:
            	   break;
               }}catch (IOException e) {  
                   e.printStackTrace();  
               }  
        	 return degree;  
           }  
           
           /**
            * Returns a new bitmap rotated by angle and leaves the input untouched; a 90-degree
            * turn of a 4000×3000 image gives 3000×4000.
            */
           private Bitmap RotaingImageView(Bitmap bitmap, int angle){      
        	   //旋转图片      
        	   Matrix matrix = new Matrix();
        	   matrix.postRotate(angle);
        	   System.out.println("angle2=" + angle);    
        	   
        	   // 创建新的图片     
        	   Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 
                        bitmap.getHeight(), matrix, true);       
        	return resizedBitmap;      
           }
    
  
    
    
    /**
     * A title of "提示" gets the alert icon and any other title the warning icon; OK finishes the
     * activity only when OP_Flag is 1, and the publish button passes 0.
     */
    public void MsgDialog(String sTitle, String sMessage,int OP_Flag) {
        Builder builder = new AlertDialog.Builder(this);
        if (sTitle.equals("提示")) {
                builder.setIcon(R.drawable.ic_dialog_alert);
        } else {
                builder.setIcon(R.drawable.warning);
        }
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);
        builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                        if (OP_Flag==1) {
                                        finish();
                                        }
                       } });
        builder.show();
}
      
      /**
       * Checks run in order, and each failure shows its own toast: empty input, a "17" prefix,
       * then length other than 11 or a prefix outside 13/14/15/18. For example, "13812345678"
       * passes, "17012345678" stops at the second check, and "1381234567" (10 digits) stops at the
       * third.
       */
      public boolean CheckPhone(String sPhone){
    	  Log.i(TAG, "输入号码："+sPhone);
    	  boolean isCP = false;
  		if (sPhone.equals("")) {
  			 Toast.makeText(mContext, "请输入充值手机号码", Toast.LENGTH_SHORT).show();
  			 return false;
  		}
  		//判断号码是否是 移动 或联通或电信,待完善
  		if (sPhone.startsWith("17")) {
  			Toast.makeText(mContext, "不支持17开头的号码", Toast.LENGTH_SHORT).show();
  			return false;
  		}
  		
  		if (sPhone.length()!=11||(!sPhone.startsWith("13")&&!sPhone.startsWith("14")&&!sPhone.startsWith("15")&&!sPhone.startsWith("18"))) {
  			Toast.makeText(mContext, "输入的手机号码不正确", Toast.LENGTH_SHORT).show();
  			return false;
  		}
		
  		isCP = true;
  		
    	return isCP; 
      }

}
