/*
 * Shows one DongTaiInfo entry with its comments and lets the user reply, send face attitudes,
 * insert face tokens, and block, report or delete, all through MyStationHttpUtils. onCreateView
 * reads the arguments and wires the views. loadBaseData starts the first fetch, and every request
 * reports back to DongTaiHandler, which calls the matching show or set method on this fragment. A
 * single dongTaiInfo object is handed to the requests and read afterwards for status, comments and
 * counts. Flags such as isDongTaiLoading, isSending and needLoadMore gate repeated requests, and
 * the header row is one of three layouts picked by getItemViewType that must exist before the
 * comment adapter.
 */
package com.miribex.station.views.mystation.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.base.http.mystation.MyStationHttpUtils;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.PhotoInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.message.KeyboardListenRelativeLayout;
import com.miribex.station.views.mystation.CommentAdapter;
import com.miribex.station.views.mystation.CommentPopVisitorAdapter;
import com.miribex.station.views.mystation.CommentVisitorAdapter;
import com.miribex.station.views.MyToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as click, touch, back-key and keyboard-state listener for its own views: onClick
 * dispatches on view id, onTouch closes the attitude pop-up, and onKeyDown and
 * onKeyboardStateChanged feed the back logic in onBackFragment.
 */
public class DongTaiDetailFragment extends BaseFragment implements View.OnClickListener,
		StationMainActivity.OnStationKeyListener, View.OnTouchListener,
		KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener {

	/**
	 * Handled by DongTaiHandler. It is sent with a delay after the "post deleted"
	 * toast.
	 */
	public static final int POST_DELETED = 15;

	/**
	 * Offset sent with each detail request, equal to the number of comments already held. Being
	 * static, one value is shared by every instance of this fragment; setDongTaiValues compares it
	 * with the size after the response to detect a page that added nothing.
	 */
	private static int DONGTAI_INDEX = 0;

	private MyToast dongTaiToast = null;

	/**
	 * Side length in pixels applied to the layout-one photo, taken from the "imageWidth" argument
	 * and 0 when absent.
	 */
	private int imageWidth;

	// 名片浏览人数
	private int visitorNum;

	private ImageView backImageView = null;

	private ImageView detailMoreImageView = null;

	private TextView titleTextView = null;

	private KeyboardListenRelativeLayout dongTaiDetailLayout = null;

	private ListView commentListView = null;

	/**
	 * Footer row of the comment list holding the load-more bar and text; setDongTaiValues hides it
	 * or switches its text once paging ends.
	 */
	private View commentFootView = null;

	private ProgressBar commentloadMoreBar = null;

	private TextView commentMoreTextView = null;

	private LayoutOneViewHolder layoutOneViewHolder = null;

	private LayoutTwoViewHolder layoutTwoViewHolder = null;

	private LayoutFourViewHolder layoutFourViewHolder = null;

	private RelativeLayout commentLayout = null;

	private LinearLayout commentPoplaLayout = null;

	private CommentPopVisitorAdapter commentPopVisitorAdapter = null;

	private GridView viewsGridView = null;

	private TextView commentNumTextView = null;

	private ImageView face1ImageView = null;

	private ImageView face2ImageView = null;

	private ImageView face3ImageView = null;

	private ImageView face4ImageView = null;

	private ImageView face5ImageView = null;

	private CommentAdapter commentAdapter = null;

	private CommentVisitorAdapter commentVisitorAdapter = null;

	/**
	 * Shared model, either passed in the arguments or created empty. It is handed to the
	 * MyStationHttpUtils requests together with handler and read by the handler cases afterwards
	 * for status, comments and counts.
	 */
	private DongTaiInfo dongTaiInfo = null;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Reused across steps: each header builder reassigns it before handing it to the visitor
	 * adapter, so its value at any moment depends on which branch ran last.
	 */
	protected DisplayImageOptions options = null;

	private ImageDialog imageDialog = null;

	private GridView faceGrid = null;

	private Button addfaceButton = null;

	private Button sendButton = null;

	private SimpleAdapter faceGridAdapter = null;

	private ArrayList<Map<String, Object>> faceGridData = null;

	private EditText chatEditText = null;

	/**
	 * Parallel to chatFaceMapArray: entry i of one pairs with entry i of the other in
	 * replaceFaceMap.
	 */
	private String[] chatFaceIndexArray = null;

	/**
	 * Text tokens inserted into the input by the face grid, indexed by grid position, so
	 * GlobalData.FACEIDS must list the faces in the same order as this array.
	 */
	private String[] chatFaceMapArray = null;

	/**
	 * True while the face grid is open in place of the keyboard; btn_add_face flips it, and a tap
	 * on the input or on a comment row clears it.
	 */
	private boolean clickFaceGridFlag = false;

	private boolean isSending = false;

	/**
	 * Id of the comment being replied to, sent as the parent with the next added comment and
	 * cleared by postAddComment; null means a top-level comment.
	 */
	private String parentId = null;

	/**
	 * Taken from the "post_id" argument, -1 when missing; used by the detail fetch and the
	 * deletion check.
	 */
	private int postId;

	private AccountPreference accountPreference = null;

	private DongTaiHandler handler = null;

	BaseFragment lastFragment = null;

	/**
	 * Set when the screen opens on a specific comment. While it is non-null, scrolling never loads
	 * more pages and the first response scrolls to that comment; sending a comment sets it back to
	 * null.
	 */
	private String commentId = null;

	/**
	 * When opening on a comment, makes loadBaseData prefill a reply hint built from the "name"
	 * argument.
	 */
	private boolean popupInput = false;

	// 是否需要显示软键盘
	private boolean isShowInputMethod = false;

	/**
	 * Guards loadDongTaiInfo so repeated scroll events cannot start a second fetch; cleared by
	 * checkDongTaiStatus and showDongTaiMessageError.
	 */
	private boolean isDongTaiLoading = false;

	/**
	 * Paging switch: set by initAdapter, cleared when a page returns no new comments or when a
	 * comment is sent.
	 */
	private boolean needLoadMore = false;

	/**
	 * When true, onBackFragment sends the "dongtai_refresh" broadcast; set after an added comment,
	 * an attitude result, a block result or a delete result.
	 */
	private boolean isNeedRefresh = false;

	/**
	 * Lets onResume ask whether the post was deleted; onBackFragment clears it and loadDongTaiInfo
	 * sets it again.
	 */
	private boolean isPostDeleteCheck = true;

	/**
	 * Tracks the soft keyboard through onKeyboardStateChanged; while true, the back action only
	 * hides the keyboard instead of leaving.
	 */
	private boolean isInputShow = false;

	// 点击两次后隐藏键盘
	private boolean isKeyboardHidden4DoubleClick = false;

	/**
	 * Routes results from MyStationHttpUtils by msg.what. It holds the fragment only through a
	 * WeakReference and drops messages once it is gone. The refreshing view is hidden for every
	 * other message, before the destroyed check.
	 * Cases guarded by checkDongTaiStatus run their success step only when the returned status is
	 * 0.
	 */
	private static class DongTaiHandler extends StationHandler {

		/**
		 * Weak, so a pending message, including the delayed POST_DELETED, does not keep the
		 * fragment alive after it leaves.
		 */
		private WeakReference<DongTaiDetailFragment> mFragment = null;

		public DongTaiHandler(DongTaiDetailFragment mFragment) {
			// getActivity() is passed to the base handler, so the fragment must already be
			// attached here; initValues creates this handler from onCreateView.
			super(mFragment.getActivity());
			this.mFragment = new WeakReference<DongTaiDetailFragment>(mFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DongTaiDetailFragment dongTaiDetailFragment = mFragment.get();
			if (dongTaiDetailFragment == null)
				return;
			dongTaiDetailFragment.hideRefreshingView();
			if (!dongTaiDetailFragment.isDestroy()) {
				switch (msg.what) {
				// Detail page arrived: apply comments and counts without setting the refresh flag
				// or scrolling to the top.
				case MyStationHttpUtils.HTTP_DONGTAI_FLAG:
					if (dongTaiDetailFragment.checkDongTaiStatus())
						dongTaiDetailFragment.setDongTaiValues(false, false);
					break;
				case MyStationHttpUtils.HTTP_DONGTAI_ERROR:
					dongTaiDetailFragment.showDongTaiMessageError();
					break;
				// Result of postComment, the attitude faces: refresh the viewer grids and the view
				// count.
				case MyStationHttpUtils.HTTP_COMMENT_FLAG:
					if (dongTaiDetailFragment.checkDongTaiStatus())
						dongTaiDetailFragment.notifyCommentChanged();
					break;
				case MyStationHttpUtils.HTTP_COMMENT_ERROR:
					dongTaiDetailFragment.showCommentError();
					break;
				case MyStationHttpUtils.HTTP_BLOCK_FLAG:
					dongTaiDetailFragment.showBlockTip(true);
					break;
				case MyStationHttpUtils.HTTP_BLOCK_ERROR:
					dongTaiDetailFragment.showBlockTip(false);
					break;
				case MyStationHttpUtils.HTTP_POST_DETELE_FLAG:
					dongTaiDetailFragment.showPostDeleteTip(true);
					break;
				case MyStationHttpUtils.HTTP_POST_DELETE_ERROR:
					dongTaiDetailFragment.showPostDeleteTip(false);
					break;
				case MyStationHttpUtils.HTTP_POST_REPORT_FLAG:
					dongTaiDetailFragment.showPostReportTip(true);
					break;
				case MyStationHttpUtils.HTTP_POST_REPORT_ERROR:
					dongTaiDetailFragment.showPostReportTip(false);
					break;
				// Comment added: mark the screen for the refresh broadcast and scroll the list to
				// position 0.
				case MyStationHttpUtils.HTTP_ADD_COMMENT_FLAG:
					if (dongTaiDetailFragment.checkDongTaiStatus())
						dongTaiDetailFragment.setDongTaiValues(true, true);
					break;
				case MyStationHttpUtils.HTTP_ADD_COMMENT_ERROR:
					dongTaiDetailFragment.showAddCommentFail();
					break;
				// Answer to the check started in onResume: show the tip, then leave after a delay
				// through POST_DELETED.
				case MyStationHttpUtils.HTTP_POST_DELETED_FLAG:
					dongTaiDetailFragment.showPostDeleteTip();
					break;
				// Sent to this handler 3000 ms after showPostDeleteTip(); the isDestroy check
				// above drops it if onBackFragment has already marked the fragment destroyed.
				case POST_DELETED:
					dongTaiDetailFragment.backBeforeContent();
					break;
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dongtai_detail, null);
		Bundle bundle = getArguments();
		if (bundle != null) {
			postId = bundle.getInt("post_id", -1);
			commentId = bundle.getString("comment_id");
			popupInput = bundle.getBoolean("popup_input");
			dongTaiInfo = (DongTaiInfo) bundle.getSerializable("dongtai");
			imageWidth = bundle.getInt("imageWidth", 0);
			visitorNum = bundle.getInt("visitorNum", 0);
			isShowInputMethod = bundle.getBoolean("isShowInputMethod");
		}
		findViews(view);
		initValues();
		setListeners();
		showRefreshingView();
		return view;
	}

	@Override
	public void loadBaseData() {
		super.loadBaseData();
		Bundle bundle = getArguments();
		if (dongTaiInfo != null && commentId == null) {
			// Clearing first makes loadDongTaiInfo send offset 0, so the first page does not
			// double up with the comments that were passed in.
			dongTaiInfo.getCommentInfos().clear();
			initHeaderView();
			initAdapter();
			loadDongTaiInfo(commentId);
		} else {
			dongTaiInfo = new DongTaiInfo();
			loadDongTaiInfo(commentId);
			parentId = commentId;
			// The hint becomes "回复" followed by the "name" argument and a colon, and the keyboard
			// opens on the input.
			if (popupInput)
				prepareReply("回复" + bundle.getString("name") + ":");
		}
		if (isShowInputMethod)
			Utils.inputMethodToggle(getActivity(), chatEditText, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isPostDeleteCheck)
			MyStationHttpUtils.isPostDeleted(getActivity(), handler, accountPreference.getToken(),
					String.valueOf(postId));
	}

	/**
	 * all controller				
	 * 
	 * @param view
	 */
	private void findViews(View view) {
		dongTaiToast = new MyToast(getActivity());
		backImageView = (ImageView) view.findViewById(R.id.im_back);
		detailMoreImageView = (ImageView) view.findViewById(R.id.im_detail_more);
		dongTaiDetailLayout = (KeyboardListenRelativeLayout) view.findViewById(R.id.lv_dongtai_detail);
		dongTaiDetailLayout.setOnKeyboardStateChangedListener(this);
		titleTextView = (TextView) view.findViewById(R.id.tv_title);
		commentListView = (ListView) view.findViewById(R.id.list_comment);
		commentFootView = LayoutInflater.from(getActivity()).inflate(R.layout.foot_view, null);
		// Gives the footer 95 px of bottom padding, in raw pixels rather than dip.
		commentFootView.setPadding(0, 0, 0, 95);
		commentLayout = (RelativeLayout) view.findViewById(R.id.lv_comment);
		commentPoplaLayout = (LinearLayout) view.findViewById(R.id.lv_comment_pop);
		viewsGridView = (GridView) view.findViewById(R.id.gview_visitors);
		commentNumTextView = (TextView) view.findViewById(R.id.tv_view_num);
		face1ImageView = (ImageView) view.findViewById(R.id.im_face1);
		face2ImageView = (ImageView) view.findViewById(R.id.im_face2);
		face3ImageView = (ImageView) view.findViewById(R.id.im_face3);
		face4ImageView = (ImageView) view.findViewById(R.id.im_face4);
		face5ImageView = (ImageView) view.findViewById(R.id.im_face5);
		commentloadMoreBar = (ProgressBar) commentFootView.findViewById(R.id.progress_load_more);
		commentMoreTextView = (TextView) commentFootView.findViewById(R.id.tv_load_more);
		// The footer is added here, before initAdapter calls setAdapter, which older Android
		// releases require.
		commentListView.addFooterView(commentFootView);
		// Both arrays are loaded before createFaceGridView, whose click handler indexes
		// chatFaceMapArray.
		chatFaceIndexArray = getResources().getStringArray(R.array.face_index_array);
		chatFaceMapArray = getResources().getStringArray(R.array.face_map_array);
		faceGrid = (GridView) view.findViewById(R.id.grid_face);
		createFaceGridView();
		addfaceButton = (Button) view.findViewById(R.id.btn_add_face);
		addfaceButton.setOnClickListener(this);
		sendButton = (Button) view.findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		chatEditText = (EditText) view.findViewById(R.id.edit_content);
		chatEditText.setOnClickListener(this);
	}

	private void initValues() {
		// Must run before any request, since every MyStationHttpUtils call receives this handler.
		handler = new DongTaiHandler(this);
		accountPreference = new AccountPreference(getActivity());
	}

	private void initAdapter() {
		// The adapter wraps the list inside dongTaiInfo directly, so changes that later fetches
		// make to that list appear after notifyDataSetChanged in setDongTaiValues.
		commentAdapter = new CommentAdapter(getActivity(), dongTaiInfo.getCommentInfos());
		commentListView.setAdapter(commentAdapter);
		// Paging only begins once an adapter exists.
		needLoadMore = true;
	}

	private void setListeners() {
		commentLayout.setOnTouchListener(this);
		face1ImageView.setOnClickListener(this);
		face2ImageView.setOnClickListener(this);
		face3ImageView.setOnClickListener(this);
		face4ImageView.setOnClickListener(this);
		face5ImageView.setOnClickListener(this);
		backImageView.setOnClickListener(this);
		detailMoreImageView.setOnClickListener(this);
		commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible. Example: first visible 10, 5 visible and 15
				// total gives 10 + 5 == 15, so the next page loads. Because onScroll repeats, the
				// isDongTaiLoading guard in loadDongTaiInfo stops duplicate requests. Screens
				// opened on a comment never page.
				if (visibleItemCount + firstVisibleItem == totalItemCount && needLoadMore && commentId == null) {
					commentFootView.setVisibility(View.VISIBLE);
					commentloadMoreBar.setVisibility(View.VISIBLE);
					loadDongTaiInfo(commentId);
				}
			}

		});

		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header and the last position is the footer, so only positions
				// 1 to size map to comments; for example, position 3 is comment index 2.
				if (position > 0 && position < dongTaiInfo.getCommentInfos().size() + 1) {
					String alreadyInputString = chatEditText.getText().toString();
					// 如果已经有输入 - 隐藏键盘
					if (!TextUtils.isEmpty(alreadyInputString) && !isKeyboardHidden4DoubleClick) {
						// With text already typed, the first tap only hides the keyboard and sets
						// the flag. A second tap then falls through to start a reply, and
						// prepareReply discards the typed text.
						Utils.inputMethodToggle(getActivity(), chatEditText, false);
						isKeyboardHidden4DoubleClick = true;
					} else {
						String content;
						// Tapping one's own comment starts a top-level comment instead of a reply
						// to oneself.
						if (accountPreference.getUserID() != dongTaiInfo.getCommentInfos().get(position - 1).getUserId()) {
							parentId = String.valueOf(dongTaiInfo.getCommentInfos().get(position - 1).getId());
							content = "回复" + dongTaiInfo.getCommentInfos().get(position - 1).getUserInfo().getScreen_name();
						} else {
							parentId = null;
							content = getString(R.string.say_something);
						}
						clickFaceGridFlag = false;
						chatEditText.requestFocus();
						faceIconToggle(true);
						prepareReply(content);
						// Scrolls so the tapped comment row sits at the top while the keyboard
						// opens.
						commentListView.setSelection(position);
						isKeyboardHidden4DoubleClick = false;
					}
				}
			}
		});
	}

	/**
	 * face icon toggle
	 * 
	 * @param isShowFace
	 *            {@link boolean}
	 */
	private void faceIconToggle(boolean isShowFace) {
		// With true, the button shows the face icon and the grid collapses. With false, the button
		// shows the keyboard icon, the keyboard is hidden if the input has focus, and the grid
		// opens in its place.
		if (isShowFace) {
			addfaceButton.setBackgroundResource(R.drawable.message_chat_addface);
			hiddenFaceLayout();
		} else {
			addfaceButton.setBackgroundResource(R.drawable.message_chat_input);
			if (chatEditText.isFocused())
				Utils.inputMethodToggle(getActivity(), chatEditText, false);
			showAddLayout();
		}
	}

	private void prepareReply(String content) {
		// Clears the existing text, so starting a reply discards any draft; the hint names the
		// reply target.
		chatEditText.setText("");
		chatEditText.requestFocus();
		chatEditText.setHint(content);
		Utils.inputMethodToggle(getActivity(), chatEditText, true);
	}

	private void createFaceGridView() {
		faceGridData = new ArrayList<Map<String, Object>>();
		getfaceGridData(faceGridData);
		faceGridAdapter = new SimpleAdapter(getActivity(), faceGridData, R.layout.chat_facegrid,
				new String[] { "face" }, new int[] { R.id.facegrid_facepic });
		faceGrid.setAdapter(faceGridAdapter);
		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Inserts the chosen face token at the cursor. Example: text "ab", cursor 1 and
				// token T give "aTb", with the cursor right after T at the new length minus 1.
				String content = chatEditText.getText().toString();
				int cursorPosition = chatEditText.getSelectionStart();
				String contentPre = content.substring(0, cursorPosition);
				String contentAfter = content.substring(cursorPosition, content.length());
				contentPre += chatFaceMapArray[position];
				contentPre += contentAfter;
				// Above 140 characters the text is cut to its first 139 and the cursor moves to
				// the end; at exactly 140 it is kept whole.
				if (contentPre.length() > 140) {
					String truncatedContent = contentPre.subSequence(0, 139).toString();
					chatEditText.setText(truncatedContent);
					chatEditText.setSelection(truncatedContent.length());
				} else {
					chatEditText.setText(contentPre);
					chatEditText.setSelection(contentPre.length() - contentAfter.length());
				}
			}
		});
	}

	/**
	 * Adds one map per entry of GlobalData.FACEIDS under the key "face", which SimpleAdapter binds
	 * to facegrid_facepic.
	 */
	private void getfaceGridData(ArrayList<Map<String, Object>> faceGridData) {

		for (int i = 0; i < GlobalData.FACEIDS.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("face", GlobalData.FACEIDS[i]);
			faceGridData.add(map);
		}
	}

	/**
	 * 获取itemView类型
	 * 
	 * @return {@link int}
	 */
	private int getItemViewType() {
		// Types below 2 share layout 0, and other types pass through. Example: 1 gives 0, 4 gives
		// 4 and 8 gives 8. Types with no matching case, such as 3, get no header in initHeaderView
		// and no count update in setDongTaiValues.
		return dongTaiInfo.getType() < 2 ? 0 : dongTaiInfo.getType();
	}

	private void initHeaderView() {
		// Exactly one holder is created, matching the type; code that reads holders later switches
		// on the same type, so it only touches that holder.
		int type = getItemViewType();
		View view = null;
		switch (type) {
		case 0:
			// 常见类型动态行
			layoutOneViewHolder = new LayoutOneViewHolder();
			view = LayoutInflater.from(getActivity()).inflate(R.layout.dongtai_detail_layout_one, null);
			initLayoutOneView(view, layoutOneViewHolder);
			initLayoutOne(view, layoutOneViewHolder);
			break;
		case 8:
			layoutTwoViewHolder = new LayoutTwoViewHolder();
			view = LayoutInflater.from(getActivity()).inflate(R.layout.dongtai_detail_layout_two, null);
			initLayoutTwoView(view, layoutTwoViewHolder);
			initLayoutTwo(view, layoutTwoViewHolder);
			break;
		case 4:
			layoutFourViewHolder = new LayoutFourViewHolder();
			view = LayoutInflater.from(getActivity()).inflate(R.layout.dongtai_detail_layout_four, null);
			initLayoutFourView(view, layoutFourViewHolder);
			initLayoutFour(view, layoutFourViewHolder);
			break;
		}
		// Added before initAdapter sets the adapter, as with the footer; this also shifts comment
		// positions by one.
		if (view != null)
			commentListView.addHeaderView(view);

	}

	private void initLayoutOneView(View convertView, LayoutOneViewHolder layoutOneViewHolder) {
		layoutOneViewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.im_avatar);
		layoutOneViewHolder.starImageView = (ImageView) convertView.findViewById(R.id.im_star);
		layoutOneViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_dongtai_time);
		layoutOneViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
		layoutOneViewHolder.genderImageView = (ImageView) convertView.findViewById(R.id.im_gender);
		layoutOneViewHolder.ageTextView = (TextView) convertView.findViewById(R.id.tv_age);
		layoutOneViewHolder.groupNameTextView = (TextView) convertView.findViewById(R.id.tv_group_name);
		layoutOneViewHolder.photoImageView = (ImageView) convertView.findViewById(R.id.im_photo);
		layoutOneViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
		layoutOneViewHolder.numTextView = (TextView) convertView.findViewById(R.id.tv_view_num);
		layoutOneViewHolder.commentTextView = (TextView) convertView.findViewById(R.id.tv_commemt_num);
		layoutOneViewHolder.viewsGridView = (GridView) convertView.findViewById(R.id.gview_views);
		layoutOneViewHolder.topDiviberTextView = (TextView) convertView.findViewById(R.id.tv_top_divider);
		layoutOneViewHolder.bottomDiviberTextView = (TextView) convertView.findViewById(R.id.tv_bottom_divider);
	}

	/**
	 * Fills the header only when the id is positive, so a blank DongTaiInfo leaves the inflated
	 * layout empty. Counts over 99 show "99+": 150 shows "99+" and 99 shows "99". The star and
	 * gender icons treat any sex other than "male", including null, as female.
	 */
	private void initLayoutOne(View convertView, LayoutOneViewHolder layoutOneViewHolder) {
		if (dongTaiInfo.getId() > 0) {
			options = Utils.setCircleStyle(true, R.drawable.dongtai_default_avatar);
			imageLoader.displayImage(dongTaiInfo.getUserAvatar(), layoutOneViewHolder.avatarImageView, options);
			if (dongTaiInfo.isStar()) {
				layoutOneViewHolder.starImageView.setVisibility(View.VISIBLE);
				if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male"))
					layoutOneViewHolder.starImageView.setBackgroundResource(R.drawable.station_male_star);
				else
					layoutOneViewHolder.starImageView.setBackgroundResource(R.drawable.station_female_star);
			} else
				layoutOneViewHolder.starImageView.setVisibility(View.GONE);
			// Every space becomes a line break, so "a b c" shows on three lines.
			layoutOneViewHolder.timeTextView.setText(dongTaiInfo.getCreateTimeStr().replace(" ", "\n"));
			layoutOneViewHolder.nameTextView.setText(dongTaiInfo.getUserName());
			if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male"))
				layoutOneViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_male_icon);
			else
				layoutOneViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_female_icon);
			layoutOneViewHolder.ageTextView.setText(String.valueOf(dongTaiInfo.getUserAge()));
			if (!TextUtils.isEmpty(dongTaiInfo.getGroupName())) {
				layoutOneViewHolder.groupNameTextView.setVisibility(View.VISIBLE);
				layoutOneViewHolder.groupNameTextView.setText(dongTaiInfo.getGroupName());
			}
			// The photo is sized to imageWidth on both sides and shows only the first photo's
			// thumbnail; a tap opens that first photo.
			if (dongTaiInfo.getPhotoInfos().size() > 0) {
				// With a photo, options switches to the plain stub style here; without one, the
				// visitor adapter receives the circular avatar style set above.
				options = Utils.setCircleStyle(false, R.drawable.ic_stub);
				layoutOneViewHolder.photoImageView.getLayoutParams().height = imageWidth;
				layoutOneViewHolder.photoImageView.getLayoutParams().width = imageWidth;
				imageLoader.displayImage(dongTaiInfo.getPhotoInfos().get(0).getThumbUrl(),
						layoutOneViewHolder.photoImageView);
			} else
				layoutOneViewHolder.photoImageView.setVisibility(View.GONE);
			layoutOneViewHolder.contentTextView.setText(dongTaiInfo.getContent());
			if (dongTaiInfo.getViewsCount() > 99)
				layoutOneViewHolder.numTextView.setText("99+");
			else
				layoutOneViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
			if (dongTaiInfo.getCommentsCount() > 99)
				layoutOneViewHolder.commentTextView.setText("99+");
			else
				layoutOneViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
			// init card info holder view
			commentVisitorAdapter = new CommentVisitorAdapter(getActivity(), dongTaiInfo.getViewInfos(), imageLoader,
					options, visitorNum, CommentVisitorAdapter.TYPE_DONGTAI_DETAIL);
			layoutOneViewHolder.viewsGridView.setAdapter(commentVisitorAdapter);
			// Uses one grid column per visitorNum. With visitorNum 5 and 7 view infos, 7 > 5, so
			// the grid height is fixed at 60 dip.
			layoutOneViewHolder.viewsGridView.setNumColumns(visitorNum);
			if (dongTaiInfo.getViewsCount() > 0) {
				layoutOneViewHolder.viewsGridView.setVisibility(View.VISIBLE);
				layoutOneViewHolder.topDiviberTextView.setVisibility(View.VISIBLE);
				layoutOneViewHolder.bottomDiviberTextView.setVisibility(View.VISIBLE);
				// 超过一行的情况下,重设高度
				if (dongTaiInfo.getViewInfos().size() > visitorNum)
					layoutOneViewHolder.viewsGridView.getLayoutParams().height = Utils.dip2px(getActivity(), 60);
			}
			setAvatarCommentListener(layoutOneViewHolder.avatarImageView, layoutOneViewHolder.numTextView,
					layoutOneViewHolder.commentTextView, layoutOneViewHolder.viewsGridView);
			// open the photo on click
			layoutOneViewHolder.photoImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openImageShow(dongTaiInfo.getPhotoInfos(), 0);
				}

			});
		}
	}

	private void initLayoutTwoView(View convertView, LayoutTwoViewHolder layoutTwoViewHolder) {
		layoutTwoViewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.im_avatar);
		layoutTwoViewHolder.ownAvatarImageView = (ImageView) convertView.findViewById(R.id.im_own_avatar);
		layoutTwoViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_dongtai_time);
		layoutTwoViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
		layoutTwoViewHolder.genderImageView = (ImageView) convertView.findViewById(R.id.im_gender);
		layoutTwoViewHolder.ageTextView = (TextView) convertView.findViewById(R.id.tv_age);
		layoutTwoViewHolder.groupNameTextView = (TextView) convertView.findViewById(R.id.tv_group_name);
		layoutTwoViewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
		layoutTwoViewHolder.numTextView = (TextView) convertView.findViewById(R.id.tv_view_num);
		layoutTwoViewHolder.commentTextView = (TextView) convertView.findViewById(R.id.tv_commemt_num);
		layoutTwoViewHolder.startNameTextView = (TextView) convertView.findViewById(R.id.tv_start_name);
		layoutTwoViewHolder.endNameTextView = (TextView) convertView.findViewById(R.id.tv_end_name);
		layoutTwoViewHolder.viewsGridView = (GridView) convertView.findViewById(R.id.gview_views);
		layoutTwoViewHolder.topDiviberTextView = (TextView) convertView.findViewById(R.id.tv_top_divider);
		layoutTwoViewHolder.bottomDiviberTextView = (TextView) convertView.findViewById(R.id.tv_bottom_divider);
	}

	private void initLayoutTwo(View convertView, LayoutTwoViewHolder layoutTwoViewHolder) {
		// Sets the same fields as layout one, with these differences. The user's avatar goes in
		// ownAvatarImageView, avatarImageView gets the fixed icon_hi, and the body is the fixed
		// sign_tip string. The start and end labels come from the home and work group names when
		// those are non-null. Here options is always reset to the stub style before the visitor
		// adapter is built.
		if (dongTaiInfo.getId() > 0) {
			options = Utils.setCircleStyle(true, R.drawable.dongtai_default_avatar);
			imageLoader.displayImage(dongTaiInfo.getUserAvatar(), layoutTwoViewHolder.ownAvatarImageView, options);
			layoutTwoViewHolder.avatarImageView.setImageResource(R.drawable.icon_hi);
			layoutTwoViewHolder.timeTextView.setText(dongTaiInfo.getCreateTimeStr().replace(" ", "\n"));
			layoutTwoViewHolder.nameTextView.setText(dongTaiInfo.getUserName());
			if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male"))
				layoutTwoViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_male_icon);
			else
				layoutTwoViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_female_icon);
			layoutTwoViewHolder.ageTextView.setText(String.valueOf(dongTaiInfo.getUserAge()));
			if (!TextUtils.isEmpty(dongTaiInfo.getGroupName())) {
				layoutTwoViewHolder.groupNameTextView.setVisibility(View.VISIBLE);
				layoutTwoViewHolder.groupNameTextView.setText(dongTaiInfo.getGroupName());
			}
			layoutTwoViewHolder.contentTextView.setText(R.string.sign_tip);
			if (dongTaiInfo.getViewsCount() > 99)
				layoutTwoViewHolder.numTextView.setText("99+");
			else
				layoutTwoViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
			if (dongTaiInfo.getCommentsCount() > 99)
				layoutTwoViewHolder.commentTextView.setText("99+");
			else
				layoutTwoViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
			options = Utils.setCircleStyle(false, R.drawable.ic_stub);
			commentVisitorAdapter = new CommentVisitorAdapter(getActivity(), dongTaiInfo.getViewInfos(), imageLoader,
					options, visitorNum, CommentVisitorAdapter.TYPE_DONGTAI_DETAIL);
			layoutTwoViewHolder.viewsGridView.setAdapter(commentVisitorAdapter);
			layoutTwoViewHolder.viewsGridView.setNumColumns(visitorNum);
			if (dongTaiInfo.getViewsCount() > 0) {
				layoutTwoViewHolder.viewsGridView.setVisibility(View.VISIBLE);
				layoutTwoViewHolder.topDiviberTextView.setVisibility(View.VISIBLE);
				layoutTwoViewHolder.bottomDiviberTextView.setVisibility(View.VISIBLE);
				// 超过一行的情况下,重设高度
				if (dongTaiInfo.getViewInfos().size() > visitorNum)
					layoutTwoViewHolder.viewsGridView.getLayoutParams().height = Utils.dip2px(getActivity(), 60);
			}
			if (dongTaiInfo.getHomeGroupName() != null)
				layoutTwoViewHolder.startNameTextView.setText(dongTaiInfo.getHomeGroupName());
			if (dongTaiInfo.getWorkGroupName() != null)
				layoutTwoViewHolder.endNameTextView.setText(dongTaiInfo.getWorkGroupName());
			// Listeners go on ownAvatarImageView, so tapping the fixed icon opens nothing.
			setAvatarCommentListener(layoutTwoViewHolder.ownAvatarImageView, layoutTwoViewHolder.numTextView,
					layoutTwoViewHolder.commentTextView, layoutTwoViewHolder.viewsGridView);
		}
	}

	private void initLayoutFourView(View convertView, LayoutFourViewHolder layoutFourViewHolder) {
		layoutFourViewHolder.avatarImageView = (ImageView) convertView.findViewById(R.id.im_avatar);
		layoutFourViewHolder.starImageView = (ImageView) convertView.findViewById(R.id.im_star);
		layoutFourViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_dongtai_time);
		layoutFourViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.tv_user_name);
		layoutFourViewHolder.genderImageView = (ImageView) convertView.findViewById(R.id.im_gender);
		layoutFourViewHolder.ageTextView = (TextView) convertView.findViewById(R.id.tv_age);
		layoutFourViewHolder.groupNameTextView = (TextView) convertView.findViewById(R.id.tv_group_name);
		layoutFourViewHolder.numTextView = (TextView) convertView.findViewById(R.id.tv_view_num);
		layoutFourViewHolder.commentTextView = (TextView) convertView.findViewById(R.id.tv_commemt_num);
		layoutFourViewHolder.questionTextView = (TextView) convertView.findViewById(R.id.tv_question);
		layoutFourViewHolder.answerImageView = (ImageView) convertView.findViewById(R.id.im_answer);
		layoutFourViewHolder.answerTextView = (TextView) convertView.findViewById(R.id.tv_answer);
		layoutFourViewHolder.viewsGridView = (GridView) convertView.findViewById(R.id.gview_views);
		layoutFourViewHolder.topDiviberTextView = (TextView) convertView.findViewById(R.id.tv_top_divider);
		layoutFourViewHolder.bottomDiviberTextView = (TextView) convertView.findViewById(R.id.tv_bottom_divider);
	}

	/**
	 * Builds a question-and-answer header, which shows the question and answer only when the extra
	 * map holds both "question" and "type". "type" must hold an Integer for the cast. Type 3 shows
	 * the first photo as the answer, which needs at least one photo; any other type shows the
	 * content as text.
	 */
	private void initLayoutFour(View convertView, LayoutFourViewHolder layoutFourViewHolder) {
		if (dongTaiInfo.getId() > 0) {
			options = Utils.setCircleStyle(true, R.drawable.dongtai_default_avatar);
			imageLoader.displayImage(dongTaiInfo.getUserAvatar(), layoutFourViewHolder.avatarImageView, options);
			if (dongTaiInfo.isStar()) {
				layoutFourViewHolder.starImageView.setVisibility(View.VISIBLE);
				if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male"))
					layoutFourViewHolder.starImageView.setBackgroundResource(R.drawable.station_male_star);
				else
					layoutFourViewHolder.starImageView.setBackgroundResource(R.drawable.station_female_star);
			} else
				layoutFourViewHolder.starImageView.setVisibility(View.GONE);
			layoutFourViewHolder.timeTextView.setText(dongTaiInfo.getCreateTimeStr().replace(" ", "\n"));
			layoutFourViewHolder.nameTextView.setText(dongTaiInfo.getUserName());
			if (dongTaiInfo.getUserSex() != null && dongTaiInfo.getUserSex().equals("male"))
				layoutFourViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_male_icon);
			else
				layoutFourViewHolder.genderImageView.setBackgroundResource(R.drawable.mystation_female_icon);
			layoutFourViewHolder.ageTextView.setText(String.valueOf(dongTaiInfo.getUserAge()));
			if (!TextUtils.isEmpty(dongTaiInfo.getGroupName())) {
				layoutFourViewHolder.groupNameTextView.setVisibility(View.VISIBLE);
				layoutFourViewHolder.groupNameTextView.setText(dongTaiInfo.getGroupName());
			}
			if (dongTaiInfo.getViewsCount() > 99)
				layoutFourViewHolder.numTextView.setText("99+");
			else
				layoutFourViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
			if (dongTaiInfo.getCommentsCount() > 99)
				layoutFourViewHolder.commentTextView.setText("99+");
			else
				layoutFourViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
			options = Utils.setCircleStyle(false, R.drawable.ic_stub);
			commentVisitorAdapter = new CommentVisitorAdapter(getActivity(), dongTaiInfo.getViewInfos(), imageLoader,
					options, visitorNum, CommentVisitorAdapter.TYPE_DONGTAI_DETAIL);
			layoutFourViewHolder.viewsGridView.setAdapter(commentVisitorAdapter);
			layoutFourViewHolder.viewsGridView.setNumColumns(visitorNum);
			if (dongTaiInfo.getViewsCount() > 0) {
				layoutFourViewHolder.viewsGridView.setVisibility(View.VISIBLE);
				layoutFourViewHolder.topDiviberTextView.setVisibility(View.VISIBLE);
				layoutFourViewHolder.bottomDiviberTextView.setVisibility(View.VISIBLE);
				if (dongTaiInfo.getViewInfos().size() > visitorNum)
					layoutFourViewHolder.viewsGridView.getLayoutParams().height = Utils.dip2px(getActivity(), 60);
			}
			// 判断类型
			if (dongTaiInfo.getExtraMap().containsKey("question") && dongTaiInfo.getExtraMap().containsKey("type")) {
				String question = (String) dongTaiInfo.getExtraMap().get("question");
				int type = (Integer) dongTaiInfo.getExtraMap().get("type");
				layoutFourViewHolder.questionTextView.setText(question);
				if (type == 3) {
					layoutFourViewHolder.answerImageView.setVisibility(View.VISIBLE);
					layoutFourViewHolder.answerTextView.setVisibility(View.GONE);
					imageLoader.displayImage(dongTaiInfo.getPhotoInfos().get(0).getThumbUrl(),
							layoutFourViewHolder.answerImageView, options);
					layoutFourViewHolder.answerImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openImageShow(dongTaiInfo.getPhotoInfos(), 0);
						}
					});
				} else {
					layoutFourViewHolder.answerImageView.setVisibility(View.GONE);
					layoutFourViewHolder.answerTextView.setVisibility(View.VISIBLE);
					layoutFourViewHolder.answerTextView.setText(dongTaiInfo.getContent());
				}
			}
			setAvatarCommentListener(layoutFourViewHolder.avatarImageView, layoutFourViewHolder.numTextView,
					layoutFourViewHolder.commentTextView, layoutFourViewHolder.viewsGridView);
		}
	}

	/**
	 * Shared by all three headers. The avatar opens the author's profile, the view count opens the
	 * pop-up beside itself, the comment count starts a top-level comment, and the visitor grid
	 * opens a viewer's profile.
	 */
	private void setAvatarCommentListener(ImageView avatarImageView, TextView numTextView, TextView commentTextView,
			GridView viewsGridView) {
		// set listener
		avatarImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenPopLayout();
				Utils.inputMethodToggle(getActivity(), chatEditText, false);
				// enter personal information
				enterPersonalInfo(dongTaiInfo.getUserId());
			}
		});
		numTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] location = { -1, -1 };
				// Only the Y coordinate is used, as the top offset for the pop-up.
				v.getLocationOnScreen(location);
				showPopLayout(location[1]);
				UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickFaceButton);
			}
		});
		commentTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parentId = null;
				prepareReply(getString(R.string.say_something));
				UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickCommentButton);
			}
		});
		viewsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hiddenPopLayout();
				// Only positions below visitorNum * 2 - 1 open a profile: with visitorNum 5 that
				// is 0 to 8, and position 9 or later does nothing.
				Utils.inputMethodToggle(getActivity(), chatEditText, false);
				// enter user board
				if (position < visitorNum * 2 - 1)
					enterPersonalInfo(dongTaiInfo.getViewInfos().get(position).getId());
			}
		});
	}

	/**
	 * Does nothing unless hosted by StationMainActivity; the current fragment is handed to
	 * StationMyInfo and to switchContent as the screen to return to.
	 */
	private void enterPersonalInfo(int userId) {
		if (getActivity() instanceof StationMainActivity) {
			StationMainActivity mainActivity = (StationMainActivity) getActivity();
			BaseFragment fragment = mainActivity.getCurrentFragment();
			StationMyInfo stationMyInfo = new StationMyInfo(userId, fragment);
			mainActivity.switchContent(fragment, stationMyInfo);
			UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
		}
	}

	/**
	 * All six views share one Animation instance, so they animate together.
	 */
	private void startCommentItemAnim() {
		Animation commentAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_item_anim);
		face1ImageView.startAnimation(commentAnimation);
		face2ImageView.startAnimation(commentAnimation);
		face3ImageView.startAnimation(commentAnimation);
		face4ImageView.startAnimation(commentAnimation);
		face5ImageView.startAnimation(commentAnimation);
		viewsGridView.startAnimation(commentAnimation);
	}

	public void hiddenPopLayout() {
		if (commentLayout.getVisibility() == View.VISIBLE) {
			commentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Acts as a toggle: a call while the pop-up is visible hides it. Sizes are 185 by 143 dip,
	 * with a left margin of 118 dip and a top margin of marginTop minus 35 dip; at density 2 and
	 * marginTop 600 px the top margin is 530 px. A fresh CommentPopVisitorAdapter is made on each
	 * opening, and notifyCommentChanged later relies on it.
	 */
	public void showPopLayout(int marginTop) {
		if (commentLayout.getVisibility() != View.VISIBLE) {
			// pop layout set margin
			RelativeLayout.LayoutParams commentLayoutParams = new RelativeLayout.LayoutParams(
					Utils.dip2px(getActivity(), 185), Utils.dip2px(getActivity(), 143));
			commentLayoutParams.setMargins(Utils.dip2px(getActivity(), 118), marginTop
					- Utils.dip2px(getActivity(), 35), 0, 0);
			commentPoplaLayout.setLayoutParams(commentLayoutParams);
			commentLayout.setVisibility(View.VISIBLE);
			Animation commentAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_anim);
			commentPoplaLayout.startAnimation(commentAnimation);
			startCommentItemAnim();
			int viewCount = dongTaiInfo.getViewsCount();
			commentPopVisitorAdapter = new CommentPopVisitorAdapter(getActivity(), dongTaiInfo.getViewInfos());
			viewsGridView.setAdapter(commentPopVisitorAdapter);
			if (viewCount > 0) {
				viewsGridView.setVisibility(View.VISIBLE);
				String commentNumRes = getResources().getString(R.string.comment_num);
				commentNumTextView.setText(String.format(commentNumRes, viewCount));
				// Set only when there are views; a tap opens the tapped viewer's profile and
				// closes the pop-up.
				viewsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Utils.inputMethodToggle(getActivity(), chatEditText, false);
						// open the visitor's personal info
						StationMainActivity mainActivity = (StationMainActivity) getActivity();
						BaseFragment fragment = mainActivity.getCurrentFragment();
						StationMyInfo stationMyInfo = new StationMyInfo(dongTaiInfo.getViewInfos().get(position).getId(),
								fragment);
						mainActivity.switchContent(fragment, stationMyInfo);
						hiddenPopLayout();
						UmengUtils.onEvent(getActivity(), UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
					}
				});
			} else {
				commentNumTextView.setText(R.string.no_comment);
			}
		} else {
			hiddenPopLayout();
		}
	}

	/**
	 * Closes any open dialog first so at most one image dialog is showing; position must be a
	 * valid index into photoInfoList.
	 */
	private void openImageShow(ArrayList<PhotoInfo> photoInfoList, int position) {
		if (imageDialog != null) {
			imageDialog.cancel();
			imageDialog = null;
		}
		imageDialog = new ImageDialog(getActivity(), photoInfoList.get(position).getImageUrl());
		imageDialog.show();
	}

	/**
	 * For the user's own entry, shows a confirmation whose positive button deletes it. For anyone
	 * else's, shows a list from detail_ta_option where item 0 blocks the author and any other item
	 * reports the entry. Both dialogs get a cancel button that only dismisses.
	 */
	private void showOptionDialog() {
		// 是否是当前用户的动态
		boolean isMine = accountPreference.getUserID() == dongTaiInfo.getUserId() ? true : false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (isMine) {
			String message = getResources().getString(R.string.is_dongtai_delete);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.quding, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					postDelete();
				}
			});
		} else {
			String title = getResources().getString(R.string.choose_option);
			String[] optionsStrings = getResources().getStringArray(R.array.detail_ta_option);
			builder.setTitle(title);
			builder.setItems(optionsStrings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						addUserBlock();
					} else {
						postReport();
					}
				}
			});
		}
		builder.setNegativeButton(R.string.cancle, null);
		builder.show();
	}

	/**
	 * 隐藏表情选择布局
	 * 
	 */
	private void hiddenFaceLayout() {
		// Collapses the grid to zero height while keeping it bottom-aligned, so the input bar
		// returns to the bottom.
		faceGrid.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams faceGridLayoutParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0);
		faceGridLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);// 一定要添加这句，不然没在底部
		faceGrid.setLayoutParams(faceGridLayoutParams);
	}

	/**
	 * 添加底部布局
	 * 
	 */
	private void showAddLayout() {
		// Opens the grid at 380 raw pixels tall, not converted from dip like the pop-up sizes.
		faceGrid.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams faceGridLayoutParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 380);
		faceGridLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);// 一定要添加这句，不然没在底部
		faceGrid.setLayoutParams(faceGridLayoutParams);
	}

	/**
	 * 换掉表情
	 * 
	 * @param content
	 *            {@link String}
	 * @return {@link String}
	 */
	private String replaceFaceMap(String content) {
		// Swaps each map token for its index token before sending. Entries are applied in array
		// order, so if one token contains another, the earlier entry decides the result.
		for (int i = 0; i < chatFaceMapArray.length; i++)
			if (content.contains(chatFaceMapArray[i]))
				content = content.replace(chatFaceMapArray[i], chatFaceIndexArray[i]);
		return content;
	}

	@Override
	public void onClick(View v) {
		hiddenPopLayout();
		switch (v.getId()) {
		case R.id.im_face1:
			postComment("1");
			break;
		case R.id.im_face2:
			postComment("2");
			break;
		case R.id.im_face3:
			postComment("3");
			break;
		case R.id.im_face4:
			postComment("4");
			break;
		case R.id.im_face5:
			postComment("5");
			break;
		case R.id.im_back:
			onBackFragment();
			break;
		case R.id.im_detail_more:
			showOptionDialog();
			break;
		case R.id.btn_send:
			// isSending blocks double sends until a result arrives. It is reset in
			// setDongTaiValues, showDongTaiMessageError, showAddCommentFail and on a non-zero
			// status in checkDongTaiStatus. It is also reset right away when the input is empty.
			if (!isSending) {
				isSending = true;
				String content = chatEditText.getText().toString();
				// Empty input sends nothing; the cleanup below runs only when the input still has
				// focus.
				if (content.length() > 0) {
					// Paging stays off after a send until initAdapter runs again, and the target
					// comment is dropped.
					needLoadMore = false;
					commentId = null;
					content = replaceFaceMap(content);
					postAddComment(content);
					if (chatEditText.isFocused()) {
						chatEditText.setText("");
						chatEditText.setHint(R.string.say_something);
						Utils.inputMethodToggle(getActivity(), chatEditText, false);
						hiddenFaceLayout();
					}
				} else {
					isSending = false;
					dongTaiToast.show(R.string.input_content);
				}
			}
			break;
		case R.id.btn_add_face:
			// The first tap opens the grid in place of the keyboard; the next closes it, moves the
			// cursor to the end and reopens the keyboard.
			if (!clickFaceGridFlag) {
				clickFaceGridFlag = true;
				faceIconToggle(false);
			} else {
				clickFaceGridFlag = false;
				chatEditText.requestFocus();
				String currentText = chatEditText.getEditableText().toString();
				chatEditText.setSelection(currentText.length());
				faceIconToggle(true);
				Utils.inputMethodToggle(getActivity(), chatEditText, true);
			}
			break;
		case R.id.edit_content:
			clickFaceGridFlag = false;
			faceIconToggle(true);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hiddenPopLayout();
		return false;
	}

	/**
	 * With this left null, leaving opens the side menu instead of returning to a previous screen.
	 */
	public void setLastFragment(BaseFragment fragment) {
		lastFragment = fragment;
	}

	public BaseFragment getLastFragment() {
		return lastFragment;
	}

	@Override
	public boolean onKeyDown() {
		if (faceGrid.getVisibility() == View.VISIBLE)
			hiddenFaceLayout();
		else
			onBackFragment();
		return false;
	}

	@Override
	public void onBackFragment() {
		super.onBackFragment();
		// Stops the deletion check on later resumes; loadDongTaiInfo turns it back on.
		isPostDeleteCheck = false;
		if (lastFragment == null)
			StationMainActivity.sm.showMenu();
		else if (isInputShow)
			Utils.inputMethodToggle(getActivity(), chatEditText, false);
		else if (getActivity() instanceof StationMainActivity) {
			setDestroy(true);
			((StationMainActivity) getActivity()).switchBackContent(this, lastFragment);
		}
		if (isNeedRefresh) {
			getActivity().sendBroadcast(new Intent("dongtai_refresh"));
		}
	}

	/**
	 * Used after the deleted-post tip; unlike onBackFragment it ignores the keyboard state and the
	 * refresh flag.
	 */
	private void backBeforeContent() {
		if (getActivity() instanceof StationMainActivity)
			((StationMainActivity) getActivity()).switchBackContent(this, lastFragment);
		Utils.inputMethodToggle(getActivity(), chatEditText, false);
	}

	/**
	 * The offset is the count of comments already held: with 20 loaded, the request asks from 20,
	 * limited to DONGTAI_COMMENTLIMIT. isDongTaiLoading stays set until a result reaches
	 * checkDongTaiStatus or showDongTaiMessageError.
	 */
	private void loadDongTaiInfo(String commentId) {
		// Any fetch re-enables the deletion check in onResume.
		isPostDeleteCheck = true;
		if (!isDongTaiLoading) {
			isDongTaiLoading = true;
			if (dongTaiInfo != null)
				DONGTAI_INDEX = dongTaiInfo.getCommentInfos().size();
			else {
				dongTaiInfo = new DongTaiInfo();
				DONGTAI_INDEX = 0;
			}
			MyStationHttpUtils.getDongTaiDetail(getActivity(), handler, dongTaiInfo, accountPreference.getToken(),
					String.valueOf(postId), commentId, String.valueOf(DONGTAI_INDEX), String.valueOf(MyStationHttpUtils.DONGTAI_COMMENTLIMIT));
		}
	}

	/**
	 * Sends an attitude value; the reply comes back as HTTP_COMMENT_FLAG or HTTP_COMMENT_ERROR.
	 */
	private void postComment(String attitude) {
		MyStationHttpUtils.postComment(handler, dongTaiInfo, accountPreference.getToken(),
				String.valueOf(dongTaiInfo.getId()), attitude);
	}

	private void addUserBlock() {
		// The handler hides this refreshing view when any message arrives, so block, delete and
		// report all end it the same way.
		showRefreshingView();
		MyStationHttpUtils.addUserBlock(handler, accountPreference.getToken(), String.valueOf(dongTaiInfo.getUserId()));
	}

	private void postDelete() {
		showRefreshingView();
		MyStationHttpUtils.postDelete(handler, accountPreference.getToken(), String.valueOf(dongTaiInfo.getId()));
	}

	private void postReport() {
		showRefreshingView();
		MyStationHttpUtils.postReport(handler, accountPreference.getToken(), String.valueOf(dongTaiInfo.getId()));
	}

	private void postAddComment(String content) {
		showRefreshingView();
		MyStationHttpUtils.postAddComment(handler, dongTaiInfo, accountPreference.getToken(),
				String.valueOf(dongTaiInfo.getId()), content, parentId);
		// Clearing after the call makes the next comment top-level unless a reply target is chosen
		// again.
		parentId = null;
	}

	/**
	 * Every result that goes through here also clears isDongTaiLoading, so paging can resume. A
	 * non-zero status clears isSending and shows the server's error message instead of applying
	 * the result.
	 */
	private boolean checkDongTaiStatus() {
		boolean result = false;
		isDongTaiLoading = false;
		if (dongTaiInfo.getStatus() == 0)
			result = true;
		else {
			isSending = false;
			dongTaiToast.showMsg(dongTaiInfo.getErrorMessage());
		}
		return result;
	}

	/**
	 * Clears both guards so scrolling and sending can be retried, and hides the load-more bar.
	 */
	private void showDongTaiMessageError() {
		isDongTaiLoading = false;
		isSending = false;
		commentloadMoreBar.setVisibility(View.GONE);
		dongTaiToast.show(R.string.message_loading_fail);
	}

	/**
	 * isNeedRefresh marks changes that should trigger the broadcast on leaving, and isReply
	 * scrolls to position 0; both page loads and added comments come through here.
	 */
	private void setDongTaiValues(boolean isNeedRefresh, boolean isReply) {
		this.isNeedRefresh = isNeedRefresh;
		isSending = false;
		commentloadMoreBar.setVisibility(View.GONE);
		if (accountPreference.getUserID() == dongTaiInfo.getUserId())
			titleTextView.setText(R.string.my_dynamic);
		// Detects that no new comments came back: for example, 12 held before the request and 12
		// after, so paging ends. With more than 5 comments the footer reads no_more_info; with 5
		// or fewer it is hidden.
		if (DONGTAI_INDEX == dongTaiInfo.getCommentInfos().size()) {
			if (dongTaiInfo.getCommentInfos().size() > 5)
				commentMoreTextView.setText(R.string.no_more_info);
			else
				commentFootView.setVisibility(View.GONE);
			needLoadMore = false;
		}
		// The first response when the screen was opened on a specific comment or without the
		// post's data. In those paths loadBaseData did not build the header or adapter, so they
		// are built here. They must be built before notifyDataSetChanged is used.
		if (commentAdapter == null) {
			initHeaderView();
			initAdapter();
			// 跳转到指定的评论
			int position = commentId == null ? -1 : dongTaiInfo.getPositionById(Integer.parseInt(commentId));
			if (position != -1)
				commentListView.setSelection(position + 1);
		} else
			commentAdapter.notifyDataSetChanged();
		// reply
		if (isReply)
			commentListView.setSelection(0);
		// Updates the count on whichever holder the type created; types without a case are
		// skipped, matching initHeaderView.
		int type = getItemViewType();
		switch (type) {
		case 0:
			if (dongTaiInfo.getCommentsCount() > 99)
				layoutOneViewHolder.commentTextView.setText("99+");
			else
				layoutOneViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
			break;
		case 4:
			if (dongTaiInfo.getCommentsCount() > 99)
				layoutFourViewHolder.commentTextView.setText("99+");
			else
				layoutFourViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
			break;
		case 8:
			if (dongTaiInfo.getCommentsCount() > 99)
				layoutTwoViewHolder.commentTextView.setText("99+");
			else
				layoutTwoViewHolder.commentTextView.setText(String.valueOf(dongTaiInfo.getCommentsCount()));
			break;
		}

	}

	/**
	 * Needs commentPopVisitorAdapter from showPopLayout and commentVisitorAdapter from the header
	 * builders. Shows the viewer grid and dividers and writes the raw view count, without the 99+
	 * cap used when the header was built.
	 */
	private void notifyCommentChanged() {
		isNeedRefresh = true;
		int type = getItemViewType();
		commentPopVisitorAdapter.notifyDataSetChanged();
		commentVisitorAdapter.notifyDataSetChanged();
		switch (type) {
		case 0:
			layoutOneViewHolder.viewsGridView.setVisibility(View.VISIBLE);
			layoutOneViewHolder.topDiviberTextView.setVisibility(View.VISIBLE);
			layoutOneViewHolder.bottomDiviberTextView.setVisibility(View.VISIBLE);
			layoutOneViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
			break;
		case 4:
			layoutFourViewHolder.viewsGridView.setVisibility(View.VISIBLE);
			layoutFourViewHolder.topDiviberTextView.setVisibility(View.VISIBLE);
			layoutFourViewHolder.bottomDiviberTextView.setVisibility(View.VISIBLE);
			layoutFourViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
			break;
		case 8:
			layoutTwoViewHolder.viewsGridView.setVisibility(View.VISIBLE);
			layoutTwoViewHolder.topDiviberTextView.setVisibility(View.VISIBLE);
			layoutTwoViewHolder.bottomDiviberTextView.setVisibility(View.VISIBLE);
			layoutTwoViewHolder.numTextView.setText(String.valueOf(dongTaiInfo.getViewsCount()));
			break;
		}
	}

	private void showCommentError() {
		dongTaiToast.show(R.string.comment_fail);
	}

	/**
	 * Both outcomes set isNeedRefresh.
	 */
	private void showBlockTip(boolean isSuccess) {
		isNeedRefresh = true;
		if (isSuccess)
			dongTaiToast.show(R.string.block_success);
		else
			dongTaiToast.show(R.string.block_fail);
	}

	/**
	 * isNeedRefresh is set before onBackFragment, so the broadcast goes out. On success the screen
	 * leaves first, then asks a StationMyInfo behind it to reload its photos; on failure only a
	 * toast shows.
	 */
	private void showPostDeleteTip(boolean isSuccess) {
		isNeedRefresh = true;
		if (isSuccess) {
			dongTaiToast.show(R.string.post_delete_success);
			onBackFragment();
			if (lastFragment instanceof StationMyInfo)
				((StationMyInfo) lastFragment).updatePhotos(true);
		} else
			dongTaiToast.show(R.string.post_delete_fail);
	}

	private void showPostReportTip(boolean isSuccess) {
		if (isSuccess)
			dongTaiToast.show(R.string.post_report_success);
		else
			dongTaiToast.show(R.string.post_report_fail);
	}

	private void showAddCommentFail() {
		isSending = false;
		dongTaiToast.show(R.string.add_comment_fail);
	}

	/**
	 * POST_DELETED arrives 3000 ms later, so the toast shows before the screen goes back.
	 */
	private void showPostDeleteTip() {
		dongTaiToast.show(R.string.post_deleted);
		Message message = new Message();
		message.what = POST_DELETED;
		handler.sendMessageDelayed(message, 3000);
	}

	@Override
	public void onKeyboardStateChanged(int state) {
		switch (state) {
		case -3:
			isInputShow = true;
			break;
		case -2:
			isInputShow = false;
			break;
		}
	}

	/**
	 * Holds the views of the question-and-answer header used for type 4; only one holder kind is
	 * created per screen.
	 */
	private final class LayoutFourViewHolder {
		ImageView avatarImageView, starImageView, genderImageView, answerImageView;
		TextView topDiviberTextView, bottomDiviberTextView, timeTextView, nameTextView, ageTextView, groupNameTextView, questionTextView,
				answerTextView, numTextView, commentTextView;
		GridView viewsGridView;
	}

	/**
	 * Holds the views of the type 8 header, which has two avatars and start and end labels.
	 */
	private final class LayoutTwoViewHolder {
		ImageView avatarImageView, ownAvatarImageView, genderImageView;
		TextView topDiviberTextView, bottomDiviberTextView, timeTextView, nameTextView, ageTextView, groupNameTextView, contentTextView,
				numTextView, commentTextView, startNameTextView, endNameTextView;
		GridView viewsGridView;
	}

	/**
	 * Holds the views of the header used for types below 2, which shows a single photo.
	 */
	private final class LayoutOneViewHolder {
		ImageView avatarImageView, starImageView, genderImageView, photoImageView;
		TextView topDiviberTextView, bottomDiviberTextView, timeTextView, nameTextView, ageTextView, groupNameTextView, contentTextView,
				numTextView, commentTextView;
		GridView viewsGridView;
	}
}
