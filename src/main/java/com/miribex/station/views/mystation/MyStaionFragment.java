/*
 * Runs one screen that shows the activity feed ("dongtai") and people list ("renhai") for either
 * the home station (start) or the work station (end), so there are four pull-to-refresh lists.
 * isStartStation and isDongtaiChoice pick which one list is visible. Each list is first filled
 * from JSON cached in MyStationPreference, then loaded page by page through MyStationHttpUtils,
 * which is given the shared handler. MyStationHandler turns the HTTP_* message codes back into UI
 * updates: it clears the loading flags, ends the refresh animation and updates footers and
 * adapters. A dongtai item can open a comment popup listing its visitors, and five face icons in
 * that popup post an attitude for the selected item.
 */
package com.miribex.station.views.mystation;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miribex.station.R;
import com.miribex.station.activity.InterlocutionActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.mystation.MyStationHttpUtils;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.RenhaiInfoList;
import com.miribex.station.bean.message.DongTaiInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.StationMenuFragment;
import com.miribex.station.views.account.StationMyInfo;

import java.lang.ref.WeakReference;

/**
 * The fragment is itself the click, refresh, last-item and touch listener, so one instance handles
 * every button, list and the comment overlay that setListeners registers.
 */
@SuppressLint("ValidFragment")
public class MyStaionFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener,
		PullToRefreshBase.OnLastItemVisibleListener, View.OnTouchListener {

	/**
	 * These are message "what" codes dispatched by MyStationHandler, one success/error pair per
	 * request kind. They are public, so anything holding getHandler() can post them.
	 */
	public static final int	HTTP_START_RENHAI_FLAG 	= 4;
	public static final int	HTTP_START_RENHAI_ERROR	= 5;

	public static final int	HTTP_END_RENHAI_FLAG 	= 6;
	public static final int	HTTP_END_RENHAI_ERROR	= 7;

	public static final int	HTTP_START_DONGTAI_FLAG 	= 8;
	public static final int	HTTP_START_DONGTAI_ERROR	= 9;

	public static final int	HTTP_END_DONGTAI_FLAG 	= 10;
	public static final int	HTTP_END_DONGTAI_ERROR	= 11;

	/**
	 * Comment post result codes: the success code refreshes the visitor grid and the current
	 * dongtai list, and the error code shows a toast.
	 */
	public static final int	HTTP_COMMENT_FLAG 		= 12;
	public static final int	HTTP_COMMENT_ERROR		= 13;

	private MyToast				myStationToast  			= null;
	private View				contentView					= null;

	private Button				homeButton					= null;
	/**
	 * This field is static and public, and initView reassigns it on every view creation, so it
	 * always refers to the badge of the most recently inflated layout.
	 */
	public static TextView				news_badge				= null;
	private Button				dongtaiSwitchButton			= null;
	private RelativeLayout		myStationTitleLayout		= null;

	private TextView			stationCNTitleTextView		= null;
	private TextView			stationENTitleTextView		= null;

	private LinearLayout		startLayout					= null;
	private LinearLayout		endLayout					= null;

	private ImageView			startImageView				= null;
	private ImageView			endImageView				= null;

	/**
	 * Each of the four lists has its own group of fields: list view, adapter, backing data list,
	 * footer view, load-more spinner and footer text. All four footers inflate the same foot_view
	 * layout.
	 */
	private PullToRefreshListView startDongTaiListView		= null;
	private DongTaiAdapter		dongtaiStartAdapter			= null;
	private DongTaiInfoList		dongtaiStartInfoList		= null;
	private View				dongTaiStartFootView		= null;
	private ProgressBar			startDongTailoadMoreBar		= null;
	private TextView			startDongTaiMoreTextView	= null;

	private PullToRefreshListView startRenHaiListView		= null;
	private RenHaiAdapter		renhaiStartAdapter			= null;
	private RenhaiInfoList		renhaiStartInfoList			= null;
	private View				renhaiStartFootView			= null;
	private ProgressBar			startRenhailoadMoreBar		= null;
	private TextView			startRenHaiMoreTextView		= null;

	private PullToRefreshListView endDongTaiListView		= null;
	private DongTaiAdapter		dongtaiEndAdapter			= null;
	private DongTaiInfoList		dongtaiEndInfoList			= null;
	private View				dongTaiEndFootView			= null;
	private ProgressBar			endDongTailoadMoreBar		= null;
	private TextView			endDongTaiMoreTextView		= null;

	private PullToRefreshListView endRenHaiListView			= null;
	private RenHaiAdapter		renhaiEndAdapter			= null;
	private RenhaiInfoList		renhaiEndInfoList			= null;
	private View				renhaiEndFootView			= null;
	private ProgressBar			endRenhailoadMoreBar		= null;
	private TextView			endRenHaiMoreTextView		= null;

	private RelativeLayout		commentLayout				= null;
	private LinearLayout		commentPoplaLayout			= null;

	private GridView 			viewsGridView				= null;
	private CommentPopVisitorAdapter commentVisitorAdapter  = null;
	private TextView			commentNumTextView			= null;

	private	ImageView			face1ImageView				= null;
	private	ImageView			face2ImageView				= null;
	private	ImageView			face3ImageView				= null;
	private	ImageView			face4ImageView				= null;
	private	ImageView			face5ImageView				= null;

	private TextView			emptyTipTextView			= null;

	private AccountPreference	accountPreference			= null;
	/**
	 * This flag is true when onResume found that the stored home station index differs from the
	 * snapshot. switchViewShow then forces a refresh when the user later switches to a start list.
	 * It stays true until the next onResume recomputes it.
	 */
	private boolean 			isHomeStationChanged		= false;
	private boolean 			isWorkStationChanged		= false;

	private MyStationPreference	myStationPreference			= null;
	/**
	 * These are snapshots of the station indices, taken in init and updated in onResume, used to
	 * detect that the user picked a different station while away.
	 */
	private int					oldHomeStationIndex;
	private int					oldWorkStationIndex;

	private MyStationHandler 	handler 					= null;

	/**
	 * These flags select one of the four lists for switchViewShow. They are separate from the
	 * HTTP_* message codes.
	 */
	private static final int	START_DONGTAI_FLAG 			= 0;
	private static final int	START_RENHAI_FLAG 			= 1;

	private static final int	END_DONGTAI_FLAG 			= 2;
	private static final int	END_RENHAI_FLAG 			= 3;

	/**
	 * Page sizes sent as the limit parameter: 20 feed items or 24 people per request.
	 */
	private static final int	START_DONGTAI_LIMIT 		= 20;
	private static final int	START_RENHAI_LIMIT 			= 24;

	private static final int	END_DONGTAI_LIMIT 			= 20;
	private static final int	END_RENHAI_LIMIT 			= 24;

	/**
	 * Offset of the page last requested for each list. The fields are static, so every instance
	 * shares them. A refresh sets 0 and a load-more sets the current list size. After the result
	 * arrives, set*Values compares the offset with the new size: a load-more from 20 items that
	 * leaves the list at 20 gives 20 == 20, so the footer shows "no more".
	 */
	private static int 			START_DONGTAI_INDEX			= 0;
	private static int 			START_RENHAI_INDEX			= 0;

	private static int 			END_DONGTAI_INDEX			= 0;
	private static int 			END_RENHAI_INDEX			= 0;


	/**
	 * Index, in the current side's dongtai list, of the item whose comment popup was last opened.
	 * postComment and the visitor click handler read it.
	 */
	private int					selectPosition;

	/**
	 * Together these choose the visible list: start+dongtai, start+renhai, end+dongtai or
	 * end+renhai. The fragment opens on start+dongtai.
	 */
	private boolean				isStartStation				= true;
	private boolean				isDongtaiChoice				= true;

	/**
	 * These flags record whether a list was shown and refreshed at least once. The first
	 * switchViewShow to that list forces a refresh even when cached data filled it. Start dongtai
	 * has no such flag, because onCreateView already loads it.
	 */
	private boolean				isEndDongTaiLoaded			= false;

	private boolean				isStartRenHaiLoaded			= false;
	private boolean				isEndRenHaiLoaded			= false;

	/**
	 * These are in-flight guards: load* does nothing while its flag is set. They are cleared only
	 * by the handler paths (check*Status and show*MessageError), so a request that never reports
	 * back keeps its list from loading again.
	 */
	private boolean				isStartDongTaiLoading		= false;
	private boolean				isEndtDongTaiLoading		= false;

	private boolean				isStartRenHaiLoading		= false;
	private boolean				isEndRenHaiLoading			= false;
	
	/**
	 * Static one-shot flag: when set, onResume clears it and skips the station-change and
	 * answered-question refresh checks for that resume only.
	 */
	public static boolean		isBack		= false;
	
	private StationMyInfo	stationMyInfo		= null;
	
	/**
	 * The order matters. init creates the data lists and handler that initView's adapters wrap.
	 * initStoreListView needs those adapters to exist. If the cache left start dongtai empty, it
	 * is loaded directly; otherwise setRefreshing shows the header and, through the library's
	 * refresh listener, reaches onRefresh and reloads it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView	= inflater.inflate(R.layout.mystation, null);
		init();
		initView();
		setListeners();
		initStoreListView();

		if (dongtaiStartInfoList.getDongTaiInfos().size() == 0) {
			loadDongTaiInfo(true);
		} else {
			startDongTaiListView.setRefreshing();
		}

		return contentView;
	}

	/**
	 * Resets the view-choice flags, creates fresh empty data lists and the handler, and snapshots
	 * both station indices for onResume's change check.
	 */
	private void init() {
		isStartStation			= true;
		isDongtaiChoice			= true;
		isEndDongTaiLoaded		= false;
		isStartRenHaiLoaded		= false;
		accountPreference 		= new AccountPreference(getActivity());
		myStationPreference 	= new MyStationPreference(getActivity());
		dongtaiStartInfoList 	= new DongTaiInfoList();
		dongtaiEndInfoList 		= new DongTaiInfoList();
		renhaiStartInfoList 	= new RenhaiInfoList();
		renhaiEndInfoList 		= new RenhaiInfoList();
		handler					= new MyStationHandler(this);
		oldHomeStationIndex		= accountPreference.getHomeStationIndex();
		oldWorkStationIndex		= accountPreference.getWorkStationIndex();
	}

	/**
	 * Updates the news badge from StationMenuFragment.NEWSCOUNT, hiding it at 0 or below. The
	 * title follows isStartStation, since the four branches reduce to
	 * setStationName(isStartStation). Then it refreshes lists whose station changed, unless isBack
	 * skips that.
	 */
	@Override
	public void onResume() {
		if(StationMenuFragment.NEWSCOUNT > 0) {
			news_badge.setText(StationMenuFragment.NEWSCOUNT + "");
			news_badge.setVisibility(View.VISIBLE);
		} else {
			news_badge.setVisibility(View.GONE);
		}
		if (isStartStation && isDongtaiChoice) {
			setStationName(true);
		}

		if (isStartStation && !isDongtaiChoice) {
			setStationName(true);
		}

		if (!isStartStation && isDongtaiChoice) {
			setStationName(false);
		}

		if (!isStartStation && !isDongtaiChoice) {
			setStationName(false);
		}
		
		if (isBack) {
			isBack = false;
		} else {
			// When the question-answered flag is set, only the start dongtai list is refreshed,
			// whichever list is currently visible.
			if (InterlocutionActivity.ISQUESTIONANSWERED) {
				startDongTaiListView.setRefreshing();
			}
	
	
			// The home station changed. Only a start list that is currently visible refreshes now;
			// if an end list is showing, isHomeStationChanged makes switchViewShow refresh the
			// start list when the user switches back.
			if (oldHomeStationIndex != accountPreference.getHomeStationIndex()) {
				isHomeStationChanged = true;
				if (isStartStation && isDongtaiChoice) {
					startDongTaiListView.setRefreshing();
				}
				if (isStartStation && !isDongtaiChoice) {
					startRenHaiListView.setRefreshing();
				}
				// Moving the snapshot forward makes one change trigger this once. The next resume
				// with the same index clears isHomeStationChanged.
				oldHomeStationIndex	= accountPreference.getHomeStationIndex();
			} else {
				isHomeStationChanged = false;
			}
	
			// This mirrors the home-station check for the work station and the two end lists.
			if (oldWorkStationIndex != accountPreference.getWorkStationIndex()) {
				isWorkStationChanged = true;
				if (!isStartStation && isDongtaiChoice) {
					endDongTaiListView.setRefreshing();
				}
				if (!isStartStation && !isDongtaiChoice) {
					endRenHaiListView.setRefreshing();
				}
				oldWorkStationIndex	= accountPreference.getWorkStationIndex();
			} else {
				isWorkStationChanged = false;
			}
		}
		

		super.onResume();
	}

	/**
	 * Finds every view and wires each list to its own adapter and footer. Only start dongtai is
	 * initially VISIBLE; the other three are INVISIBLE until switchViewShow sets them GONE or
	 * VISIBLE. The dongtai adapters get the whole DongTaiInfoList plus this fragment, while the
	 * renhai adapters get only the inner list from getRenhaiInfos().
	 */
	private void initView() {
		myStationToast  			= new MyToast(getActivity());

		homeButton					= (Button) contentView.findViewById(R.id.btn_to_home);
		news_badge					= (TextView) contentView.findViewById(R.id.news_badge);
		dongtaiSwitchButton			= (Button) contentView.findViewById(R.id.btn_dongtai_switch);
		myStationTitleLayout		= (RelativeLayout) contentView.findViewById(R.id.lv_mystation_title);

		stationCNTitleTextView		= (TextView) contentView.findViewById(R.id.tv_my_station_cn);
		stationENTitleTextView		= (TextView) contentView.findViewById(R.id.tv_my_station_en);

		// This call must come after the title views are found and after init has created
		// accountPreference.
		setStationName(true);

		startLayout					= (LinearLayout) contentView.findViewById(R.id.lv_start);
		endLayout					= (LinearLayout) contentView.findViewById(R.id.lv_end);

		startImageView				= (ImageView) contentView.findViewById(R.id.im_start);
		endImageView				= (ImageView) contentView.findViewById(R.id.im_end);


		startDongTaiListView		= (PullToRefreshListView) contentView.findViewById(R.id.list_start_dongtai);
		dongTaiStartFootView		= LayoutInflater.from(getActivity()).inflate(R.layout.foot_view, null);
		startDongTailoadMoreBar		= (ProgressBar) dongTaiStartFootView.findViewById(R.id.progress_load_more);
		startDongTaiMoreTextView	= (TextView) dongTaiStartFootView.findViewById(R.id.tv_load_more);
		dongtaiStartAdapter 		= new DongTaiAdapter(this, dongtaiStartInfoList);
		startDongTaiListView.setAdapter(dongtaiStartAdapter);
		startDongTaiListView.addFootView(dongTaiStartFootView);
		startDongTaiListView.setVisibility(View.VISIBLE);

		startRenHaiListView			= (PullToRefreshListView) contentView.findViewById(R.id.list_start_renhai);
		renhaiStartFootView			= LayoutInflater.from(getActivity()).inflate(R.layout.foot_view, null);
		startRenhailoadMoreBar		= (ProgressBar) renhaiStartFootView.findViewById(R.id.progress_load_more);
		startRenHaiMoreTextView		= (TextView) renhaiStartFootView.findViewById(R.id.tv_load_more);
		renhaiStartAdapter 			= new RenHaiAdapter(getActivity(), renhaiStartInfoList.getRenhaiInfos());
		startRenHaiListView.setAdapter(renhaiStartAdapter);
		startRenHaiListView.addFootView(renhaiStartFootView);
		startRenHaiListView.setVisibility(View.INVISIBLE);


		endDongTaiListView			= (PullToRefreshListView) contentView.findViewById(R.id.list_end_dongtai);
		dongTaiEndFootView			= LayoutInflater.from(getActivity()).inflate(R.layout.foot_view, null);
		endDongTailoadMoreBar		= (ProgressBar) dongTaiEndFootView.findViewById(R.id.progress_load_more);
		endDongTaiMoreTextView		= (TextView) dongTaiEndFootView.findViewById(R.id.tv_load_more);
		dongtaiEndAdapter 			= new DongTaiAdapter(this, dongtaiEndInfoList);
		endDongTaiListView.setAdapter(dongtaiEndAdapter);
		endDongTaiListView.addFootView(dongTaiEndFootView);
		endDongTaiListView.setVisibility(View.INVISIBLE);

		endRenHaiListView			= (PullToRefreshListView) contentView.findViewById(R.id.list_end_renhai);
		renhaiEndFootView			= LayoutInflater.from(getActivity()).inflate(R.layout.foot_view, null);
		endRenhailoadMoreBar		= (ProgressBar) renhaiEndFootView.findViewById(R.id.progress_load_more);
		endRenHaiMoreTextView		= (TextView) renhaiEndFootView.findViewById(R.id.tv_load_more);
		renhaiEndAdapter 			= new RenHaiAdapter(getActivity(), renhaiEndInfoList.getRenhaiInfos());
		endRenHaiListView.setAdapter(renhaiEndAdapter);
		endRenHaiListView.addFootView(renhaiEndFootView);
		endRenHaiListView.setVisibility(View.INVISIBLE);

		commentLayout		= (RelativeLayout) contentView.findViewById(R.id.lv_comment);
		commentPoplaLayout	= (LinearLayout) contentView.findViewById(R.id.lv_comment_pop);
		viewsGridView 		= (GridView) contentView.findViewById(R.id.gview_visitors);

		commentNumTextView		= (TextView) contentView.findViewById(R.id.tv_view_num);
		
		face1ImageView			= (ImageView) contentView.findViewById(R.id.im_face1);
		face2ImageView			= (ImageView) contentView.findViewById(R.id.im_face2);
		face3ImageView			= (ImageView) contentView.findViewById(R.id.im_face3);
		face4ImageView			= (ImageView) contentView.findViewById(R.id.im_face4);
		face5ImageView			= (ImageView) contentView.findViewById(R.id.im_face5);

		emptyTipTextView		= (TextView) contentView.findViewById(R.id.tv_empty_tip);
	}

	/**
	 * The four list views share this fragment as refresh and last-item listener. onRefresh tells
	 * them apart by view id, and onLastItemVisible by which one is visible.
	 */
	private void setListeners() {
		homeButton.setOnClickListener(this);
		dongtaiSwitchButton.setOnClickListener(this);
		startLayout.setOnClickListener(this);
		endLayout.setOnClickListener(this);

		startDongTaiListView.setOnRefreshListener(this);
		startDongTaiListView.setOnLastItemVisibleListener(this);

		endDongTaiListView.setOnRefreshListener(this);
		endDongTaiListView.setOnLastItemVisibleListener(this);

		startRenHaiListView.setOnRefreshListener(this);
		startRenHaiListView.setOnLastItemVisibleListener(this);

		endRenHaiListView.setOnRefreshListener(this);
		endRenHaiListView.setOnLastItemVisibleListener(this);

		face1ImageView.setOnClickListener(this);
		face2ImageView.setOnClickListener(this);
		face3ImageView.setOnClickListener(this);
		face4ImageView.setOnClickListener(this);
		face5ImageView.setOnClickListener(this);

		// Any touch on the comment overlay closes the popup; see onTouch.
		commentLayout.setOnTouchListener(this);
	}

	/**
	 * Shows the list selected by type and sets the other three GONE, then decides whether the
	 * shown list needs a refresh. For example, the first switch to end dongtai finds
	 * isEndDongTaiLoaded false, so it sets the flag and refreshes. Later switches refresh only if
	 * the list is empty or the work station changed.
	 */
	private void switchViewShow(int type) {
		// The empty tip is cleared on every switch; setRenHaiValues shows it again when a renhai
		// result comes back empty.
		emptyTipTextView.setVisibility(View.GONE);

		if (type == START_DONGTAI_FLAG) {
			startDongTaiListView.setVisibility(View.VISIBLE);
			setStationName(true);

			// Start dongtai has no loaded flag, so it refreshes here only when empty or when the
			// home station changed.
			if (dongtaiStartInfoList.getDongTaiInfos().size() == 0 || isHomeStationChanged) {
				startDongTaiListView.setRefreshing();
			}
		} else {
			startDongTaiListView.setVisibility(View.GONE);
		}

		if (type == END_DONGTAI_FLAG) {
			setStationName(false);
			endDongTaiListView.setVisibility(View.VISIBLE);
			if (dongtaiEndInfoList.getDongTaiInfos().size() == 0 ||
					!isEndDongTaiLoaded || isWorkStationChanged) {
				isEndDongTaiLoaded	= true;
				endDongTaiListView.setRefreshing();
			}
		} else {
			endDongTaiListView.setVisibility(View.GONE);
		}

		if (type == START_RENHAI_FLAG) {
			setStationName(true);
			startRenHaiListView.setVisibility(View.VISIBLE);
			if (renhaiStartInfoList.getRenhaiInfos().size() == 0 ||
				!isStartRenHaiLoaded || isHomeStationChanged) {
				isStartRenHaiLoaded		= true;
				startRenHaiListView.setRefreshing();
			}

		} else {
			startRenHaiListView.setVisibility(View.GONE);
		}

		if (type == END_RENHAI_FLAG) {
			setStationName(false);
			endRenHaiListView.setVisibility(View.VISIBLE);
			if (renhaiEndInfoList.getRenhaiInfos().size() == 0 ||
				!isEndRenHaiLoaded || isWorkStationChanged) {
				isEndRenHaiLoaded	= true;
				endRenHaiListView.setRefreshing();
			}
		} else {
			endRenHaiListView.setVisibility(View.GONE);
		}
	}

	/**
	 * The Chinese title always shows the station name. The pinyin line is shown only when the
	 * pinyin is non-null and not "", and is hidden otherwise.
	 */
	private void setStationName(boolean isStart) {
		if (isStart) {
			stationCNTitleTextView.setText(accountPreference.getHomeStationName());
			if (accountPreference.getHomeStationPinYin() != null && !accountPreference.getHomeStationPinYin().equals("")) {
				stationENTitleTextView.setText(accountPreference.getHomeStationPinYin());
				stationENTitleTextView.setVisibility(View.VISIBLE);
			} else {
				stationENTitleTextView.setVisibility(View.GONE);
			}
		} else {
			stationCNTitleTextView.setText(accountPreference.getWorkStationName());
			if (accountPreference.getWorkStationPinYin() != null && !accountPreference.getWorkStationPinYin().equals("")) {
				stationENTitleTextView.setText(accountPreference.getWorkStationPinYin());
				stationENTitleTextView.setVisibility(View.VISIBLE);
			} else {
				stationENTitleTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills each list from its cached JSON, if present, before any network call, so the screen is
	 * not blank while loading. Each list parses from its own preference key into its own data
	 * list, and then its adapter is notified.
	 */
	private void initStoreListView() {
		if (!TextUtils.isEmpty(myStationPreference.getFreshDongTaiJson())) {
			MyStationHttpUtils.parseDongTaiList(handler, dongtaiStartInfoList, myStationPreference.getFreshDongTaiJson(), true, true);
			dongtaiStartAdapter.notifyDataSetChanged();
		}

		if (!TextUtils.isEmpty(myStationPreference.getAllCityDongTaiJson())) {
			MyStationHttpUtils.parseDongTaiList(handler, dongtaiEndInfoList, myStationPreference.getAllCityDongTaiJson(), true, false);
			dongtaiEndAdapter.notifyDataSetChanged();
		}

		if (!TextUtils.isEmpty(myStationPreference.getFreshRenHaiJson())) {
			MyStationHttpUtils.parseRenHaiList(handler, renhaiStartInfoList, myStationPreference.getFreshRenHaiJson(), true);
			renhaiStartAdapter.notifyDataSetChanged();
		}

		if (!TextUtils.isEmpty(myStationPreference.getAllCityRenHaiJson())) {
			MyStationHttpUtils.parseRenHaiList(handler, renhaiEndInfoList, myStationPreference.getAllCityRenHaiJson(), true);
			renhaiEndAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * The side is chosen by isStartStation, not by the list that asked. Start uses the home
	 * station index and end uses the work station index. A refresh resets the footer text and
	 * requests offset 0; a load-more requests from the current size, so 20 items gives offset
	 * "20", limit "20". A call while that side's request is in flight is ignored.
	 */
	private void loadDongTaiInfo(boolean isRefresh) {
		if (isStartStation && !isStartDongTaiLoading) {
			isStartDongTaiLoading 		= true;
			if (isRefresh) {
				startDongTaiMoreTextView.setText(R.string.load_more);
				START_DONGTAI_INDEX = 0;
			} else {
				START_DONGTAI_INDEX = dongtaiStartInfoList.getDongTaiInfos().size();
			}
			MyStationHttpUtils.getDongTaiList(getActivity(), handler, dongtaiStartInfoList, 
					accountPreference.getToken(), 
					String.valueOf(accountPreference.getHomeStationIndex()), 
					String.valueOf(START_DONGTAI_INDEX), 
					String.valueOf(START_DONGTAI_LIMIT), 
					isRefresh);

		} else 
		if (!isStartStation && !isEndtDongTaiLoading) {
			isEndtDongTaiLoading = true;
			if (isRefresh) {
				endDongTaiMoreTextView.setText(R.string.load_more);
				END_DONGTAI_INDEX = 0;
			} else {
				END_DONGTAI_INDEX = dongtaiEndInfoList.getDongTaiInfos().size();
			}

			MyStationHttpUtils.getDongTaiList(getActivity(), handler, dongtaiEndInfoList, 
					accountPreference.getToken(), 
					String.valueOf(accountPreference.getWorkStationIndex()), 
					String.valueOf(END_DONGTAI_INDEX), 
					String.valueOf(END_DONGTAI_LIMIT), 
					isRefresh);

		}
	}

	/**
	 * This works the same as loadDongTaiInfo with renhai state and a limit of 24. On a refresh it
	 * also notifies the adapter before the request goes out.
	 */
	private void loadRenhaiInfo(boolean isRefresh) {
		if (isStartStation && !isStartRenHaiLoading) {
			isStartRenHaiLoading 	= true;

			if (isRefresh) {
				renhaiStartAdapter.notifyDataSetChanged();
				startRenHaiMoreTextView.setText(R.string.load_more);
				START_RENHAI_INDEX 	= 0;
			} else {
				START_RENHAI_INDEX 	= renhaiStartInfoList.getRenhaiInfos().size();
			}

			MyStationHttpUtils.getRenHaiList(getActivity(), handler, renhaiStartInfoList, 
					accountPreference.getToken(), 
					String.valueOf(accountPreference.getHomeStationIndex()), 
					String.valueOf(START_RENHAI_INDEX), 
					String.valueOf(START_RENHAI_LIMIT) , 
					isRefresh);

		} else 
		if (!isStartStation && !isEndRenHaiLoading) {
			isEndRenHaiLoading 		= true;

			if (isRefresh) {
				renhaiEndAdapter.notifyDataSetChanged();
				endRenHaiMoreTextView.setText(R.string.load_more);
				END_RENHAI_INDEX 	= 0;
			} else {
				END_RENHAI_INDEX 	= renhaiEndInfoList.getRenhaiInfos().size();
			}

			MyStationHttpUtils.getRenHaiList(getActivity(), handler, renhaiEndInfoList, 
					accountPreference.getToken(), 
					String.valueOf(accountPreference.getWorkStationIndex()), 
					String.valueOf(END_RENHAI_INDEX), 
					String.valueOf(END_RENHAI_LIMIT), 
					isRefresh);
		}
	}


	/**
	 * Maps the two view-choice booleans to exactly one switchViewShow flag; the four conditions
	 * are mutually exclusive.
	 */
	private void checkVisibility() {
		if(isStartStation && isDongtaiChoice) {
			switchViewShow(START_DONGTAI_FLAG);
		}

		if (isStartStation && !isDongtaiChoice) {
			switchViewShow(START_RENHAI_FLAG);
		}

		if (!isStartStation && isDongtaiChoice) {
			switchViewShow(END_DONGTAI_FLAG);
		}

		if (!isStartStation && !isDongtaiChoice) {
			switchViewShow(END_RENHAI_FLAG);
		}
	}

	/**
	 * Package-private; the DongTaiAdapter instances receive this fragment. Each call toggles the
	 * popup: it opens if hidden and closes if shown. Opening stores position as selectPosition,
	 * sizes the popup from 185×143 and places it from 123 and marginTop minus 35, all passed
	 * through Utils.dip2px. It then animates the popup and faces and builds the visitor grid from
	 * the item at position in the current side's list.
	 */
	void showPopLayout(int marginTop, int position) {
		if (commentLayout.getVisibility() == View.GONE) {
			commentLayout.setVisibility(View.VISIBLE);
			selectPosition = position;

			RelativeLayout.LayoutParams commentLayoutParams = new RelativeLayout.LayoutParams(
					Utils.dip2px(getActivity(), 185.0F), 
					Utils.dip2px(getActivity(), 143.0F));
			commentLayoutParams.setMargins(
					Utils.dip2px(getActivity(), 123.0F), 
					marginTop - Utils.dip2px(getActivity(), 35.0F), 0, 0);
			commentPoplaLayout.setLayoutParams(commentLayoutParams);

			Animation commentAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_anim);
			commentPoplaLayout.startAnimation(commentAnimation);

			startCommentItemAnim();

			int viewCount = 0;
			if (isStartStation) {
				viewCount = dongtaiStartInfoList.getDongTaiInfos().get(position).getViewsCount();
				commentVisitorAdapter = new CommentPopVisitorAdapter(getActivity(), dongtaiStartInfoList.getDongTaiInfos().get(position).getViewInfos());
			} else {
				viewCount = dongtaiEndInfoList.getDongTaiInfos().get(position).getViewsCount();
				commentVisitorAdapter = new CommentPopVisitorAdapter(getActivity(), dongtaiEndInfoList.getDongTaiInfos().get(position).getViewInfos());
			}

			viewsGridView.setAdapter(commentVisitorAdapter);

			// The visitor click listener is set only when there are views. It reads selectPosition
			// at click time, so it uses the item whose popup is open.
			if (viewCount > 0) {
				String commentNumRes = getResources().getString(R.string.comment_num);
				commentNumTextView.setText(String.format(commentNumRes, viewCount));
				// Tapping a visitor opens that user's profile
				viewsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
						// Assumes the host activity is StationMainActivity. It replaces the
						// current fragment with the profile of the tapped visitor, then closes the
						// popup.
						StationMainActivity mainActivity	= (StationMainActivity) getActivity();
						BaseFragment fragment	= mainActivity.getCurrentFragment();
						if(stationMyInfo != null) {
							stationMyInfo	= null;
						}
						if (isStartStation) {
							stationMyInfo = new StationMyInfo(dongtaiStartInfoList.getDongTaiInfos().get(selectPosition).getViewInfos().get(pos).getId(), fragment);
							mainActivity.switchContent(fragment, stationMyInfo);
						} else {
							stationMyInfo = new StationMyInfo(dongtaiEndInfoList.getDongTaiInfos().get(selectPosition).getViewInfos().get(pos).getId(), fragment);
							mainActivity.switchContent(fragment, stationMyInfo);
						}
						hiddenPopLayout();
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
	 * One Animation instance runs on all five faces and the grid, so they play in step.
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

	/**
	 * Package-private; onClick and onTouch use it, and so can the adapters, which hold this
	 * fragment.
	 */
	void hiddenPopLayout() {
		if (commentLayout.getVisibility() == View.VISIBLE) {
			commentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Every click first closes the comment popup, so tapping a tab, the menu button or the switch
	 * also dismisses it.
	 */
	@Override
	public void onClick(View v) {
		hiddenPopLayout();

		switch (v.getId()) {
		// The start/end tabs set the side, swap the title bar and tab icons, and let
		// checkVisibility show and maybe refresh the matching list.
		case R.id.lv_start:
			isStartStation		= true;
			myStationTitleLayout.setBackgroundResource(R.drawable.start_top_bar_bg);
			startImageView.setImageResource(R.drawable.start_selecticon_selector);
			endImageView.setImageResource(R.drawable.end_icon_selector);

			checkVisibility();
			break;
		case R.id.lv_end:
			isStartStation		= false;
			myStationTitleLayout.setBackgroundResource(R.drawable.end_top_bar_bg);
			startImageView.setImageResource(R.drawable.start_icon_selector);
			endImageView.setImageResource(R.drawable.end_selecticon_selector);

			checkVisibility();
			break;
		case R.id.btn_to_home:
			StationMainActivity.sm.showMenu();
			break;
		// Each face posts its number, "1" to "5", as the attitude for the item at selectPosition.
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
		// This toggles between dongtai and renhai, swapping the page background and the switch
		// button image, and then shows the matching list for the current side.
		case R.id.btn_dongtai_switch:
			if (isDongtaiChoice) {
				isDongtaiChoice	= false;
				contentView.setBackgroundResource(R.drawable.mystation_renhai_bg);
				dongtaiSwitchButton.setBackgroundResource(R.drawable.switch_dongtai_selector);
			} else {
				isDongtaiChoice	= true;
				contentView.setBackgroundResource(R.drawable.mystation_dongtai_bg);
				dongtaiSwitchButton.setBackgroundResource(R.drawable.switch_renhai_selector);
			}
			checkVisibility();
			break;

		default:
			break;
		}
	}

	/**
	 * Comments on the item at selectPosition in the current side's dongtai list. The handler is
	 * passed along, and it handles the comment success and error codes.
	 */
	private void postComment(String attitude) {
		DongTaiInfo dongTaiIndo;
		if (isStartStation) {
			dongTaiIndo	= dongtaiStartInfoList.getDongTaiInfos().get(selectPosition);
		} else {
			dongTaiIndo	= dongtaiEndInfoList.getDongTaiInfos().get(selectPosition);
		}

		MyStationHttpUtils.postComment(handler, dongTaiIndo, accountPreference.getToken(), String.valueOf(dongTaiIndo.getId()), attitude);
	}

	/**
	 * Each list id maps to a refresh of its kind. The loaders then choose start or end by
	 * isStartStation, not by the list id.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		switch (refreshView.getId()) {
		case R.id.list_start_dongtai:
			loadDongTaiInfo(true);
			break;
		case R.id.list_start_renhai:
			loadRenhaiInfo(true);
			break;
		case R.id.list_end_dongtai:
			loadDongTaiInfo(true);
			break;
		case R.id.list_end_renhai:
			loadRenhaiInfo(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks visibility in a fixed order and loads more only for the first visible list. It shows
	 * that list's footer and spinner first; setDongTaiValues, setRenHaiValues or the error paths
	 * hide the spinner again.
	 */
	@Override
	public void onLastItemVisible() {
		if (startDongTaiListView.getVisibility() == View.VISIBLE) {
			dongTaiStartFootView.setVisibility(View.VISIBLE);
			startDongTailoadMoreBar.setVisibility(View.VISIBLE);
			loadDongTaiInfo(false);
		} else if (endDongTaiListView.getVisibility() == View.VISIBLE) {
			dongTaiEndFootView.setVisibility(View.VISIBLE);
			endDongTailoadMoreBar.setVisibility(View.VISIBLE);
			loadDongTaiInfo(false);
		} else if (startRenHaiListView.getVisibility() == View.VISIBLE) {
			renhaiStartFootView.setVisibility(View.VISIBLE);
			startRenhailoadMoreBar.setVisibility(View.VISIBLE);
			loadRenhaiInfo(false);
		} else if (endRenHaiListView.getVisibility() == View.VISIBLE) {
			renhaiEndFootView.setVisibility(View.VISIBLE);
			endRenhailoadMoreBar.setVisibility(View.VISIBLE);
			loadRenhaiInfo(false);
		}
	}

	/**
	 * Runs after a successful renhai response. It hides the spinner, shows the empty tip when the
	 * list is empty, and shows "no more" when the size equals the requested offset. For example, a
	 * load-more from offset 24 that leaves 24 items shows "no more"; a refresh returning 10 items
	 * gives 0 ≠ 10 and leaves the footer unchanged.
	 */
	private void setRenHaiValues(boolean isStart) {
		if (isStart) {
			startRenhailoadMoreBar.setVisibility(View.GONE);
			int size = renhaiStartInfoList.getRenhaiInfos().size();
			if (size == 0) {
				emptyTipTextView.setVisibility(View.VISIBLE);
			} else if (START_RENHAI_INDEX == size) {
				emptyTipTextView.setVisibility(View.GONE);
				startRenHaiMoreTextView.setText(R.string.no_more_info);
			}

			renhaiStartAdapter.notifyDataSetChanged();
		} else {
			endRenhailoadMoreBar.setVisibility(View.GONE);
			int size = renhaiEndInfoList.getRenhaiInfos().size();
			if (size == 0) {
				emptyTipTextView.setVisibility(View.VISIBLE);
			} else if (END_RENHAI_INDEX == size) {
				emptyTipTextView.setVisibility(View.GONE);
				endRenHaiMoreTextView.setText(R.string.no_more_info);
			}

			renhaiEndAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A refresh (offset 0) installs a new adapter on the list; a load-more only notifies the
	 * existing one. When the size equals the offset, the footer shows "no more"; for example, a
	 * refresh returning nothing gives 0 == 0.
	 */
	private void setDongTaiValues(boolean isStart) {
		if (isStart) {
			startDongTailoadMoreBar.setVisibility(View.GONE);
			if (START_DONGTAI_INDEX == dongtaiStartInfoList.getDongTaiInfos().size()) {
				startDongTaiMoreTextView.setText(R.string.no_more_info);
			}

			if (START_DONGTAI_INDEX == 0) {
				dongtaiStartAdapter = new DongTaiAdapter(this, dongtaiStartInfoList);
				startDongTaiListView.setAdapter(dongtaiStartAdapter);
			} else {
				dongtaiStartAdapter.notifyDataSetChanged();
			}
		} else {
			endDongTailoadMoreBar.setVisibility(View.GONE);
			if (END_DONGTAI_INDEX == dongtaiEndInfoList.getDongTaiInfos().size()) {
				endDongTaiMoreTextView.setText(R.string.no_more_info);
			}

			if (END_DONGTAI_INDEX == 0) {
				dongtaiEndAdapter = new DongTaiAdapter(this, dongtaiEndInfoList);
				endDongTaiListView.setAdapter(dongtaiEndAdapter);
			} else {
				dongtaiEndAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Redraws both the popup's visitor grid and the current side's feed list.
	 */
	private void notifyCommentChanged() {
		commentVisitorAdapter.notifyDataSetChanged();
		if (isStartStation) {
			dongtaiStartAdapter.notifyDataSetChanged();
		} else {
			dongtaiEndAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Exposes the handler so other code can post the HTTP_* codes to this fragment.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Handles the HTTP_* codes on the thread that created it (the main thread, since init() runs
	 * from onCreateView), so the UI can be updated here. It holds the fragment only through a
	 * WeakReference, so queued messages do not keep the fragment alive; once it is gone they are
	 * dropped.
	 */
	private static class MyStationHandler extends Handler {
		/**
		 * Weak reference, so the handler does not keep the fragment reachable.
		 */
		private WeakReference<MyStaionFragment> mFragment = null;
		public MyStationHandler(MyStaionFragment mFragment) {
			this.mFragment	= new WeakReference<MyStaionFragment>(mFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after the fragment was collected are dropped here.
			MyStaionFragment stationFragment = mFragment.get();
			if (stationFragment == null) {
				return;
			}
			// Each success code first runs check*Status, which clears the loading flag and ends
			// the refresh animation. The list's values are applied only when its status is 0. Each
			// error code resets the same state and shows a generic failure toast.
			switch (msg.what) {
			case HTTP_START_RENHAI_FLAG:
				if (stationFragment.checkRenHaiStatus(true)) {
					stationFragment.setRenHaiValues(true);
				}
				break;
			case HTTP_START_RENHAI_ERROR:
				stationFragment.showRenHaiMessageError(true);
				break;
			case HTTP_END_RENHAI_FLAG:
				if (stationFragment.checkRenHaiStatus(false)) {
					stationFragment.setRenHaiValues(false);
				}
				break;
			case HTTP_END_RENHAI_ERROR:
				stationFragment.showRenHaiMessageError(false);
				break;

			case HTTP_START_DONGTAI_FLAG:
				if (stationFragment.checkDongTaiStatus(true)) {
					stationFragment.setDongTaiValues(true);
				}
				break;
			case HTTP_START_DONGTAI_ERROR:
				stationFragment.showDongTaiMessageError(true);
				break;
			case HTTP_END_DONGTAI_FLAG:
				if (stationFragment.checkDongTaiStatus(false)) {
					stationFragment.setDongTaiValues(false);
				}
				break;
			case HTTP_END_DONGTAI_ERROR:
				stationFragment.showDongTaiMessageError(false);
				break;

			case HTTP_COMMENT_FLAG:
				stationFragment.notifyCommentChanged();
				break;
			case HTTP_COMMENT_ERROR:
				stationFragment.showCommentError();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Always clears the loading flag and ends the refresh animation, whatever the outcome, so the
	 * list can load again. A non-zero status shows an error message and returns false, so the
	 * caller skips setRenHaiValues.
	 */
	private boolean checkRenHaiStatus(boolean isStart) {
		boolean flag = true;
		if (isStart) {
			isStartRenHaiLoading = false;
			startRenHaiListView.onRefreshComplete();
			if (renhaiStartInfoList.getStatus() != 0) {
				showErrorMessage(isStart);
				flag = false;
			}
		} else {
			isEndRenHaiLoading = false;
			endRenHaiListView.onRefreshComplete();
			if (renhaiEndInfoList.getStatus() != 0) {
				showErrorMessage(isStart);
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * This follows the same pattern as checkRenHaiStatus for the two dongtai lists; on success,
	 * setDongTaiValues runs.
	 */
	private boolean checkDongTaiStatus(boolean isStart) {
		boolean flag = true;
		if (isStart) {
			isStartDongTaiLoading = false;
			startDongTaiListView.onRefreshComplete();
			if (dongtaiStartInfoList.getStatus() != 0) {
				showErrorMessage(isStart);
				flag = false;
			}
		} else {
			isEndtDongTaiLoading = false;
			endDongTaiListView.onRefreshComplete();
			if (dongtaiEndInfoList.getStatus() != 0) {
				showErrorMessage(isStart);
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Shows the error message held by the start or end renhai list, chosen by isStart.
	 */
	private void showErrorMessage(boolean isStart) {
		if (isStart) {
			myStationToast.showMsg(renhaiStartInfoList.getErrorMessage());
		} else {
			myStationToast.showMsg(renhaiEndInfoList.getErrorMessage());
		}
	}

	/**
	 * Runs when a dongtai request reports failure. It clears the in-flight flag, stops the refresh
	 * animation and hides the load-more spinner, so the user can retry.
	 */
	private void showDongTaiMessageError(boolean isStart) {
		if (isStart) {
			isStartDongTaiLoading = false;
			startDongTaiListView.onRefreshComplete();
			startDongTailoadMoreBar.setVisibility(View.GONE);
		} else {
			isEndtDongTaiLoading = false;
			endDongTaiListView.onRefreshComplete();
			endDongTailoadMoreBar.setVisibility(View.GONE);
		}
		myStationToast.show(R.string.message_loading_fail);
	}

	private void showCommentError() {
		myStationToast.show(R.string.comment_fail);
	}

	/**
	 * This is the renhai counterpart of showDongTaiMessageError.
	 */
	private void showRenHaiMessageError(boolean isStart) {
		if (isStart) {
			isStartRenHaiLoading = false;
			startRenHaiListView.onRefreshComplete();
			startRenhailoadMoreBar.setVisibility(View.GONE);
		} else {
			isEndRenHaiLoading = false;
			endRenHaiListView.onRefreshComplete();
			endRenhailoadMoreBar.setVisibility(View.GONE);
		}
		myStationToast.show(R.string.message_loading_fail);
	}

	/**
	 * Returning false leaves the touch unconsumed, so it still reaches other handlers after the
	 * popup is closed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hiddenPopLayout();
		return false;
	}
}
