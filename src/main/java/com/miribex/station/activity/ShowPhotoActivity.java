/*
 * Shows a photo picked on an earlier screen, lets the user replace it, add a comment and choose
 * sharing, then uploads it. The picture's URI and a group id arrive as intent extras. Tapping the
 * picture opens a camera-or-album popup; either choice returns through onActivityResult, goes
 * through a square crop into imageUri, and is decoded into bitmap for the preview. Sending
 * compresses bitmap on a background thread, then posts the comment, share flags, location and
 * image as a signed request. The isPosting flag is set before the upload starts and cleared in
 * both callbacks, so only one upload runs at a time.
 */
package com.miribex.station.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.RequestParams;
import com.miribex.station.R;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.mystation.showphoto.CameraOrAlbumPopupWindow;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.utils.StationProgressDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ShowPhotoActivity extends Activity implements View.OnClickListener,
		TextWatcher,CameraOrAlbumPopupWindow.OnCameraSelectedListener,CameraOrAlbumPopupWindow.OnAlbumSelectedListener,CameraOrAlbumPopupWindow.OnCancelSelectedListener {
	private static final String tag = "ShowPhotoActivity";
	/**
	 * Counted in characters (s.length()), and used for the hint, the live counter and the check
	 * before sending.
	 */
	private static final int MAX_COMMENT_WORDS = 100;
	
	private RelativeLayout root;
	private ImageView ivPhoto;
	private ImageView ivClose;
	private ImageView ivSend;
	private EditText etComment;
	private TextView tvCounter;
	
	private ToggleButton tbShareQQ;
	private ToggleButton tbShareSina;
	
	private AccountPreference accountPref;
	private CameraOrAlbumPopupWindow popupWindow = null;
	/**
	 * The camera's output and the crop's output both use this one file, so each new pick
	 * overwrites the last.
	 */
	private Uri imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, GlobalData.TEMP_NAME));
	private MyToast toast = null;
	private StationProgressDialog dialog = null;
	private boolean isPosting = false;
	/**
	 * Holds the last image decoded for the preview; this is what gets compressed and uploaded.
	 */
	private Bitmap bitmap;
	private StationHandler handler = null;
	
	private ShareTo shareTo;
	private String group_id = null;
	
	public static final int SUCCEED = 2000;
	public static final int LOAD_FAIL = SUCCEED + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUtils.initUmeng(this);
		setContentView(R.layout.show_photo_layout);
		accountPref = new AccountPreference(this);
		toast = new MyToast(this);
		handler = new StationHandler(this);
		initViews();
		setListeners();
		// getExtras() must not be null, so the caller has to put extras on the intent; a null
		// "imageuri" just leaves the preview empty.
		Uri uri = getIntent().getExtras().getParcelable("imageuri");
		group_id = getIntent().getExtras().getString("group_id");
		updateImageView(uri);
	}

	private void initViews() {
		root = (RelativeLayout) findViewById(R.id.show_photo_root_rl);
		ivPhoto = (ImageView) findViewById(R.id.show_photo_pic_iv);
		ivClose = (ImageView) findViewById(R.id.show_photo_close_iv);
		ivSend = (ImageView) findViewById(R.id.show_photo_send_iv);
		etComment = (EditText) findViewById(R.id.show_photo_comment_et);
		etComment.setHint(String.format(
				getResources().getString(R.string.show_photo_hint),
				String.valueOf(MAX_COMMENT_WORDS)));
		
		tbShareSina = (ToggleButton) findViewById(R.id.show_photo_share_sina_icon);
		tbShareQQ = (ToggleButton) findViewById(R.id.show_photo_share_qq_icon);
		
		tvCounter = (TextView) findViewById(R.id.show_photo_counter_tv);
		// Starts at MAX_COMMENT_WORDS, since the counter only changes once the text changes.
		tvCounter.setText(String.valueOf(MAX_COMMENT_WORDS));
		showThirdPartyShare();
		
		popupWindow = new CameraOrAlbumPopupWindow(this, root, this, this,
				this);
		dialog = new StationProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.isposting));
	}
	
	/**
	 * 显示第三方分享
	 */
	private void showThirdPartyShare() {
		// A Weibo login shows and checks only the Sina toggle; any other login type shows and
		// checks only the QQ toggle.
		if (accountPref.getLoginType()==AccountPreference.WEIBO_LOGIN) {
			shareTo = ShareTo.SINA;
			tbShareSina.setVisibility(View.VISIBLE);
			tbShareQQ.setVisibility(View.GONE);
			tbShareSina.setChecked(true);

		}
		else {
			shareTo = ShareTo.QQ;
			tbShareQQ.setVisibility(View.VISIBLE);
			tbShareSina.setVisibility(View.GONE);
			tbShareQQ.setChecked(true);
		}
	}

	private void setListeners() {
		ivPhoto.setOnClickListener(this);
		ivClose.setOnClickListener(this);
		ivSend.setOnClickListener(this);
		etComment.addTextChangedListener(this);
	}

	/**
	 * 更新预览图片
	 */
	private void updateImageView(Uri uri) {
		if (uri != null) {
			// If decoding fails and returns null, the previous preview and bitmap stay as they
			// were.
			bitmap = Utils.getImage(this, uri);
			if (bitmap != null) {
				// setBackground exists from API 16; older releases need the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= 16) {
					ivPhoto.setBackground(new BitmapDrawable(getResources(),
							bitmap));
				} else {
					ivPhoto.setBackgroundDrawable(new BitmapDrawable(
							getResources(), bitmap));
				}
				setPhotoLayout(bitmap, ivPhoto);
			}
		}
	}
	
	/**
	 * 设置预览图片的大小
	 */
	private void setPhotoLayout(Bitmap bm, ImageView photoIv) {
		int bm_width = bm.getWidth();
		int bm_height = bm.getHeight();
		// The cast requires the photo view's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) photoIv.getLayoutParams();
		int iv_width = getResources().getDisplayMetrics().widthPixels - (int)getResources().getDimension(R.dimen.show_photo_mainwindow_padding) * 2;
		// Keeps the bitmap's aspect ratio at full padded width: a 1080 px screen with 30 px
		// padding gives 1020; an 800x600 bitmap gives 600/800 × 1020 = 765 px high.
		int iv_height = (int) (((float) bm_height / bm_width) * iv_width);
		params.height = iv_height;
		params.width = iv_width;
		photoIv.setLayoutParams(params);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		UmengUtils.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		UmengUtils.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation through dialog() instead of closing at once.
		Utils.hideIme(this);
		dialog();//返回的时候提醒放弃分享
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Each button hides the soft keyboard first, so it does not cover the dialog, popup or
		// progress view that follows.
		switch (v.getId()) {
		case R.id.show_photo_close_iv:
			Utils.hideIme(this);
			dialog();
			break;
		case R.id.show_photo_send_iv:
			Utils.hideIme(this);
			doShowPhotoAction();
			UmengUtils.onEvent(this, UmengUtils.UMENG_EVENT_ID.ClickSendButtonOfEditPhoto);
			break;
		case R.id.show_photo_pic_iv:
			Utils.hideIme(this);
			popupWindow.showPopupWindow();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Skips edits that leave the length unchanged, such as replacing one character with
		// another. 103 characters give -3 in red; 100 give 0 in the normal colour.
		if (count != before) {
			int remain = MAX_COMMENT_WORDS - s.length();
			if (remain >= 0) {
				tvCounter.setText("" + remain);
				tvCounter.setTextColor(getResources().getColor(
						R.color.textcolor999));
			} else {
				tvCounter.setText("" + remain);
				tvCounter.setTextColor(Color.RED);
			}
		}
	}

	@Override
	public void OnCancelSelected() {
	}

	@Override
	public void OnAlbumSelected() {
		chooseFromAlbum();
	}

	@Override
	public void OnCameraSelected() {
		chooseFromCamera();
	}
	
	/**
	 * 启动系统相机应用选取照片
	 */
	private void chooseFromCamera() {
		if (imageUri == null) {
			imageUri =  Uri.fromFile(new File(GlobalData.FILE_PATH, GlobalData.TEMP_NAME));
		}
		// EXTRA_OUTPUT makes the camera write the full image to imageUri, so onActivityResult
		// ignores the returned data for request code 0.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 0);
	}
	
	
	/**
	 * 从相册选取图片
	 */
	private void chooseFromAlbum() {
		if (imageUri == null) {
			imageUri =  Uri.fromFile(new File(GlobalData.FILE_PATH, GlobalData.TEMP_NAME));
		}
		// Request code 1; the picked item's content URI comes back in data.getData().
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);// 选择相册
		intent.setType("image/*");
		startActivityForResult(intent, 1);
	}

	/**
	 * imageUri is the temp.jpg from the start, so a screen built anew while the camera or album
	 * was open still has it. The crop result overwrites that file.
	 */
	private void startCropImage(Uri srcImageUri) {
		Intent intent = new Intent(this, CropImage.class);
		// The crop always writes to imageUri's file. A source path is added only for an album
		// pick.
		intent.putExtra("image-path", imageUri.getPath());
		if (srcImageUri != null) {
			intent.putExtra("src_image_path", Utils.getUriActualPath(this, srcImageUri));
		}
		intent.putExtra("scale", true);
		// aspectX and aspectY of 1 ask for a square crop.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, and the current preview stays.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:// 拍照
				startCropImage(null);
				break;
			case 1:// 相册
				startCropImage(data.getData());
				break;
			case 2:// 裁剪
				updateImageView(imageUri);
				// The media-scan broadcast lets gallery apps see the cropped file.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						imageUri));
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * 分享图片操作
	 */
	private void doShowPhotoAction() {
		// The network check comes before the posting flag, so going offline never leaves the flag
		// set.
		if (!Utils.isNetworkConnected(ShowPhotoActivity.this)) {
			toast.show(R.string.nonetworkhint);
			return;
		}

		if (!isPosting()) {
			// The limit is inclusive: 100 characters are sent, while 101 only show the hint.
			if (etComment.getText().length() > MAX_COMMENT_WORDS) {
				toast.showMsg(String.format(
						getResources().getString(
								R.string.show_photo_exceed_hint),
						String.valueOf(MAX_COMMENT_WORDS)));
			} else {
				// Set before the task starts, so a second tap while compressing or uploading is
				// ignored.
				setPosting(true);
				dialog.show();
				// Compression runs in doInBackground off the main thread; onPostExecute runs back
				// on the main thread, so it can read views and show toasts.
				new AsyncTask<Void, InputStream, InputStream>() {
					@Override
					protected InputStream doInBackground(Void... params) {
						// A null stream means the post is sent without an "image" part.
						return Utils.createBitmap(bitmap,
								null);
					}

					@Override
					protected void onPostExecute(InputStream result) {
						super.onPostExecute(result);
						float lat = accountPref.getCurrentLatitude();
						float lng = accountPref.getCurrentLongitude();
						Logcat.i(tag, "lat:"+lat+";lng:"+lng);
						Map<String, String> params = new HashMap<String, String>();
						params.put("token",
								accountPref.getToken());
						params.put("content",
								etComment.getText().toString().trim());
						// An unchecked toggle sends an empty string, not "false".
						params.put("weibo", tbShareSina.isChecked()?"true":"");
						params.put("qq", tbShareQQ.isChecked() ?"true":"");
						params.put("group_id", group_id);

						// Location is sent only when both values are in range; latitude 95, for
						// example, drops both fields.
						if (lat <= 90 && lat >= -90) {
							if (lng <= 180 && lng >= -180) {
								params.put("lat", String.valueOf(lat));
								params.put("lng", String.valueOf(lng));
							}
						}
						RequestParams requestparams = new RequestParams(params);
						if (result != null) {
							requestparams.put("image", result);
						}

						// The signature covers only the text fields in params; the image is added
						// only to requestparams.
						String url = Utils.getSign(SystemConfig.getInstance()
								.uploadPhoto(), params);
						StationHttpClient.post(url, requestparams,
								new StationAsyncHttpResponseHandler() {
									@Override
									public void onFailure(Throwable error,
											String message) {
										super.onFailure(error, message);
										// Clearing the flag on failure lets the user tap send
										// again.
										setPosting(false);
										if (dialog.isShowing()) {
											dialog.dismiss();
										}
										toast.showMsg(content);
										UmengUtils.onEvent(ShowPhotoActivity.this, UmengUtils.UMENG_EVENT_ID.ClickSendButtonFailed);
									}

									@Override
									public void onSuccess(String response) {
										Logcat.i(tag, "success:" + response);
										setPosting(false);
										if (dialog.isShowing()) {
											dialog.dismiss();
										}
										MessageInfo msgInfo = StationHttpClient.getHttpMessage(response);
										// Only a message accepted by MessageCheck ends the screen
										// with RESULT_OK; otherwise the screen stays open with the
										// flag cleared, ready for a retry.
										if (MessageCheck.isAvailabe(msgInfo, handler)) {
											ShowPhotoActivity.this.setResult(Activity.RESULT_OK, new Intent());
											ShowPhotoActivity.this.finish();										
										}
										super.onSuccess(response);
									}
								});
					}
				}.execute();
			}

		}
	}

	
	/**
	 * 是否正在上传照片
	 */
	private synchronized boolean isPosting() {
		return isPosting;
	}

	
	private synchronized void setPosting(boolean isPosting) {
		this.isPosting = isPosting;
	}

	@Override
	public void finish() {
		// Hides the keyboard on every way out, including the confirm dialog and a successful
		// upload.
		Utils.hideIme(this);
		super.finish();
	}
	
	/**
	 * The confirm button records an event and finishes; the cancel button only closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.remain).setMessage(R.string.quitsharehint)
				.setPositiveButton(R.string.quding,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								UmengUtils.onEvent(ShowPhotoActivity.this, UmengUtils.UMENG_EVENT_ID.ClickBackButtonOfEditPhoto);
								ShowPhotoActivity.this.finish();
							}
						}).setNegativeButton(R.string.cancle, null).show();
	}
	
	private enum ShareTo {
		SINA, QQ
	}
}
