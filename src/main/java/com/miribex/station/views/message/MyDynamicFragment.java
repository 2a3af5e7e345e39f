/*
 * Shows the user's own posts in a pull-to-refresh list and fetches them page by page through a
 * load-more footer. A pop-up over a chosen post lets the user post one of five face attitudes or
 * open a viewer's profile. onCreateView first shows the cached posts JSON from
 * MyStationPreference, then asks the server for fresh data. Replies arrive on MyDynamicHandler as
 * message codes 4 to 7. The fragment's shared state is the list object passed to
 * MyStationHttpUtils, the static paging offset, the pending-request flag and the post position
 * chosen by showPopLayout.
 */
package com.miribex.station.views.message;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.mystation.MyStationHttpUtils;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.bean.message.DongTaiInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.mystation.CommentPopVisitorAdapter;
import com.miribex.station.views.mystation.DongTaiAdapter;

import java.lang.ref.WeakReference;

@SuppressLint("ValidFragment")
public class MyDynamicFragment extends BaseFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener, PullToRefreshBase.OnLastItemVisibleListener, AbsListView.OnScrollListener {

    private static final String TAG = MyDynamicFragment.class.getSimpleName();
    /**
     * These four codes are the messages MyDynamicHandler switches on. They are public so that code
     * posting to getHandler() can use them.
     */
    public static final int HTTP_DONGTAI_FLAG = 4;
    public static final int HTTP_DONGTAI_ERROR = 5;
    public static final int HTTP_COMMENT_FLAG = 6;
    public static final int HTTP_COMMENT_ERROR = 7;
    /**
     * Page size sent as the limit of every list request.
     */
    private static final int DONGTAI_LIMIT = 20;
    private MyToast myDynamicToast = null;
    private StationMyInfo stationMyInfo = null;
    /**
     * This offset is static, so it is shared by every instance of the fragment. setDongTaiValues
     * compares it with the list size after the reply.
     */
    private static int DONGTAI_INDEX = 0;
    private View contentView = null;
    private ImageView backImageView = null;
    
    private PullToRefreshListView startDongTaiListView = null;  //进入界面的时候刷新
    private DongTaiAdapter dongtaiStartAdapter = null;
    private DongTaiInfoList dongtaiStartInfoList = null;
    private View dongTaiStartFootView = null;
    private ProgressBar startDongTailoadMoreBar = null;
    private TextView startDongTaiMoreTextView = null;
    private LinearLayout commentPopLayout = null;
    private GridView viewsGridView = null;
    private CommentPopVisitorAdapter commentVisitorAdapter = null;
    private TextView commentNumTextView = null;
    private ImageView face1ImageView = null;
    private ImageView face2ImageView = null;
    private ImageView face3ImageView = null;
    private ImageView face4ImageView = null;
    private ImageView face5ImageView = null;
    private AccountPreference accountPreference = null;
    private MyStationPreference myStationPreference = null;
    private MyDynamicHandler handler = null;
    /**
     * Index of the post whose pop-up was last opened. postComment and the viewer grid's click
     * listener both read it.
     */
    private int selectPosition;
    private boolean isDongtaiChoice = true;
    /**
     * Set when a list request is sent and cleared by the success or error path, so overlapping
     * refresh and load-more calls send only one request.
     */
    private boolean isDongTaiLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	contentView = inflater.inflate(R.layout.mydynamic, null);
        // init must run before initView, because the adapter is built over the list that init
        // creates. initStoreListView needs both the adapter and the handler.
        init();
        initView();
        setListeners();
        initStoreListView();
        // The list was created empty in init, so it holds items here only if the cached JSON
        // yielded some. Only then is the initial network load skipped.
        if (dongtaiStartInfoList.getDongTaiInfos().size() == 0) {
        	loadDongTaiInfo(true);
        }
        startDongTaiListView.setRefreshing();
        return contentView;

    }

    private void init() {
        accountPreference = new AccountPreference(getActivity());
        myStationPreference = new MyStationPreference(getActivity());
        dongtaiStartInfoList = new DongTaiInfoList();
        handler = new MyDynamicHandler(this);
    }

    private void initView() {
        myDynamicToast = new MyToast(getActivity());
        backImageView = (ImageView) contentView.findViewById(R.id.im_back);
        startDongTaiListView = (PullToRefreshListView) contentView.findViewById(R.id.list_dongtai);
        dongTaiStartFootView= LayoutInflater.from(getActivity()).inflate(R.layout.foot_view, null);
        startDongTailoadMoreBar = (ProgressBar) dongTaiStartFootView.findViewById(R.id.progress_load_more);
        startDongTaiMoreTextView = (TextView) dongTaiStartFootView.findViewById(R.id.tv_load_more);
       
        dongtaiStartAdapter = new DongTaiAdapter(this, dongtaiStartInfoList);
        startDongTaiListView.setAdapter(dongtaiStartAdapter);
        // The footer holds the progress bar and the load-more or no-more text that the paging
        // methods switch.
        startDongTaiListView.addFootView(dongTaiStartFootView);
        startDongTaiListView.setVisibility(View.VISIBLE);
        commentPopLayout = (LinearLayout) contentView.findViewById(R.id.lv_comment_pop);
        viewsGridView = (GridView) contentView.findViewById(R.id.gview_visitors);
        commentNumTextView = (TextView) contentView.findViewById(R.id.tv_view_num);
        face1ImageView = (ImageView) contentView.findViewById(R.id.im_face1);
        face2ImageView = (ImageView) contentView.findViewById(R.id.im_face2);
        face3ImageView = (ImageView) contentView.findViewById(R.id.im_face3);
        face4ImageView = (ImageView) contentView.findViewById(R.id.im_face4);
        face5ImageView = (ImageView) contentView.findViewById(R.id.im_face5);
    }

    private void setListeners() {
        startDongTaiListView.setOnRefreshListener(this);
        startDongTaiListView.setOnLastItemVisibleListener(this);
        startDongTaiListView.setOnScrollListener(this);

        backImageView.setOnClickListener(this);
        face1ImageView.setOnClickListener(this);
        face2ImageView.setOnClickListener(this);
        face3ImageView.setOnClickListener(this);
        face4ImageView.setOnClickListener(this);
        face5ImageView.setOnClickListener(this);
    }

    private void initStoreListView() {
        // Cached posts are parsed into the same list and shown at once, before any network reply
        // arrives.
        if (!TextUtils.isEmpty(myStationPreference.getMyDongTaiJson())) {
            MyStationHttpUtils.parseDongTaiList(handler, dongtaiStartInfoList, myStationPreference.getMyDongTaiJson(), true, false);
            dongtaiStartAdapter.notifyDataSetChanged();
        }

    }

    /**
     * A refresh starts again from offset 0 and restores the "load more" footer text. Loading more
     * starts at the current size. For example, with 20 items the next request asks for offset 20,
     * limit 20. No request is sent while one is pending; its reply or error clears the flag.
     */
    private void loadDongTaiInfo(boolean isRefresh) {
        if (isDongTaiLoading)
            return;
        isDongTaiLoading = true;
        if (isRefresh) {

            startDongTaiMoreTextView.setText(R.string.load_more);
            DONGTAI_INDEX = 0;
        } else {
        
        	DONGTAI_INDEX = dongtaiStartInfoList.getDongTaiInfos().size();
        }
     
       
        // The request carries the token, the home station index, the offset and the limit, each as
        // a string.
        MyStationHttpUtils.getMyDongTaiList(MyDynamicFragment.this, dongtaiStartInfoList
				, accountPreference.getToken()
				, String.valueOf(accountPreference.getHomeStationIndex())
				, String.valueOf(DONGTAI_INDEX)
				, String.valueOf(DONGTAI_LIMIT)
				, isRefresh);
        
    }

    /**
     * The pop-up works as a toggle: calling this while it is open only hides it. It is 185 by 143
     * dp, sits 123 dp from the left, and its top is the row's marginTop minus 35 dp converted by
     * Utils.dip2px, so it rises a little above the row.
     */
    public void showPopLayout(int marginTop, int position) {
        if (commentPopLayout.getVisibility() != View.VISIBLE) {
            selectPosition = position;

            RelativeLayout.LayoutParams commentLayoutParams = new RelativeLayout.LayoutParams(Utils.dip2px(getActivity(), 185), Utils.dip2px(getActivity(), 143));
            commentLayoutParams.setMargins(Utils.dip2px(getActivity(), 123), marginTop - Utils.dip2px(getActivity(), 35), 0, 0);
            commentPopLayout.setLayoutParams(commentLayoutParams);
            commentPopLayout.setVisibility(View.VISIBLE);
            Animation commentAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_anim);
            commentPopLayout.startAnimation(commentAnimation);

            startCommentItemAnim();
            // The grid lists the post's viewers. When the count is zero, no item listener is set
            // here and the no-comment text is shown instead.
            int viewCount = dongtaiStartInfoList.getDongTaiInfos().get(position).getViewsCount();
            commentVisitorAdapter = new CommentPopVisitorAdapter(getActivity(), dongtaiStartInfoList.getDongTaiInfos().get(position).getViewInfos());
            viewsGridView.setAdapter(commentVisitorAdapter);
            if (viewCount > 0) {
                String commentNumRes=getResources().getString(R.string.comment_num);
                commentNumTextView.setText(String.format(commentNumRes, viewCount));
                viewsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    	StationMainActivity mainActivity=(StationMainActivity)getActivity();
                    	BaseFragment fragment=mainActivity.getCurrentFragment();
                    	if (stationMyInfo != null) {
                    		stationMyInfo = null;
    					}
                    	// A viewer tap opens that viewer's profile, built from the viewer's id and
                    	// the current fragment, then hides the pop-up. The post is looked up
                    	// through selectPosition, which this same open of the pop-up set.
                    	stationMyInfo = new StationMyInfo(dongtaiStartInfoList.getDongTaiInfos().get(selectPosition).getViewInfos().get(pos).getId(), fragment);
                    	mainActivity.switchContent(fragment, stationMyInfo);
                    	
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

    private void startCommentItemAnim() {
        // The five faces and the grid all share one Animation instance, so they play in step.
        Animation commentAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_item_anim);
        face1ImageView.startAnimation(commentAnimation);
        face2ImageView.startAnimation(commentAnimation);
        face3ImageView.startAnimation(commentAnimation);
        face4ImageView.startAnimation(commentAnimation);
        face5ImageView.startAnimation(commentAnimation);
        viewsGridView.startAnimation(commentAnimation);

    }

    public void hiddenPopLayout() {
        if (commentPopLayout.getVisibility() == View.VISIBLE) {
        	commentPopLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
    	// Any click closes the pop-up first. The five faces post the attitudes "1" to "5" for the
    	// post at selectPosition.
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
         	// The back button opens the sliding menu held in the activity's static field.
         	StationMainActivity.sm.showMenu();
             
           
            break;
        default:
            break;
        }
    }

    private void postComment(String attitude) {
        DongTaiInfo dongTaiInfo = dongtaiStartInfoList.getDongTaiInfos().get(selectPosition);
        // The result comes back on the handler as HTTP_COMMENT_FLAG or HTTP_COMMENT_ERROR.
        MyStationHttpUtils.postComment(handler, dongTaiInfo, accountPreference.getToken(), String.valueOf(dongTaiInfo.getId()), attitude);
    }


	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		loadDongTaiInfo(true);
	}

	@Override
	public void onLastItemVisible() {
		// The footer and its progress bar are shown before the request. If a request is already
		// pending, loadDongTaiInfo returns at once and that request's reply hides the bar.
		dongTaiStartFootView.setVisibility(View.VISIBLE);
		startDongTailoadMoreBar.setVisibility(View.VISIBLE);
		loadDongTaiInfo(false);
	}

    private void setDongTaiValues(boolean isStart) {
        // A reply ends the pending request, stops the pull-to-refresh animation and hides the
        // footer bar before the list is checked.
        isDongTaiLoading = false;
        startDongTaiListView.onRefreshComplete();
        startDongTailoadMoreBar.setVisibility(View.GONE);
        // The offset equalling the size means the last request added nothing. For example, a
        // load-more from 40 that returns no items leaves the size at 40. A refresh that returns no
        // items also lands here, and the adapter is told of the emptied list.
        if (DONGTAI_INDEX == dongtaiStartInfoList.getDongTaiInfos().size()) {
            startDongTaiMoreTextView.setText(R.string.no_more_info);
            dongtaiStartAdapter.notifyDataSetChanged();
        } else if (dongtaiStartInfoList.getDongTaiInfos().size() > 0) {
        	dongtaiStartAdapter.notifyDataSetChanged();
        }
    }

    private void notifyCommentChanged() {
        // A posted comment can change both the post's row and the pop-up's viewer grid, so both
        // adapters are told.
        commentVisitorAdapter.notifyDataSetChanged();
        dongtaiStartAdapter.notifyDataSetChanged();
    }

    public Handler getHandler() {
        return this.handler;
    }

    private boolean checkDongTaiStatus(boolean isStart) {
        // Only status 0 is applied. Any other status ends the refresh or load-more as a failed
        // load does.
        if (dongtaiStartInfoList.getStatus() != 0)
            showDongTaiMessageError(isStart);
        // Returns true only for status 0, which lets the handler go on to setDongTaiValues.
        return dongtaiStartInfoList.getStatus() == 0 ? true : false;
    }

    private void showDongTaiMessageError(boolean isStart) {
        isDongTaiLoading = false;
        // A refresh empties the list before it parses the reply, so the adapter is told.
        dongtaiStartAdapter.notifyDataSetChanged();
        startDongTaiListView.onRefreshComplete();
        startDongTailoadMoreBar.setVisibility(View.GONE);
        myDynamicToast.show(R.string.message_loading_fail);
    }

    /**
     * A failed comment only shows a toast and leaves the list untouched.
     */
    private void showCommentError() {
        myDynamicToast.show(R.string.comment_fail);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * The pop-up is placed by a fixed margin, so any scroll would leave it over the wrong row.
     * Hiding it avoids that.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	hiddenPopLayout();
    }

    /**
     * The handler is a static class holding the fragment only weakly, so it does not keep the
     * fragment alive. Messages that arrive after the fragment is collected are dropped.
     */
    private static class MyDynamicHandler extends Handler {
        private WeakReference<MyDynamicFragment> mFragment = null;

        public MyDynamicHandler(MyDynamicFragment fragment) {
            mFragment = new WeakReference<MyDynamicFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyDynamicFragment fragment = mFragment.get();
            if (fragment != null) {
                switch (msg.what) {
                case MyDynamicFragment.HTTP_DONGTAI_FLAG:
                    // A non-zero status has already reported the error inside checkDongTaiStatus,
                    // so only status 0 reaches setDongTaiValues.
                    if (fragment.checkDongTaiStatus(true)) {
                    	fragment.setDongTaiValues(true);
                    }
                    break;
                case MyDynamicFragment.HTTP_DONGTAI_ERROR:
                	fragment.showDongTaiMessageError(true);
                    break;
                case MyDynamicFragment.HTTP_COMMENT_FLAG:
                    fragment.notifyCommentChanged();
                    break;
                case MyDynamicFragment.HTTP_COMMENT_ERROR:
                	fragment.showCommentError();
                    break;
                default:
                    break;
                }
            }
        }
    }

}
