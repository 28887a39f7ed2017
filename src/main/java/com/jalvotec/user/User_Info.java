/*
 * Edits the user's profile on one screen. The saved nickname, signature, phone, sex and avatar
 * path are read from preferences into the form, a gallery pick replaces the avatar preview, and
 * Save writes the fields back. A newly picked avatar is stored as a file path, decoded again and
 * handed to PublishUtil with the UnionID and device id. After saving, an open UserCenter is
 * refreshed and the screen closes.
 */
package com.jalvotec.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalvotec.util.ImageUtil;
import com.jalvotec.util.Keys;
import com.jalvotec.util.URLs;
import com.jalvotec.util.publish.PublishUtil;
import com.valvitra.guard.R;

/*
 * 用户资料：昵称、个性签名、电话、性别、头像
 * */
public class User_Info extends Activity {
	protected static final String TAG = "User_Info";
	/**
	 * Request code matched in onActivityResult to recognise the gallery pick.
	 */
	private final int IMAGE_OPEN = 1;//打开图片标记

	private Context mContext;
	private ImageView Image_Head_Img;
	private EditText Edit_NickName, Edit_Signature, Edit_Phone;
	private RadioGroup Sex_RadioGroup;
	private RadioButton RB_Male, RB_Female;
	private Button Btn_Save;

	// 新选的头像文件路径，没有选择时为 null
	private String Head_Img_Path = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
		setContentView(R.layout.user_info);
		mContext = this;

		Image_Head_Img = (ImageView) findViewById(R.id.iv_user_head_img);
		Edit_NickName = (EditText) findViewById(R.id.edit_nick_name);
		Edit_Signature = (EditText) findViewById(R.id.edit_signature);
		Edit_Phone = (EditText) findViewById(R.id.edit_phone);
		Sex_RadioGroup = (RadioGroup) findViewById(R.id.radioGroup_sex);
		RB_Male = (RadioButton) findViewById(R.id.rb_sex_male);
		RB_Female = (RadioButton) findViewById(R.id.rb_sex_female);
		Btn_Save = (Button) findViewById(R.id.btn_save_user_info);

		//显示已保存的资料
		Edit_NickName.setText(Keys.Get_Preference(mContext, "NickName"));
		Edit_Signature.setText(Keys.Get_Preference(mContext, "Signature"));
		Edit_Phone.setText(Keys.Get_Preference(mContext, "Phone"));
		String Sex = Keys.Get_Preference(mContext, "Sex");
		// Both the stored word and the code "1" or "2" are accepted; any other value leaves both
		// buttons unchecked.
		if (Sex.equals("男") || Sex.equals("1")) {
			RB_Male.setChecked(true);
		} else if (Sex.equals("女") || Sex.equals("2")) {
			RB_Female.setChecked(true);
		}
		String Head_Img = Keys.Get_Preference(mContext, "Head_Img");
		// An empty stored path means there is no avatar to show.
		if (!Head_Img.equals("")) {
			Show_Head_Img(Head_Img);
		}

		//选择头像
		Image_Head_Img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(photoPickerIntent, IMAGE_OPEN);
			}
		});

		//保存
		Btn_Save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Save_User_Info();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and other request codes fall through with no change.
		if (resultCode == Activity.RESULT_OK && requestCode == IMAGE_OPEN && data != null && data.getData() != null) {
			//获取图片路径
			Uri selectedImage = data.getData();
			String imagePath = null;
			// A URI with an authority is a content URI, so the file path is looked up in the DATA
			// column; otherwise the URI path is used as the file path.
			if (!TextUtils.isEmpty(selectedImage.getAuthority())) {
				Cursor cursor = getContentResolver().query(selectedImage,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (null == cursor) {
					// A null cursor ends here quietly, with no message.
					return;
				}
				if (cursor.moveToFirst()) {
					imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			} else {
				imagePath = selectedImage.getPath();
			}
			Log.i(TAG, "头像图片路径：" + imagePath);

			// The path is kept only if it decodes to a bitmap, so an unreadable pick leaves the
			// previous choice in place.
			if (imagePath != null && Show_Head_Img(imagePath)) {
				Head_Img_Path = imagePath;
			} else {
				Toast.makeText(mContext, "无法读取图片", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 显示头像，读取失败返回 false
	 */
	private boolean Show_Head_Img(String path) {
		// Decodes at the avatar size from Keys in both dimensions; a null bitmap means failure.
		Bitmap bmp = ImageUtil.DecodeBitmapFromFile(path, Keys.Head_Img_Size, Keys.Head_Img_Size);
		if (bmp == null) {
			return false;
		}
		Image_Head_Img.setImageBitmap(bmp);
		return true;
	}

	/**
	 * 保存用户资料，有新头像时上传到服务器
	 */
	private void Save_User_Info() {
		Keys.Set_Preference(mContext, "NickName", Edit_NickName.getText().toString().trim());
		Keys.Set_Preference(mContext, "Signature", Edit_Signature.getText().toString().trim());
		Keys.Set_Preference(mContext, "Phone", Edit_Phone.getText().toString().trim());
		// With neither button checked, the stored sex is left unchanged.
		if (Sex_RadioGroup.getCheckedRadioButtonId() == R.id.rb_sex_male) {
			Keys.Set_Preference(mContext, "Sex", "男");
		} else if (Sex_RadioGroup.getCheckedRadioButtonId() == R.id.rb_sex_female) {
			Keys.Set_Preference(mContext, "Sex", "女");
		}

		if (Head_Img_Path != null) {
			// The path is saved even if the second decode below fails; in that case only the
			// hand-off to PublishUtil is skipped.
			Keys.Set_Preference(mContext, "Head_Img", Head_Img_Path);
			Bitmap bmp = ImageUtil.DecodeBitmapFromFile(Head_Img_Path, Keys.Head_Img_Size, Keys.Head_Img_Size);
			if (bmp != null) {
				Log.i(TAG, "上传头像：" + Head_Img_Path);
				// The query string carries the stored UnionID and the device id after the server
				// base address.
				PublishUtil.Update_User_Info(URLs.Master_Server,
						"?UnionID=" + Keys.Get_Preference(mContext, "UnionID") + "&DeviceID=" + Keys.DeviceID, bmp);
			}
		}

		Log.i(TAG, "用户资料已保存");
		Toast.makeText(mContext, "用户资料已保存", Toast.LENGTH_SHORT).show();

		//刷新用户中心
		if (UserCenter._instance != null) {
			// Refreshes the user centre only when its static instance is non-null.
			UserCenter._instance.UpdateUserInfo();
		}
		// Closes the screen after every save, whether or not an avatar was sent.
		finish();
	}
}
