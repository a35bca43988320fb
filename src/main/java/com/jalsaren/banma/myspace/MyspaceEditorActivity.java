/*
 * Shows the user's profile details and credits, and lets the user replace the avatar by picking or
 * taking a photo, cropping it and uploading it. onCreate fills the views from the profile JSON
 * already held, if any, and then fetches a fresh profile, which is saved to shared preferences and
 * shown through init. The avatar goes from a gallery pick or camera capture to startPhotoZoom,
 * then back through onActivityResult with RESULT_CUT to setImageView, which writes the crop to
 * tempFile and sets picturePath. The title bar's right text button calls submitInfo, which uploads
 * tempFile on a worker thread and hears the outcome through okresphandler.
 */
package com.jalsaren.banma.myspace;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsaren.android.widget.CircleBitmapDisplayer;
import com.jalsaren.android.widget.SwipeBackBaseActivityWithDialog;
import com.jalsaren.android.widget.TitleBar;
import com.jalsaren.banma.R;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyspaceEditorActivity extends SwipeBackBaseActivityWithDialog {
	LayoutInflater minflater = null;
	ImageView userlogo;
	TextView username, usersign, userid, usergroup, myinfo_jifen, myinfo_weiwang, myinfo_banmabi, myinfo_jingyanzhi,
			myinfo_banmax, myinfo_banmadou, myinfo_huanruibi, myinfo_xingbie, myinfo_shengri, myinfo_touxian,
			myinfo_shijian, myinfo_zhuceshijian, myinfo_email, myinfo_emailcheck;
	LinearLayout myspaceContent;
	Context context;
	Intent intent = null;
	/**
	 * These request codes are passed to startActivityForResult and matched again in
	 * onActivityResult.
	 */
	private static final int RESULT_PHOTOS = 1;// 相册
	private static final int RESULT_CAPTURE = 2;// 拍照
	private static final int RESULT_CUT = 3;// 切图
	/**
	 * A single file named userlogo.jpg in the public Downloads directory; the camera writes to it,
	 * the crop overwrites it and the upload reads it.
	 */
	File tempFile;
	TitleBar title;
	private int mYear;
	private int mMonth;
	private int mDay;
	Uri imageUri;
	Uri uri;
	/** The saved crop, "" until one is saved on this screen. */
	String picturePath = "";
	/**
	 * The avatar URL from the profile JSON; init stores it and uses it to load the round image.
	 */
	String iconpath = "";
	/**
	 * Round avatar display with RGB_565 bitmaps, cached in memory and on disk, and the
	 * default_error drawable if loading fails.
	 */
	DisplayImageOptions circleOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.default_error)
			.cacheInMemory(true).cacheOnDisk(true).displayer(new CircleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (minflater == null)
			minflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.myspace_editor_layout);
		title = (TitleBar) findViewById(R.id.layout_title_bar);
		title.showCommonTitleBar("设置", R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, 0, null);
		title.showRightText("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitInfo();
			}
		});
		context = this;
		username = (TextView) findViewById(R.id.myspace_user_name);
		usersign = (TextView) findViewById(R.id.myspace_user_sign);
		usergroup = (TextView) findViewById(R.id.myspace_user_group);
		myinfo_jifen = (TextView) findViewById(R.id.myinfo_jifen_value);
		myinfo_weiwang = (TextView) findViewById(R.id.myinfo_weiwang_value);
		myinfo_banmabi = (TextView) findViewById(R.id.myinfo_banmabi_value);
		myinfo_jingyanzhi = (TextView) findViewById(R.id.myinfo_jingyanzhi_value);
		myinfo_banmax = (TextView) findViewById(R.id.myinfo_banmax_value);
		myinfo_banmadou = (TextView) findViewById(R.id.myinfo_banmadou_value);
		myinfo_huanruibi = (TextView) findViewById(R.id.myinfo_huanruibi_value);
		myinfo_xingbie = (TextView) findViewById(R.id.myinfo_xingbie_value);
		myinfo_shengri = (TextView) findViewById(R.id.myinfo_shengri_value);
		myinfo_touxian = (TextView) findViewById(R.id.myinfo_touxian_value);
		myinfo_shijian = (TextView) findViewById(R.id.myinfo_shijian_value);
		myinfo_zhuceshijian = (TextView) findViewById(R.id.myinfo_zhuceshijian_value);
		myinfo_email = (TextView) findViewById(R.id.myinfo_email_value);
		myinfo_emailcheck = (TextView) findViewById(R.id.myinfo_emailcheck_value);
		// Created before any button can fire, because the camera intent uses imageUri as its
		// output target.
		tempFile = new File(getDataPath(), "userlogo.jpg");
		imageUri = Uri.fromFile(tempFile);
		userlogo = (ImageView) findViewById(R.id.myspace_editor_userimg);
		// The profile already held is shown first, so the screen is filled before the network
		// reply arrives.
		if (SystemSetting.userDetail_json != null) {
			init(SystemSetting.userDetail_json);
		}
		getUserInfo();
	}

	public void init(JSONObject j) {
		try {
			// Adding the current time in milliseconds gives each load a new URL, so the URL-keyed
			// caches do not serve an older avatar.
			iconpath = j.getString("avatar").trim();
			ImageLoader.getInstance().displayImage(iconpath + "?t=" + System.currentTimeMillis(), userlogo,
					circleOptions);
			username.setText(j.getString("userName").trim());
			usersign.setText(j.getString("sightml").trim());
			usergroup.setText(j.getString("userGroup").trim());
			// Credits are read by position 0 to 6; if the list has fewer than seven entries, a
			// JSONException is thrown and caught below, and every view after that point, including
			// all profileInfo fields, keeps its old text.
			myinfo_jifen.setText(j.getJSONArray("creditsList").getJSONObject(0).getString("creditNumber"));
			myinfo_weiwang.setText(j.getJSONArray("creditsList").getJSONObject(1).getString("creditNumber"));
			myinfo_banmabi.setText(j.getJSONArray("creditsList").getJSONObject(2).getString("creditNumber"));
			myinfo_jingyanzhi.setText(j.getJSONArray("creditsList").getJSONObject(3).getString("creditNumber"));
			myinfo_banmax.setText(j.getJSONArray("creditsList").getJSONObject(4).getString("creditNumber"));
			myinfo_banmadou.setText(j.getJSONArray("creditsList").getJSONObject(5).getString("creditNumber"));
			myinfo_huanruibi.setText(j.getJSONArray("creditsList").getJSONObject(6).getString("creditNumber"));

			myinfo_xingbie.setText(j.getJSONObject("profileInfo").getString("gender"));
			myinfo_shengri.setText(j.getJSONObject("profileInfo").getString("birthday"));
			myinfo_touxian.setText(j.getJSONObject("profileInfo").getString("customTitle"));
			myinfo_shijian.setText(j.getJSONObject("profileInfo").getString("oltime"));
			myinfo_zhuceshijian.setText(j.getJSONObject("profileInfo").getString("regdate"));
			myinfo_email.setText(j.getJSONObject("profileInfo").getString("email"));
			myinfo_emailcheck.setText(j.getJSONObject("profileInfo").getString("emailstatus"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void ChangePwd() {
		Intent changepwd = new Intent("cn.com.gcks.smartcity.myspace.ChangePwdActivity");
		startActivity(changepwd);
	}

	/**
	 * Chooses an action by view id: pick from the gallery, take a photo into tempFile, or open the
	 * login screen in password reset mode.
	 */
	public void onClick_MyspaceEditor(View v) {
		switch (v.getId()) {
		case R.id.myspace_editor_img_btn1:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, RESULT_PHOTOS); // 采用ForResult打开
			Log.i("smartcity", "myspace_editor_img_btn1");
			break;
		case R.id.myspace_editor_img_btn2:
			// 启动MediaStore的拍照功能
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to tempFile, so for a capture the result intent's
			// data is never read.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intent, RESULT_CAPTURE);
			Log.i("smartcity", "myspace_editor_img_btn2");
			break;

		case R.id.myspace_editor_changepwd:
			// Opens the login screen by its action string; the type and from extras tell it to
			// reset the password and where the request came from.
			Intent resetpwdintent = new Intent("com.jalsaren.banma.login.LoginActivity");
			resetpwdintent.putExtra("type", "resetpwd");
			resetpwdintent.putExtra("from", "myspace");
			startActivity(resetpwdintent);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("smartcity", "LoginActivity pause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("smartcity", "LoginActivity stop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("smartcity", "LoginActivity onResume");
	}

	public void submitInfo() {
		// picturePath stays empty until setImageView saves a crop, so no upload can start before
		// then.
		if ("".equals(picturePath)) {
			Toast.makeText(context, "请选择头像", Toast.LENGTH_LONG).show();
		} else {
			showLoadingDialog("头像上传中...");
			// The upload runs off the main thread; its outcome reaches the screen only through
			// okresphandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						List<String> imagelist = new ArrayList<String>();
						// Uploads tempFile, the same file whose path picturePath holds once a crop
						// is saved.
						imagelist.add(tempFile.getAbsolutePath());
						HttpUtil.uploadavatar(imagelist, SystemSetting.BANMA_URL + "avatar/upload", SystemSetting.token,
								AppUtils.getTokenID(), "android", okresphandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so the dialog and toast calls
	 * here run on the UI thread. what 0 means the upload succeeded and closes the screen; any
	 * other value keeps it open with a short toast.
	 */
	Handler okresphandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				DismissLoadingDialog();
				finish();
			} else {
				DismissLoadingDialog();
				Toast.makeText(getApplicationContext(), "头像更新失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, capture or crop is ignored, so picturePath and the avatar view stay as
		// they were.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case RESULT_PHOTOS:
			uri = data.getData();
			// The picked image goes straight to a 150 by 150 crop.
			startPhotoZoom(uri, 150);
			break;
		case RESULT_CAPTURE:
			// The camera result is read back from tempFile, where EXTRA_OUTPUT told the camera to
			// write it.
			startPhotoZoom(Uri.fromFile(tempFile), 150);
			break;
		// 取得裁剪后的图片
		case RESULT_CUT:
			// Because the crop intent sets return-data, the cropped bitmap arrives inside this
			// result intent.
			setImageView(data);
			break;
		}
	}

	public void setImageView(Intent data) {
		Bitmap bitmap = data.getParcelableExtra("data");
		try {
			// The crop is written over tempFile as a JPEG at quality 100 so the upload sends the
			// cropped image. If writing fails, the view and picturePath keep what they held, so an
			// unsaved crop is neither shown nor uploaded.
			FileOutputStream fop = new FileOutputStream(tempFile.getAbsolutePath());
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
			fop.close();
			picturePath = tempFile.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		userlogo.setImageBitmap(bitmap);
		// Once a crop is saved, tapping the avatar crops the saved file again, this time at 140 by
		// 140.
		userlogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPhotoZoom(Uri.fromFile(tempFile), 140);
			}
		});
	}

	/**
	 * Returns the absolute path of the public Downloads directory on external storage, which
	 * tempFile is placed in.
	 */
	public String getDataPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}

	/**
	 * Asks the crop activity for a square crop with aspect 1:1 and a size by size output, returned
	 * inline; for example, size 150 gives a 150 by 150 bitmap, handled later as RESULT_CUT.
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// 裁剪区域长宽比
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪图片长宽
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_CUT);
	}

	/**
	 * Posts token, mac and dev to the profile endpoint. On success the whole reply is stored under
	 * userdetailinfo and then shown through init. On failure the error is only logged and the
	 * views keep the values shown from the profile JSON held before.
	 */
	public void getUserInfo() {
		String url = SystemSetting.BANMA_URL + "home/profile";
		JSONObject params = new JSONObject();
		try {
			params.put("token", SystemSetting.token);
			params.put("mac", AppUtils.getTokenID());
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma", params.toString());
		try {
			HttpUtil.post(context, url, params, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.i("banma", response.toString());
					SharedPreferences mySharedPreferences = getSharedPreferences(SystemSetting.SP_USERINFO,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mySharedPreferences.edit();
					editor.putString("userdetailinfo", response.toString());
					// commit writes the preferences synchronously before init updates the views.
					editor.commit();
					init(response);
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales both sides by 0.3 with filtering, so a 500 by 400 bitmap becomes 150 by 120.
	 */
	private static Bitmap small(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postScale(0.3f, 0.3f); // 长和宽放大缩小的比例
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
