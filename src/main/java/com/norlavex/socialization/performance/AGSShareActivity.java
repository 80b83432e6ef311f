/*
 * Shows a share screen for the title, text, image path and link passed in the launching intent,
 * and hands them to whichever platform button the user taps. onCreate calls getData before
 * inflating the layout, so initViews can pick the preview image from fileAddress and hide each
 * platform button that AGSHelper reports as switched off or not ready. Each share button carries
 * its platform type in its view tag, and doShare passes the fields to the matching helper, or to a
 * separate activity for Facebook. QQ results return through onActivityResult, and Weibo results
 * through onNewIntent and onResponse. The save button copies the image into the device media store
 * on a worker thread.
 */
package com.norlavex.socialization.performance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.norlavex.socialization.components.AGSGlobal;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.facebook.FacebookPortraitActivity;
import com.norlavex.socialization.utils.AGSLogUtil;
import com.norlavex.support.utils.ResUtil;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

import java.io.File;
import java.io.OutputStream;

/**
 * AGS 分享界面
 */
public class AGSShareActivity extends Activity implements View.OnClickListener,IWeiboHandler.Response {
	
	private ImageButton btnWXShare;
	private ImageButton btnWBShare;
	private ImageButton btnFBShare;
	private ImageButton btnLNShare;
	private ImageButton btnTWShare;
	private ImageButton btnNVShare;
	private ImageButton ibQQShare;
	private ImageButton btnDoShare;
	private ImageView imgOverView;
	private ImageButton ibClose,ibSave;
	/**
	 * Resolved by name through ResUtil in initViews and kept so onClick can tell the close and
	 * save buttons apart by id.
	 */
	private int ibCloseId,ibSaveId;
	
	/**
	 * Platform type of the last share tap, parsed from the tapped view's tag.
	 */
	private int focusIndex = 0;

	private String title = "";
	private String content = "";
	/**
	 * Filesystem path of the image to share. getData sets it to null when the extra is missing,
	 * empty or the literal "null", and it drives both the preview and the save.
	 */
	private String fileAddress = "";
	private String contentUrl = "";
	/**
	 * This activity, set in getData. The save worker thread uses it for the content resolver and
	 * to post toasts back to the UI thread.
	 */
	private Activity me;

	/**
	 * Reset to false in getData, so a newly created screen allows one more save.
	 */
	private boolean isSaved = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews, which reads fileAddress to choose the preview.
		getData();
		setContentView(ResUtil.getLayoutId(this, "egls_ags_share_layout"));
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Requests no animation for the transition that is pending when this screen is paused.
		AGSShareActivity.this.overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded, whatever the request code, so QQ share results that arrive as
		// activity results reach the Tencent helper.
		AGSHelper.getInstance().getTencentHelper().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Weibo returns its result as a new intent. This activity is passed to the helper and
		// implements IWeiboHandler.Response.
		AGSHelper.getInstance().getWeiBoHelper().onNewIntent(intent, this);
	}
	
	// 新浪微博分享回调
	@Override
	public void onResponse(BaseResponse baseResp) {
		// A null response, or any errCode other than 0, 1 or 2, produces no callback. The Weibo
		// error message is passed as the third argument in every case.
		if (null != baseResp) {
			AGSLogUtil.printDebug("[IWeiboHandler.Response - onResponse():errCode = " + baseResp.errCode + "]");
			switch (baseResp.errCode) {
			case 0:
				if (null != AGSHelper.onAGSShareCallback) {
					// errCode 0, 1 and 2 pass through unchanged as the share result.
					AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WEIBO, AGSGlobal.AGS_RESULT_SHARE_SUCCESS,baseResp.errMsg);
				}
				break;
			case 1:
				if (null != AGSHelper.onAGSShareCallback) {
					AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WEIBO, AGSGlobal.AGS_RESULT_SHARE_CANCEL,baseResp.errMsg);
				}
				break;
			case 2:
				if (null != AGSHelper.onAGSShareCallback) {
					AGSHelper.onAGSShareCallback.onShare(AGSGlobal.AGS_TYPE_SHARE_WEIBO, AGSGlobal.AGS_RESULT_SHARE_ERROR,baseResp.errMsg);
				}
				break;
			}
		}
	}

	@Override
	public void onClick(final View v) {
		// 分享处理
		if (null != v.getTag() && v.getTag().toString().length() > 0) {
			focusIndex = Integer.parseInt(v.getTag().toString());
			doShare(focusIndex);
		}else if(v.getId()==ibCloseId) {
			AGSShareActivity.this.finish();
		}else if(v.getId()==ibSaveId) {
			if(isSaved) {
				// onClick already runs on the UI thread, so this posts the toast straight away.
				me.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(me, getString(ResUtil.getStringId(me, "egls_ags_share_save_image_done")), Toast.LENGTH_SHORT).show();
					}
				});
			}else {
				// This is set before the worker starts, so one save runs at a time and a saved
				// image is saved once: later taps show the "done" message. A failed save clears
				// it, so the next tap tries again.
				isSaved = true;
				new Thread(){	
					public void run() {
						try {
							Bitmap mBitmap = null;
							// The folder and file are built on every version. Before Q their path
							// is stored in DATA and their length in SIZE, while the file name is
							// used as title and display name on all versions.
							File sdCardDir = Environment.getExternalStorageDirectory();
							File appDir = new File(sdCardDir, "SHARE_IMAGE_EGLS");
							if (!appDir.exists()) {
								appDir.mkdir();
							}
							long dateTaken = System.currentTimeMillis();
							// A dateTaken of 123456789000 gives the name "123456789000.jpg" and a
							// dateSeconds of 123456789 for the added and modified columns.
							String imageFileName = dateTaken + ".jpg";
							File file = new File(appDir, imageFileName);
							
							// If fileAddress is null or not a decodable image, decodeFile returns
							// null and getWidth below throws. The catch then resets isSaved and
							// shows the failure toast.
							mBitmap = BitmapFactory.decodeFile(fileAddress);
							long dateSeconds = dateTaken / 1000;
							ContentValues values = new ContentValues();
							ContentResolver resolver = me.getContentResolver();
							// Before Q, DATA records the path under SHARE_IMAGE_EGLS; either way the
							// bytes are written through the stream opened on the inserted content Uri.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								// Scoped storage: MediaProvider refuses _data ("Mutation of _data is not
								// allowed") and files the image under Pictures/SHARE_IMAGE_EGLS itself.
								values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SHARE_IMAGE_EGLS");
							} else {
								values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
							}
							values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
							values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
							values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
							values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
							values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
							values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
							values.put(MediaStore.Images.ImageColumns.WIDTH, mBitmap.getWidth());
							values.put(MediaStore.Images.ImageColumns.HEIGHT, mBitmap.getHeight());
							Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							
							OutputStream out = resolver.openOutputStream(uri);
							// The decoded bitmap is re-encoded as JPEG at quality 100, whatever
							// the source file's format.
							mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);// 格式为JPEG
							out.flush();
							out.close();
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
								// From Q the provider measures the file it wrote; nothing is at DATA.
								values.clear();
								// Set only after writing, because the file length is known only
								// once the bytes are on disk.
								values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
								resolver.update(uri, values, null, null);
							}
							
							me.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(me, getString(ResUtil.getStringId(me, "egls_ags_share_save_image_success")), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception ex) {
							// Any exception from decoding, insert, the stream or update lands
							// here.
							ex.printStackTrace();
							isSaved = false;
							me.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(me, getString(ResUtil.getStringId(me, "egls_ags_share_save_image_fail")), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
			}
		}
	}
	
	/**
	 * 分享处理
	 * 
	 * @param shareType
	 */
	private void doShare(int shareType) {
		// Share types that match no case do nothing.
		switch (shareType) {
		case AGSGlobal.AGS_TYPE_SHARE_WECHAT:// 微信
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			// The custom layout is set on the window after show(), so it replaces the content
			// AlertDialog installs when first shown.
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(ResUtil.getLayoutId(this, "egls_ass_dialog_weixin_type_layout"));
			window.findViewById(ResUtil.getId(this, "btn_egls_wx_pyq")).setOnClickListener(new View.OnClickListener() { // 发送到朋友圈
				@Override
				public void onClick(View v) {
					// The dialog closes only after the share request has been made. The final flag
					// picks the target, true here and false for the contacts button.
					AGSHelper.getInstance().getWeChatHelper().requestShare(AGSShareActivity.this, title, content, fileAddress, contentUrl, true);
					dialog.dismiss();
				}
			});
			window.findViewById(ResUtil.getId(this, "btn_egls_wx_txl")).setOnClickListener(new View.OnClickListener() { // 发送给通讯录
				@Override
				public void onClick(View v) {
					AGSHelper.getInstance().getWeChatHelper().requestShare(AGSShareActivity.this, title, content, fileAddress, contentUrl, false);
					dialog.dismiss();
				}
			});
			break;
		case AGSGlobal.AGS_TYPE_SHARE_WEIBO:// 微博
			// Every helper gets the same five values, and content, fileAddress and contentUrl may
			// be null after getData.
			AGSHelper.getInstance().getWeiBoHelper().requestShare(this, title, content, fileAddress, contentUrl);
			break;
		case AGSGlobal.AGS_TYPE_SHARE_FACEBOOK:// FACEBOOK
			// Facebook sharing runs as a separate activity instead of a helper call, with the four
			// fields sent as intent extras under these keys.
			Intent fbIntent = new Intent(this, FacebookPortraitActivity.class);
			fbIntent.putExtra("contentTitle", title);
			fbIntent.putExtra("contentText", content);
			fbIntent.putExtra("contentImage", fileAddress);
			fbIntent.putExtra("contentUrl", contentUrl);
			startActivity(fbIntent);
			break;
		case AGSGlobal.AGS_TYPE_SHARE_LINE:// LINE
			AGSHelper.getInstance().getLINEHelper().requestShare(this, title, content, fileAddress, contentUrl);
			break;
		case AGSGlobal.AGS_TYPE_SHARE_TWITTER:// TWITTER
			AGSHelper.getInstance().getTwitterHelper().requestShare(this, title, content, fileAddress, contentUrl);
			break;
		case AGSGlobal.AGS_TYPE_SHARE_NAVER:// Naver Cafe
			AGSHelper.getInstance().getNaverHelper().requestShare(this, title, content, fileAddress, contentUrl);
			break;
		case AGSGlobal.AGS_TYPE_SHARE_QQ:// QQ好友
			AGSHelper.getInstance().getTencentHelper().requestShare(this, title, content, fileAddress, contentUrl);
			break;
		}
	}
	
	/**
	 * 初始化界面
	 */
	private void initViews() {
		// Views are found after setContentView, using ids looked up by resource name at runtime.
		ibCloseId = ResUtil.getId(this, "ibClose");
		ibClose = findViewById(ibCloseId);
		ibClose.setOnClickListener(this);
		ibSaveId = ResUtil.getId(this, "ibSave");
		ibSave = findViewById(ibSaveId);
		ibSave.setOnClickListener(this);
		
		btnDoShare = findViewById(ResUtil.getId(this, "ibDoShare"));
		btnDoShare.setOnClickListener(this);
		btnWXShare = findViewById(ResUtil.getId(this, "ibWXShare"));
		btnWXShare.setTag(AGSGlobal.AGS_TYPE_SHARE_WECHAT);
		btnWXShare.setOnClickListener(this);
		// Each share button is visible only when its switch in AGSHelper is on. Weibo, Facebook,
		// Twitter, Naver and QQ also need their helper's isReady, while WeChat and LINE check only
		// the switch.
		if(AGSHelper.getInstance().isOpenWechatShare()) {
			btnWXShare.setVisibility(View.VISIBLE);
		}else {
			btnWXShare.setVisibility(View.GONE);
		}
		btnWBShare = findViewById(ResUtil.getId(this, "ibWBShare"));
		btnWBShare.setTag(AGSGlobal.AGS_TYPE_SHARE_WEIBO);
		btnWBShare.setOnClickListener(this);
		if(AGSHelper.getInstance().isOpenWeiboShare()&&AGSHelper.getInstance().getWeiBoHelper().isReady()) {
			btnWBShare.setVisibility(View.VISIBLE);
		}else {
			btnWBShare.setVisibility(View.GONE);
		}
		btnFBShare = findViewById(ResUtil.getId(this, "ibFBShare"));
		btnFBShare.setTag(AGSGlobal.AGS_TYPE_SHARE_FACEBOOK);
		btnFBShare.setOnClickListener(this);
		if(AGSHelper.getInstance().isOpenFacebookShare()&&AGSHelper.getInstance().getFacebookHelper().isReady()) {
			btnFBShare.setVisibility(View.VISIBLE);
		}else {
			btnFBShare.setVisibility(View.GONE);
		}
		btnLNShare = findViewById(ResUtil.getId(this, "ibLNShare"));
		btnLNShare.setTag(AGSGlobal.AGS_TYPE_SHARE_LINE);
		btnLNShare.setOnClickListener(this);
		if(AGSHelper.getInstance().isOpenLINEShare()) {
			btnLNShare.setVisibility(View.VISIBLE);
		}else {
			btnLNShare.setVisibility(View.GONE);
		}
		btnTWShare = findViewById(ResUtil.getId(this, "ibTWShare"));
		btnTWShare.setTag(AGSGlobal.AGS_TYPE_SHARE_TWITTER);
		btnTWShare.setOnClickListener(this);
		if(AGSHelper.getInstance().isOpenTwitterShare()&&AGSHelper.getInstance().getTwitterHelper().isReady()) {
			btnTWShare.setVisibility(View.VISIBLE);
		}else {
			btnTWShare.setVisibility(View.GONE);
		}
		btnNVShare = findViewById(ResUtil.getId(this, "ibNVShare"));
		btnNVShare.setTag(AGSGlobal.AGS_TYPE_SHARE_NAVER);
		btnNVShare.setOnClickListener(this);
		if(AGSHelper.getInstance().isOpenNaverCafeShare()&&AGSHelper.getInstance().getNaverHelper().isReady()) {
			btnNVShare.setVisibility(View.VISIBLE);
		}else {
			btnNVShare.setVisibility(View.GONE);
		}
		ibQQShare = findViewById(ResUtil.getId(this, "ibQQShare"));
		ibQQShare.setTag(AGSGlobal.AGS_TYPE_SHARE_QQ);
		ibQQShare.setOnClickListener(this);
		if(AGSHelper.getInstance().isOpenQQShare()&&AGSHelper.getInstance().getTencentHelper().isReady()) {
			ibQQShare.setVisibility(View.VISIBLE);
		}else {
			ibQQShare.setVisibility(View.GONE);
		}
		imgOverView = findViewById(ResUtil.getId(this, "imgOverView"));
		// The preview uses the image at fileAddress only when it names an existing regular file. A
		// null path, a missing path or a directory falls back to the bundled egls_ass_overview
		// drawable, and every branch sets the bitmap as both background and image.
		if(null!=fileAddress&&fileAddress.length()>0) {
			File file = new File(fileAddress);
			if(file.exists()) {
				if(file.isFile()) {
					Bitmap fileImg = BitmapFactory.decodeFile(fileAddress);
					// setBackground exists only from API 16, so older versions use
					// setBackgroundDrawable.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { 
						imgOverView.setBackground(new BitmapDrawable(getResources(),fileImg));
					}else { 
						imgOverView.setBackgroundDrawable(new BitmapDrawable(fileImg));
					}
					imgOverView.setVisibility(View.VISIBLE);
					imgOverView.setImageBitmap(fileImg);
					imgOverView.invalidate();
				}else {
					Bitmap fileImg = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawableId(this, "egls_ass_overview"));
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { 
						imgOverView.setBackground(new BitmapDrawable(getResources(),fileImg));
					}else { 
						imgOverView.setBackgroundDrawable(new BitmapDrawable(fileImg));
					}
					imgOverView.setVisibility(View.VISIBLE);
					imgOverView.setImageBitmap(fileImg);
					imgOverView.invalidate();
				}
			}else {
				Bitmap fileImg = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawableId(this, "egls_ass_overview"));
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { 
					imgOverView.setBackground(new BitmapDrawable(getResources(),fileImg));
				}else { 
					imgOverView.setBackgroundDrawable(new BitmapDrawable(fileImg));
				}
				imgOverView.setVisibility(View.VISIBLE);
				imgOverView.setImageBitmap(fileImg);
				imgOverView.invalidate();
			}
		}else {
			Bitmap fileImg = BitmapFactory.decodeResource(getResources(), ResUtil.getDrawableId(this, "egls_ass_overview"));
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { 
				imgOverView.setBackground(new BitmapDrawable(getResources(),fileImg));
			}else { 
				imgOverView.setBackgroundDrawable(new BitmapDrawable(fileImg));
			}
			imgOverView.setVisibility(View.VISIBLE);
			imgOverView.setImageBitmap(fileImg);
			imgOverView.invalidate();
		}
	}
	
	//获取数据
	private void getData() {
		me = this;
		isSaved = false;
		// Title is kept as given. The three fields below become null when missing, empty or the
		// string "null", so "" and "null" both become null while "abc" is kept.
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		if (null == content || content.length() == 0 || content.equals("null")) {
			content = null;
		}
		fileAddress = getIntent().getStringExtra("fileAddress");
		if (null == fileAddress || fileAddress.length() == 0 || fileAddress.equals("null")) {
			fileAddress = null;
		}
		contentUrl = getIntent().getStringExtra("contentUrl");
		if (null == contentUrl || contentUrl.length() == 0 || contentUrl.equals("null")) {
			contentUrl = null;
		}
	}
	
}
