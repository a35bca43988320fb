/*
 * Shows a dialog-style menu acting on the item named by the id, type and title extras: share it,
 * copy a link, open notices or the card box, or save it as a favorite. The share buttons pass a
 * platform index to share, which builds a ShareAction through initSocialSDK and starts it at once;
 * the target URL depends on type being fid, tid or aid. Notices, card box and favorite need
 * SystemSetting.loginStatus to equal "login" and otherwise open the login activity for a result.
 * onActivityResult passes every result on to UMShareAPI, and a touch no view consumes closes the
 * window.
 */
package com.jalsaren.android.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalsaren.banma.R;
import com.jalsaren.banma.myspace.MyCardboxActivity;
import com.jalsaren.banma.notice.NoticeActivity;
import com.jalsaren.banma.util.AppUtils;
import com.jalsaren.banma.util.SystemSetting;
import com.jalsaren.httputil.HttpUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SharePopupWindow extends Activity implements View.OnClickListener {
	/**
	 * The last action built by initSocialSDK; share sends it right after building.
	 */
	ShareAction shareAction;
	/**
	 * Created on the first share and reused by later ones.
	 */
	UMImage umimg;

	/**
	 * Filled in the same index order as the platform numbers initSocialSDK accepts.
	 */
	List<SHARE_MEDIA> mPlatforms = new ArrayList<SHARE_MEDIA>();

	/**
	 * These three extras identify the item; addFav sends them unchanged and initSocialSDK builds
	 * the share URL from id and type.
	 */
	String id = "";
	String type = "";
	String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = this.getIntent().getStringExtra("id");
		type = this.getIntent().getStringExtra("type");
		title = this.getIntent().getStringExtra("title");
		setContentView(R.layout.layout_popview_share);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		findViewById(R.id.popcontent).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(getApplicationContext(),
								"提示：点击窗口外部关闭窗口！", Toast.LENGTH_SHORT).show();
					}
				});
		initPlatformMap();
	}

	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * platform indexes are 0 WEIXIN_CIRCLE, 1 WEIXIN, 2 SINA and 3 QQ, the same order as
	 * mPlatforms. share() expects one of these, since any other value leaves shareAction as it
	 * was.
	 */
	private void initSocialSDK(int platform) {
		String shareurl = "";
		// equals is called on the literals, so a null or unknown type matches no branch and the
		// target URL stays empty.
		if ("fid".equals(type)) {
			shareurl = "http://bbs.site.example/forum.php?mod=forumdisplay&fid="
					+ id;
		} else if ("tid".equals(type)) {
			shareurl = "http://bbs.site.example/forum.php?mod=viewthread&tid="
					+ id + "&extra=page%3D1";
		} else if ("aid".equals(type)) {
			shareurl = "http://www.site.example/article-" + id + "-" + "1.html";
		}
		if (umimg == null)
			umimg = new UMImage(SharePopupWindow.this, R.drawable.share_banma_icon);
		// All four branches attach the same three-toast listener and image; they differ only in
		// platform and text.
		if (platform == 3) {
			shareAction = new ShareAction(this)
					.setPlatform(SHARE_MEDIA.QQ)
					.setCallback(new UMShareListener() {
						public void onResult(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享成功啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onError(SHARE_MEDIA platform,
								Throwable t) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享失败啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onCancel(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享取消了", Toast.LENGTH_SHORT)
									.show();
						}
					})
					.withText(title)
					.withTitle("斑马论坛，做玩家最喜爱的手游论坛。").withTargetUrl(shareurl)
					.withMedia(umimg);
		}
		// SINA gets one text joining the slogan, title and URL with bars, while the other
		// platforms send the title alone.
		if (platform == 2) {
			shareAction = new ShareAction(this)
					.setPlatform(SHARE_MEDIA.SINA)
					.setCallback(new UMShareListener() {
						public void onResult(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享成功啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onError(SHARE_MEDIA platform,
								Throwable t) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享失败啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onCancel(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享取消了", Toast.LENGTH_SHORT)
									.show();
						}
					})
					.withText(
							"斑马论坛，做玩家最喜爱的手游论坛。| " + title + " | " + shareurl)
					.withTitle("斑马论坛，做玩家最喜爱的手游论坛。").withTargetUrl(shareurl)
					.withMedia(umimg);
		}
		if (platform == 1) {
			shareAction = new ShareAction(this)
					.setPlatform(SHARE_MEDIA.WEIXIN)
					.setCallback(new UMShareListener() {
						public void onResult(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享成功啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onError(SHARE_MEDIA platform,
								Throwable t) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享失败啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onCancel(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享取消了", Toast.LENGTH_SHORT)
									.show();
						}
					}).withText(title)
					.withTitle("斑马论坛，做玩家最喜爱的手游论坛。").withTargetUrl(shareurl)
					.withMedia(umimg);
		}
		if (platform == 0) {
			shareAction = new ShareAction(this)
					.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
					.setCallback(new UMShareListener() {
						public void onResult(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享成功啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onError(SHARE_MEDIA platform,
								Throwable t) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享失败啦", Toast.LENGTH_SHORT)
									.show();
						}

						public void onCancel(SHARE_MEDIA platform) {
							Toast.makeText(SharePopupWindow.this,
									platform + " 分享取消了", Toast.LENGTH_SHORT)
									.show();
						}
					}).withText(title)
					.withTitle("斑马论坛，做玩家最喜爱的手游论坛。").withTargetUrl(shareurl)
					.withMedia(umimg);
		}
	}

	private void initPlatformMap() {
		// Add order must match the indexes 0 to 3 used by initSocialSDK and onClick.
		mPlatforms.add(SHARE_MEDIA.WEIXIN_CIRCLE);
		mPlatforms.add(SHARE_MEDIA.WEIXIN);
		mPlatforms.add(SHARE_MEDIA.SINA);
		mPlatforms.add(SHARE_MEDIA.QQ);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pop1:
			// share runs before finish, so the action starts while the activity is still alive.
			share(0);
			finish();
			break;
		case R.id.pop2:
			share(1);
			finish();
			break;
		case R.id.pop3:
			share(2);
			break;
		case R.id.pop4:
			share(3);
			finish();
			break;
		case R.id.pop5:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// 将文本内容放到系统剪贴板里。
			ClipData clip = ClipData.newPlainText("连接", "http://www.site.example");
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getApplicationContext(), "链接已复制到剪贴板",
					Toast.LENGTH_SHORT).show();
			finish();

			break;
		case R.id.pop6:
			// loginStatus must equal "login" exactly; any other value, null included, leads to the
			// login activity.
			if ("login".equals(SystemSetting.loginStatus)) {
				Intent intent = new Intent(SharePopupWindow.this,
						NoticeActivity.class);
				startActivity(intent);
			} else {
				openLoginActivity("");
			}
			// The window closes whichever branch ran.
			finish();
			break;
		case R.id.pop7:
			if ("login".equals(SystemSetting.loginStatus)) {
				Intent intentre = new Intent(SharePopupWindow.this, MyCardboxActivity.class);
				startActivity(intentre);
			} else {
				openLoginActivity("");
			}
			finish();
			break;
		case R.id.pop8:
			if ("login".equals(SystemSetting.loginStatus)) {
				shoucang();
			} else {
				openLoginActivity("");
			}
			finish();

		}
	}


	public void openLoginActivity(String from) {
		// Started by action string instead of class; its result returns under
		// SystemSetting.LOGINACTIVITYCODE.
		Intent login = new Intent("com.jalsaren.banma.login.LoginActivity");
		login.putExtra("from", from);
		login.putExtra("type", "login");
		startActivityForResult(login, SystemSetting.LOGINACTIVITYCODE);
	}


	public void shoucang() {
		addFav();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result also goes to the share SDK, whatever its request code.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	public void share(int platform) {
		initSocialSDK(platform);
		// The action is rebuilt on each call, so the current id, type and title are used.
		shareAction.share();
	}

	/**
	 * Posts id, idtype, title, token, device id and dev to the addFavorite endpoint; the reply's
	 * resultCode decides the toast.
	 */
	protected void addFav() {
		String url = SystemSetting.BANMA_URL + "home/addFavorite";
		String TOKEN = SystemSetting.token;
		String MAC = AppUtils.getTokenID();
		JSONObject params = new JSONObject();
		try {
			params.put("id", id);
			params.put("idtype", type);
			params.put("title", title);
			params.put("token", TOKEN);
			params.put("mac", MAC);
			params.put("dev", "android");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i("banma", params.toString());
		try {
			HttpUtil.post(this, url, params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject jsonObj) {
					Log.i("hck", "onSuccess ");
					try {
						try {

							Log.i("banma", jsonObj.toString());
							// resultCode 0 shows a success toast and any other code shows the
							// server's msg; a missing key throws JSONException, which is only
							// logged, so no toast appears.
							int resultCode = jsonObj.getInt("resultCode");
							if (resultCode == 0) {
								Toast.makeText(SharePopupWindow.this, "收藏成功",
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(SharePopupWindow.this,
										jsonObj.getString("msg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Log.e("hck", e.toString());
						}
					} catch (Exception e) {
						Log.e("hck", e.toString());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String rawJsonData, Throwable throwable) {
					// Network or HTTP failures are only logged, with no toast.
					Log.e("hck", " onFailure" + throwable.toString());
				}

				@Override
				public void onFinish() {

				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
}
