/*
 * Runs a one-to-one chat screen: it reads the other user's name and id, the host user id and a
 * token from the arguments, loads history in pages of CHAT_NUMBER through ChatHttpUtils, and shows
 * it through ChatItemAdapter. Replies come back as Message codes that ChatDetailHandler dispatches
 * to the set and show methods on the main thread. chatDetail is the shared list: history pages
 * land in tempDetail and are prepended, a Timer poll every 5 seconds fills newDetail and appends
 * it, and sends are made against chatDetail itself. The rest handles the face grid, the camera and
 * album popup, keyboard state and a 140 character input limit.
 */
package com.miribex.station.views.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.ChatHttpUtils;
import com.miribex.station.bean.message.ChatDetail;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.UmengUtils.UMENG_EVENT_ID;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.message.KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener;
import com.miribex.station.views.MyToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is its own listener for clicks, pull-to-refresh, keyboard changes and text changes,
 * so every handler below works on the same fields.
 */
@SuppressLint("ValidFragment")
public class ChatFragment extends BaseFragment implements OnClickListener, OnRefreshListener, OnLastItemVisibleListener,
		IOnKeyboardStateChangedListener, TextWatcher {
	private static final String TAG = ChatFragment.class.getSimpleName();

	/**
	 * 标题：聊天用户名称
	 */
	public static final String CHAT_USER_NAME = "user_name";
	/**
	 * 通行令牌
	 */
	public static final String TOKEN = "token";
	/**
	 * 信息主人的用户ID
	 */
	public static final String CHAT_HOST_USER_ID = "host_user_id";
	/**
	 * 聊天信息用户ID
	 */
	public static final String CHAT_USER_ID = "user_id";

	/**
	 * 获取聊天信息
	 */
	public static final int HTTP_CHAT_DETAIL_FLAG = 2;
	/**
	 * Each error code pairs with the flag above it. ChatDetailHandler.handleMessage switches on
	 * these what values, so posted messages must use the same numbers; any other code is ignored.
	 */
	public static final int HTTP_CHAT_DETAIL_ERROR = 3;
	/**
	 * 发送聊天信息
	 */
	public static final int HTTP_ADD_CHAT_FLAG = 4;
	public static final int HTTP_ADD_CHAT_ERROR = 5;
	/**
	 * 获取新信息
	 */
	public static final int HTTP_NEW_MESSAGE_FLAG = 6;
	/**
	 * The page size goes to the HTTP helpers as a string, both for history pages and for the
	 * new-message poll.
	 */
	private static final String CHAT_NUMBER = "20";// 聊天信息条数
	/**
	 * 表情界面高度
	 */
	private static final int FACE_LAYOUT_HEIGHT = 380;
	/**
	 * The fragment to return to. It is null when the no-argument constructor is used, and
	 * onBackFragment then opens the menu instead of switching back.
	 */
	private BaseFragment fragment;
	private ImageView backImageView = null;// 返回键
	private ImageView operateImageView = null;// 右侧菜单
	private View contentView = null;
	private String chatUserName = null;
	private String token = null;
	private MyToast chatToast = null;
	private int chatHostUserId;// 当前用户的user Id即发送信息用户的user Id
	private int chatUserId;// 对方用户的userID 和 chatHostUserId相对应
	private boolean isSending = false; // 信息是否正在发送

	// 聊天内容
	private ChatDetail chatDetail = new ChatDetail();// 聊天内容
	/**
	 * Receives one history page per request. loadChatDetail replaces it each time, so
	 * setChatDetailValues only ever sees the latest page.
	 */
	private ChatDetail tempDetail = null;
	private ChatDetail newDetail = null;// 定时检查所得的新信息

	private KeyboardListenRelativeLayout messageRelativeLayout = null;
	private Button sendButton = null;
	private Button addFileButton = null;
	private PopupWindow popupWindows = null;
	private Button addfaceButton = null;
	private PullToRefreshListView pullToRefreshView = null;
	private ChatItemAdapter chatItemAdapter = null;
	private GridView faceGrid = null;
	private SimpleAdapter faceGridAdapter = null;
	private ArrayList<Map<String, Object>> faceGridData = null;
	private EditText chatEditText = null;
	/**
	 * True while the face grid is open. btn_add_face toggles it, and a tap on the edit text clears
	 * it.
	 */
	private boolean clickFaceGridFlag = false;
	/**
	 * True while the keyboard is shown. onKeyboardStateChanged sets it, and the back button uses
	 * it to decide between hiding the keyboard and opening the menu.
	 */
	private boolean isInputShow = false;
	/**
	 * These are parallel arrays: the entry at index i of the map array is what the grid inserts
	 * into the input, and replaceFaceMap swaps it for the entry at the same index of the index
	 * array before sending.
	 */
	private String[] chatFaceIndexArray = null;
	private String[] chatFaceMapArray = null;

	/**
	 * Either "text" or "image". setAddNewChatInfo reads it to decide whether to clear the input.
	 */
	private String contentType = null;// 要发送的类型

	/**
	 * Created in onCreateView and exposed through getHandler. The timer task also posts its checks
	 * through it, so it must exist before onStart schedules the timer.
	 */
	private ChatDetailHandler handler = null;
	private Timer newMessageCheckTimer = null;// 获取新的信息
	private NewMessageCheckTask messageTask = null;

	public ChatFragment(BaseFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * With this constructor, fragment stays null.
	 */
	public ChatFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.message_chat1, null);
		// getString yields null when a key is missing, and getInt yields 0, so a caller that omits
		// an id ends up chatting with user id 0.
		chatUserName = getArguments().getString(CHAT_USER_NAME);
		token = getArguments().getString(TOKEN);
		chatHostUserId = getArguments().getInt(CHAT_HOST_USER_ID);
		chatUserId = getArguments().getInt(CHAT_USER_ID);
		handler = new ChatDetailHandler(this);
		initUI();
		initListener();
		// A loading view shows until the first reply arrives. handleMessage hides it on every
		// message, errors included.
		showRefreshingView();
		return contentView;
	}

	@Override
	public void loadBaseData() {
		super.loadBaseData();
		// Passes no anchor id, unlike onRefresh, which passes the oldest loaded createTime to
		// fetch older messages.
		loadChatDetail(null);
	}

	private void initUI() {
		backImageView = (ImageView) contentView.findViewById(R.id.ivMessageBack);
		operateImageView = (ImageView) contentView.findViewById(R.id.im_operate);
		operateImageView.setVisibility(View.VISIBLE);
		TextView tvMessageTitle = (TextView) contentView.findViewById(R.id.tvMessageTitle);
		tvMessageTitle.setText(chatUserName);
		chatToast = new MyToast(getActivity());

		chatFaceIndexArray = getResources().getStringArray(R.array.face_index_array);
		chatFaceMapArray = getResources().getStringArray(R.array.face_map_array);
		faceGrid = (GridView) contentView.findViewById(R.id.grid_face);
		createFaceGridView();

		addFileButton = (Button) contentView.findViewById(R.id.btn_add_file);
		addFileButton.setOnClickListener(this);
		addfaceButton = (Button) contentView.findViewById(R.id.btn_add_face);
		addfaceButton.setOnClickListener(this);
		chatEditText = (EditText) contentView.findViewById(R.id.edit_content);
		chatEditText.addTextChangedListener(this);
		chatEditText.setOnClickListener(this);
		messageRelativeLayout = (KeyboardListenRelativeLayout) contentView.findViewById(R.id.lv_message);
		messageRelativeLayout.setOnKeyboardStateChangedListener(this);
		sendButton = (Button) contentView.findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);

		pullToRefreshView = (PullToRefreshListView) contentView.findViewById(R.id.pull_refresh_view);
		// The adapter holds the same chatDetail object that later merges modify in place. Those
		// changes appear only after notifyDataSetChanged.
		chatItemAdapter = new ChatItemAdapter(this, chatDetail, chatHostUserId);
		pullToRefreshView.setAdapter(chatItemAdapter);

	}

	private void initPopupWindows() {

		View popupWindowsView = getActivity().getLayoutInflater().inflate(R.layout.message_chat_popup_layout, null);

		popupWindowsView.findViewById(R.id.ivCamera).setOnClickListener(this);
		popupWindowsView.findViewById(R.id.ivAlbum).setOnClickListener(this);

		// A background drawable is set so the popup can react to touches outside it.
		popupWindows = new PopupWindow(popupWindowsView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindows.setBackgroundDrawable(new BitmapDrawable());

		// The popup opens just above the add-file button. With Gravity.BOTTOM the y offset counts
		// up from the screen bottom. For example, on an 800 px tall screen with the button's top
		// at y=740, the offset is 800-740+15=75, so the popup's bottom sits 15 px above the
		// button's top. The x offset is 10 px left of the button.
		int[] location = new int[] { -1, -1 };
		addFileButton.getLocationOnScreen(location);

		DisplayMetrics dm = getResources().getDisplayMetrics();

		popupWindows.showAtLocation(addFileButton, Gravity.LEFT | Gravity.BOTTOM,
				location[0] - 10, dm.heightPixels - location[1] + 15); // 控件在窗口中显示的位置
	}

	/**
	 * Clears the field after dismissing, so the isShowing checks in onClick and onBackFragment see
	 * null rather than a dismissed window.
	 */
	private void hiddenPopupWindows() {
		if (popupWindows != null) {
			popupWindows.dismiss();
			popupWindows = null;
		}
	}

	private void initListener() {
		backImageView.setOnClickListener(this);
		operateImageView.setOnClickListener(this);
		pullToRefreshView.setOnRefreshListener(this);
	}

	@Override
	public void onLastItemVisible() {
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Index 0 is the oldest loaded message, so the request asks for the page before it. With
		// nothing loaded yet there is no anchor, and only the refresh animation is stopped.
		if (chatDetail.createTime != null && chatDetail.createTime.size() > 0)
			loadChatDetail(chatDetail.createTime.get(0));
		else
			pullToRefreshView.onRefreshComplete();
	}

	@Override
	public void onStop() {
		// A cancelled Timer cannot be rescheduled, which is why onStart builds a new Timer and
		// task each time.
		if (newMessageCheckTimer != null)
			newMessageCheckTimer.cancel();
		super.onStop();
	}

	@Override
	public void onStart() {
		newMessageCheckTimer = new Timer();
		messageTask = new NewMessageCheckTask();
		// The first check runs 5 seconds after start, then every 5 seconds until onStop.
		newMessageCheckTimer.scheduleAtFixedRate(messageTask, 5000, 5000);
		super.onStart();
	}

	private void createFaceGridView() {
		faceGridData = new ArrayList<Map<String, Object>>();
		getfaceGridData(faceGridData);
		faceGridAdapter = new SimpleAdapter(getActivity(), faceGridData, R.layout.chat_facegrid, new String[] { "face" },
				new int[] { R.id.facegrid_facepic });
		faceGrid.setAdapter(faceGridAdapter);
		faceGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The face code is inserted at the cursor. For example, with "ab", the cursor at 1
				// and a 4-character code, the text becomes "a"+code+"b" (length 6) and the cursor
				// moves to 6-1=5, just after the code.
				String content = chatEditText.getText().toString();
				int cursorPosition = chatEditText.getSelectionStart();
				String contentPre = content.substring(0, cursorPosition);
				String contentAfter = content.substring(cursorPosition, content.length());
				contentPre += chatFaceMapArray[position];
				contentPre += contentAfter;

				// When the result exceeds 140 characters, only its first 139 are kept and the
				// cursor goes to the end. The inserted code may be cut partway.
				if (contentPre.length() > 140) {
					String truncated = contentPre.subSequence(0, 139).toString();
					chatEditText.setText(truncated);
					chatEditText.setSelection(truncated.length());
				} else {
					chatEditText.setText(contentPre);
					chatEditText.setSelection(contentPre.length() - contentAfter.length());
				}
			}
		});
	}

	private void getfaceGridData(ArrayList<Map<String, Object>> data) {
		// Each entry's "face" value binds to facegrid_facepic. A grid position is used directly as
		// an index into chatFaceMapArray, so that array needs at least FACEIDS.length entries.
		for (int i = 0; i < GlobalData.FACEIDS.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("face", GlobalData.FACEIDS[i]);
			data.add(map);

		}
	}

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 0;
	private static final int CAMERA_WITH_DATA = 1;

	/**
	 * 选择相机
	 */
	protected void doTakePhoto() {
		try {
			// Launch camera to take photo
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full-size photo to temp.jpg under FILE_PATH, and
            // onActivityResult decodes it back from the same place.
            Uri imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH,"temp.jpg"));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 选择相册
	 */
	protected void doPickPhotoFromGallery() {
		try {
			// Launch picker to choose photo
			startActivityForResult(getPhotoPickIntent(), PHOTO_PICKED_WITH_DATA);
		} catch (ActivityNotFoundException e) {
		}
	}

	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_WITH_DATA) {
			if (resultCode == Activity.RESULT_OK) {

				BitmapFactory.Options options = new BitmapFactory.Options();

				// Decoding at 1/4 width and 1/4 height (1/16 of the pixels) keeps memory low,
				// since the photo's size is unknown before decoding.
				options.inSampleSize = 4;
				// 不知道图片大小，按照中等的缩放，
				Bitmap bitmap = BitmapFactory.decodeFile(GlobalData.FILE_PATH+ File.separator + "temp.jpg",
						options);

				// The width is scaled down to 480, and landscape shots are rotated to portrait.
				// For example, a 3264x2448 photo decodes to 816x612, scales by 480/816≈0.588 to
				// about 480x360, and rotates to 360x480.
				Matrix matrix = new Matrix();
				if (bitmap.getWidth() > 480) {
					float scale = (float) 480 / (float) bitmap.getWidth();
					matrix.postScale(scale, scale);
				}
				if (bitmap.getWidth() > bitmap.getHeight())
					matrix.postRotate(90);

				Bitmap uploadBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					Logcat.d("path", "path : " + GlobalData.FILE_PATH);
					// The processed image overwrites temp.jpg. addNewMessage gets null content
					// because the image travels as the file path, with contentType set to "image".
					Utils.savePicture(GlobalData.FILE_PATH, uploadBitmap, "temp.jpg");
					contentType = "image";
					addNewMessage(null);
				} else {
					chatToast.show(R.string.no_sdcard);
				}
				// The source bitmap is recycled once the scaled copy has been saved. uploadBitmap
				// is not recycled here.
				bitmap.recycle();

			}

		} else if (requestCode == PHOTO_PICKED_WITH_DATA) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				
				Uri uri = data.getData();
				if (uri != null) {
					Bitmap photo = Utils.getImage(getActivity(), uri);
					if (photo != null) {
						// Unlike the camera path, album images are only width-limited to 480 and
						// never rotated. They are saved to the same temp.jpg and sent the same
						// way.
						if (photo.getWidth() > 480) {
							Matrix matrix = new Matrix();
							float scale = (float) 480 / (float) photo.getWidth();
							matrix.postScale(scale, scale);

							photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
						}
						
						String status = Environment.getExternalStorageState();
						if (status.equals(Environment.MEDIA_MOUNTED)) {
							Logcat.d("path", "path : " + GlobalData.FILE_PATH);
							Utils.savePicture(GlobalData.FILE_PATH, photo, "temp.jpg");
							contentType = "image";
							addNewMessage(null);
						} else {
							chatToast.show(R.string.no_sdcard);
						}
					}
				}
			}

		}
	}
	
	/**
	 * Resolves a content Uri to a file path by reading the MediaStore DATA column of the first row
	 * of a managed query.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * 表情符号处理
	 * 
	 * @param content
	 */
	private String replaceFaceMap(String content) {
		// Every display code found is replaced by the code at the same index. String.replace
		// changes all occurrences, so a face used twice is converted twice.
		for (int i = 0; i < chatFaceMapArray.length; i++) {
			if (content.contains(chatFaceMapArray[i])) {
				Logcat.d(TAG, "replace : " + chatFaceMapArray[i]);
				content = content.replace(chatFaceMapArray[i], chatFaceIndexArray[i]);
			}
		}
		return content;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closes the face grid, opens the other user's profile with the current fragment as its
		// return target, hides the keyboard and records an analytics event.
		case R.id.im_operate:
			// 跳转到对方个人详细页面
			hiddenFaceLayout();
			StationMainActivity mainActivity = (StationMainActivity) getActivity();
			BaseFragment currentFragment = mainActivity.getCurrentFragment();
			((StationMainActivity) getActivity()).switchContent(currentFragment, new StationMyInfo(chatUserId, currentFragment));
			Utils.inputMethodToggle(getActivity(), chatEditText, false);

			// 统计
			UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.ClickUserAvatarImage);
			break;
		case R.id.btn_send:
			// isSending blocks repeat taps while a send is in flight. It is cleared for empty
			// input here, when the send result arrives in setAddNewChatInfo and when the send
			// fails in showAddMessageError.
			if (!isSending) {
				isSending = true;
				String content = chatEditText.getText().toString();
				if (content.length() > 0) {
					content = replaceFaceMap(content);
					contentType = "text";
					addNewMessage(content);
				} else {
					isSending = false;
					chatToast.show(R.string.input_content);
				}
			}
			break;
		case R.id.btn_add_face:
			// Opening the grid swaps the button background, hides the keyboard if the input had
			// focus, then shows the grid. Closing reverses this: the input is refocused with the
			// cursor at the end, the grid collapses and the keyboard comes back.
			if (clickFaceGridFlag == false) {
				clickFaceGridFlag = true;
				addfaceButton.setBackgroundResource(R.drawable.message_chat_input);

				if (chatEditText.isFocused())
					Utils.inputMethodToggle(getActivity(), chatEditText, false);

				showAddLayout();
			} else {
				clickFaceGridFlag = false;
				chatEditText.requestFocus();
				String text = chatEditText.getEditableText().toString();
				chatEditText.setSelection(text.length());
				addfaceButton.setBackgroundResource(R.drawable.message_chat_addface);
				hiddenFaceLayout();
				Utils.inputMethodToggle(getActivity(), chatEditText, true);
			}
			break;
		case R.id.edit_content:
			// isInputShow is reset so that the keyboard's next show event in
			// onKeyboardStateChanged scrolls the list to the bottom again.
			clickFaceGridFlag = false;
			isInputShow = false;
			addfaceButton.setBackgroundResource(R.drawable.message_chat_addface);
			hiddenFaceLayout();
			break;
		case R.id.btn_add_file:
			if (popupWindows != null && popupWindows.isShowing()) {
				hiddenPopupWindows();
			} else {
				initPopupWindows();
			}

			break;
		case R.id.ivCamera:
			// The camera option needs mounted external storage because the photo is written under
			// FILE_PATH. Otherwise the popup stays open and a toast explains why.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				doTakePhoto();
				hiddenPopupWindows();
			} else {
				chatToast.show(R.string.no_sdcard);
			}

			break;
		case R.id.ivAlbum:
			doPickPhotoFromGallery();
			hiddenPopupWindows();
			break;
		case R.id.ivMessageBack:

			// With the popup open, back closes the popup and grid and opens the menu. With the
			// keyboard shown, back only hides the keyboard. Otherwise back opens the menu.
			if (popupWindows != null && popupWindows.isShowing()) {
				hiddenPopupWindows();
				hiddenFaceLayout();
				StationMainActivity.sm.showMenu();
			} else if (isInputShow)
				Utils.inputMethodToggle(getActivity(), chatEditText, false);
			else
				StationMainActivity.sm.showMenu();
			break;
		default:
			break;
		}
	}

	void hiddenInputMethod() {
		Utils.inputMethodToggle(getActivity(), chatEditText, false);
	}

	/**
	 * Setting the height to 0 frees the grid's space in the layout; making it invisible alone
	 * would still reserve that space.
	 */
	public void hiddenFaceLayout() {
		hiddenPopupWindows();
		faceGrid.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams filelp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		filelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		faceGrid.setLayoutParams(filelp);
	}

	private void showAddLayout() {
		hiddenPopupWindows();
		faceGrid.setVisibility(View.VISIBLE);
		// FACE_LAYOUT_HEIGHT goes to LayoutParams, so it is in pixels, not dp.
		RelativeLayout.LayoutParams filelp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				FACE_LAYOUT_HEIGHT);
		filelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		faceGrid.setLayoutParams(filelp);
		new ScrollClass(true, -1).execute();
	}

	private void loadChatDetail(String firstShowChatId) {
		tempDetail = new ChatDetail();
		// firstShowChatId is the anchor for older messages, and null when none is given. The
		// result fills tempDetail and arrives as HTTP_CHAT_DETAIL_FLAG or HTTP_CHAT_DETAIL_ERROR.
		ChatHttpUtils.getChatDetailInfo(this, tempDetail, token, firstShowChatId, String.valueOf(chatUserId),
				CHAT_NUMBER);
	}

	private void addNewMessage(String content) {
		tempDetail = new ChatDetail();
		// The target is chatDetail itself, not tempDetail, and setAddNewChatInfo later reads its
		// status and error message. The temp.jpg path is passed for text sends as well.
		ChatHttpUtils.addNewChatMessage(this, chatDetail, token, String.valueOf(chatUserId), contentType, content,
				GlobalData.FILE_PATH + "temp.jpg", null, null);
	}

	private void showLoadMessageError() {
		// 加载信息失败时，显示的toast提示
		pullToRefreshView.onRefreshComplete();
		chatToast.show(R.string.message_loading_fail);
	}

	private void showAddMessageError() {
		// 发送信息失败时，显示的toast提示
		isSending = false;
		pullToRefreshView.onRefreshComplete();
		chatToast.show(R.string.message_send_fail);
	}

	/**
	 * After prepending, the selection becomes the number of rows added, so the message that was at
	 * the top stays near the top. For example, with 20 rows loaded and a 20-row page, the size
	 * becomes 40 and the list selects 20. An empty page only stops the refresh animation.
	 */
	private void setChatDetailValues() {
		// 刷新时，获得的新旧list总长度的大小
		int oldSize = chatDetail.id.size();
		pullToRefreshView.onRefreshComplete();
		if (tempDetail.id.size() > 0) {
			if (tempDetail != null)
				Utils.addChatDeatailAtHead(chatDetail, tempDetail);
			chatItemAdapter.notifyDataSetChanged();
			if (chatDetail.id.size() - oldSize >= 0)
				pullToRefreshView.setSelection(chatDetail.id.size() - oldSize);
			else
				pullToRefreshView.setSelection(pullToRefreshView.getBottom());
		}
	}

	private void setNewChatValues() {
		// Appends polled messages to the end and scrolls to the bottom. An empty poll changes
		// nothing.
		if (newDetail != null && newDetail.id.size() > 0) {
			Utils.addChatDeatailAtTail(chatDetail, newDetail);
			chatItemAdapter.notifyDataSetChanged();
			new ScrollClass(true, -1).execute();
		}
	}

	private void setAddNewChatInfo() {
		// The send lock is released first, whatever the outcome. Status 0 counts as success: the
		// list refreshes and scrolls, and only text sends clear the input. Otherwise any server
		// message is shown.
		isSending = false;
		if (chatDetail.getStatus() == 0) {
			chatItemAdapter.notifyDataSetChanged();
			new ScrollClass(true, -1).execute();
			if (contentType.equals("text")) {
				chatEditText.setText("");
				chatEditText.setHint(R.string.say_something);
			}
		} else if (chatDetail.getErrorMessage() != null && chatDetail.getErrorMessage().length() > 0)
			chatToast.showMsg(chatDetail.getErrorMessage());

	}

	/**
	 * The handler is static and holds only a weak reference, so queued replies do not keep the
	 * fragment alive.
	 */
	private static class ChatDetailHandler extends Handler {
		private WeakReference<ChatFragment> mFragment = null;

		public ChatDetailHandler(ChatFragment fragment) {
			mFragment = new WeakReference<ChatFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ChatFragment chatFragment = mFragment.get();
			chatFragment.hideRefreshingView();
			// hideRefreshingView runs for every message. The dispatch runs only until
			// onBackFragment marks the fragment destroyed, so late replies after leaving are
			// dropped.
			if (!chatFragment.isDestroy()) {

				switch (msg.what) {
				case HTTP_CHAT_DETAIL_FLAG:
					chatFragment.setChatDetailValues();
					break;
				case HTTP_CHAT_DETAIL_ERROR:
					chatFragment.showLoadMessageError();
					break;
				case HTTP_NEW_MESSAGE_FLAG:
					chatFragment.setNewChatValues();
					break;
				case HTTP_ADD_CHAT_FLAG:
					chatFragment.setAddNewChatInfo();
					break;
				case HTTP_ADD_CHAT_ERROR:
					chatFragment.showAddMessageError();
					break;
				}
			}
		}

	}

	/**
	 * Scheduled in onStart and stopped when onStop cancels the Timer.
	 */
	private class NewMessageCheckTask extends TimerTask {

		@Override
		public void run() {
			// Polls for messages newer than the last createTime. Until at least one message is
			// loaded, no request is made. The Timer thread only posts the check to the main
			// thread, where the lists change, and the check fills newDetail, not the tempDetail
			// of a history load.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (chatDetail.createTime.size() > 0) {
						newDetail = new ChatDetail();
						// The anchor is the newest loaded createTime, the last in the list, so
						// only later messages are requested.
						ChatHttpUtils.getNewMessage(ChatFragment.this, newDetail, token,
								chatDetail.createTime.get(chatDetail.createTime.size() - 1), String.valueOf(chatUserId),
								CHAT_NUMBER);
					}
				}
			});
		}

	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onBackFragment() {
		super.onBackFragment();
		// While the popup or face grid is open, back only closes them and the screen stays.
		if ((popupWindows != null && popupWindows.isShowing()) || faceGrid.getVisibility() == View.VISIBLE) {
			hiddenPopupWindows();
			hiddenFaceLayout();
		} else {
			if (fragment == null) {
				StationMainActivity.sm.showMenu();
			} else {
				// The fragment is marked destroyed before switching back, so replies still in
				// flight are ignored by ChatDetailHandler.
				setDestroy(true);
				((StationMainActivity) getActivity()).switchBackContent(ChatFragment.this, fragment);
			}
		}
	}

	// 异步加载滚动底部
	private class ScrollClass extends AsyncTask<Void, Void, Void> {
		/**
		 * With isScrollNoCheck true, the list scrolls to selection, or to the end when selection
		 * is negative. With it false, the list scrolls only while the keyboard is shown.
		 */
		private boolean isScrollNoCheck = false;
		private int selection;

		public ScrollClass(boolean isScrollNoCheck, int selection) {
			this.isScrollNoCheck = isScrollNoCheck;
			this.selection = selection;
		}

		/**
		 * The 50 ms sleep runs off the main thread, so the scroll in onPostExecute happens after
		 * the current layout pass. This gives new rows or a resized grid time to be applied.
		 */
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isScrollNoCheck) {
				if (selection >= 0)
					pullToRefreshView.setSelection(selection);
				else
					pullToRefreshView.setSelection(pullToRefreshView.getBottom());
			}else if(isInputShow){
				hiddenPopupWindows();
				pullToRefreshView.setSelection(pullToRefreshView.getBottom());
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public void onKeyboardStateChanged(int state) {
		switch (state) {

		case KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW:
			// Only the first show event after a hide triggers a scroll. Repeated show events are
			// ignored until KEYBOARD_STATE_HIDE resets the flag.
			if (!isInputShow) {
				isInputShow = true;
				new ScrollClass(false, -1).execute();
			}
			break;
		case KeyboardListenRelativeLayout.KEYBOARD_STATE_HIDE:
			isInputShow = false;
			hiddenPopupWindows();
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// The toast fires only when the length is exactly 140, so it appears once on reaching the
		// limit, not on every later edit.
		if (s.toString().length() == 140) {
			chatToast.show(R.string.message_word_limit);
		}
	}
}
