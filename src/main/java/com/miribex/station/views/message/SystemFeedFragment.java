/*
 * Shows the system feed: a header with an avatar taken from the FEED_AVATAR argument, and a
 * pull-to-refresh scroll view around a ListView of SystemFeedItemAdapter rows. onCreate builds the
 * shared SystemFeedInfoList and the handler, and the adapter is given the list inside that object.
 * Requests go through SystemFeedHttpUtils with the account token, 15 rows at a time. Results
 * arrive as SUCCEED, LOAD_FAIL or JSON_PARSE_ERROR messages to the handler returned by getHandler,
 * which hides the refreshing view, refreshes the rows or shows the error text, and ends the pull
 * refresh.
 */
package com.miribex.station.views.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.SystemFeedHttpUtils;
import com.miribex.station.bean.message.SystemFeedInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.MyToast;

public class SystemFeedFragment extends BaseFragment implements View.OnClickListener {

    private View contentView = null;
    private SystemFeedFragment mFragment = null;
    private Activity mContext = null;
    private AccountPreference pref = null;
    /**
     * Created in onCreate, before any request can be sent, so replies always have a handler to
     * reach.
     */
    private StationHandler systemFeedHandler = null;

    private MyToast systemFeedToast = null;

    /**
     * Shared by the request calls, the adapter and the handler's error messages.
     */
    private SystemFeedInfoList systemFeedInfoList = null;

    private ListView feedListView = null;
    private SystemFeedItemAdapter feedItemAdapter = null;

    PullToRefreshScrollView pullScrollView = null;


    //======bundle KEY=======
    public static final String FEED_AVATAR = "FEED_AVATAR";
    //=======================

    private DisplayImageOptions imgOptions;
    private String avatar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Supplies the token for every feed request.
        pref = new AccountPreference(getActivity());

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // i_sys3 covers loading, empty URI and failure, and the circular displayer crops the
        // header avatar to a circle.
        builder.showStubImage(R.drawable.i_sys3)
                .showImageForEmptyUri(R.drawable.i_sys3)
                .showImageOnFail(R.drawable.i_sys3)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565);
        builder.displayer(new CircularBitmapDisplayer());
        imgOptions = builder.build();

        // The arguments must hold FEED_AVATAR; if they are missing, or the key is absent, toString
        // throws NullPointerException.
        avatar = getArguments().get(FEED_AVATAR).toString();

        systemFeedInfoList = new SystemFeedInfoList();
        systemFeedHandler = new SystemFeedHandler(getActivity());

        // The fields are set before super.onCreate, so they exist for any work the base class
        // starts there.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.message_feed_system, null);
        // mFragment and mContext are first set here, so initUI may use them but onCreate may not.
        mFragment = this;
        mContext = getActivity();
        initUI();
        initListener();
        // Stays shown until the handler's first message hides it.
        showRefreshingView();
        return contentView;
    }

    @Override
    public void loadBaseData() {
        super.loadBaseData();
        // The first load starts at offset 0, with 15 rows.
        getSystemFeed();
    }

    public static final int SUCCEED = 2000;
    public static final int LOAD_FAIL = 2001;
    public static final int JSON_PARSE_ERROR = 3000;

    /**
     * Runs for replies to all three request paths: the first load, pull down and pull up.
     */
    private class SystemFeedHandler extends StationHandler {

        public SystemFeedHandler(Context context) {
            super(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Hidden for every message, including unknown codes.
            hideRefreshingView();
            switch (msg.what) {
                case SUCCEED:
                    // The adapter reads the list inside systemFeedInfoList, so a redraw is all
                    // that is needed here.
                    feedItemAdapter.notifyDataSetChanged();
                    break;
                case LOAD_FAIL:
                    // The error text is read from the same systemFeedInfoList that the request
                    // filled.
                    systemFeedToast.showMsg(systemFeedInfoList.getErrorMessage());
                    break;
                case JSON_PARSE_ERROR:
                    systemFeedToast.showMsg(systemFeedInfoList.getErrorMessage());
                    break;
                default:
                    break;
            }
            // Ends the pull indicator for every message, so a pull that sent a request finishes
            // only when its reply arrives.
            pullScrollView.onRefreshComplete();
        }
    }

    private void getSystemFeed() {
        SystemFeedHttpUtils.getSystemFeedList(this, systemFeedInfoList, pref.getToken(), 0, 15);
    }

    private void initUI() {
        // The toast is used for request errors and for the "no more" notice.
        systemFeedToast = new MyToast(mFragment.getActivity());

        TextView messageTitle = (TextView) contentView.findViewById(R.id.tvMessageTitle);
        messageTitle.setText(mFragment.getResources().getString(R.string.system_feed));

        ImageView ivAvatar = (ImageView) contentView.findViewById(R.id.ivAvatar);
        ImageLoader.getInstance().displayImage(avatar, ivAvatar, imgOptions);

        pullScrollView = (PullToRefreshScrollView) contentView.findViewById(R.id.pull_refresh_scrollview);
        pullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                // Pull down asks again from offset 0 with a page size of 15.
                SystemFeedHttpUtils.getSystemFeedList(mFragment, systemFeedInfoList, pref.getToken(), 0, 15);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ScrollView> refreshView) {
                // When the last page came back short (the loaded rows are no whole number of
                // pages), no request is sent. A "no more" toast is shown, and the refresh is ended
                // here because no handler message will arrive.
                if (systemFeedInfoList.getSystemFeedInfoList().size() % 15 != 0) {
                    systemFeedToast.showMsg(mContext.getResources().getString(R.string.message_nomiss_nomore_info));
                    pullScrollView.onRefreshComplete();
                } else {
                    // The next offset is the number of rows already loaded. With 30 rows, 30 % 15
                    // is 0, so the request starts at 30; with 37 rows, the branch above ends the
                    // refresh with no request.
                    SystemFeedHttpUtils.getSystemFeedList(mFragment, systemFeedInfoList, pref.getToken(), systemFeedInfoList.getSystemFeedInfoList().size(), 15);
                }
            }
        });

        feedListView = (ListView) contentView.findViewById(R.id.lvFeedList);
        // The adapter gets the inner list itself, the same object the requests use.
        feedItemAdapter = new SystemFeedItemAdapter(getActivity(), systemFeedInfoList.getSystemFeedInfoList());
        feedListView.setAdapter(feedItemAdapter);

        feedListView.setFocusable(false);
        feedListView.setSelected(false);
        // A transparent selector, with focus and selection off, so rows show no press or
        // selection highlight.
        feedListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initListener() {
        // The back arrow is the only view wired to this fragment's onClick.
        contentView.findViewById(R.id.ivMessageBack).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMessageBack:
                onBackFragment();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackFragment() {
        // After the base back handling, showMenu is called on StationMainActivity.sm.
        super.onBackFragment();
        StationMainActivity.sm.showMenu();
    }

    /**
     * This handler receives SUCCEED, LOAD_FAIL and JSON_PARSE_ERROR for this fragment's
     * requests.
     */
    public StationHandler getHandler() {
        return systemFeedHandler;
    }
}
