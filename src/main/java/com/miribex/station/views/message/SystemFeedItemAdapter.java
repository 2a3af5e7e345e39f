/*
 * Binds system feed entries to rows showing time, content and an optional image, reusing row views
 * through a ViewHolder. A tap on a row depends on the entry's target type. When it is empty and
 * there is an image URL, the image opens in an ImageDialog, and any previous dialog is cancelled
 * first, so only one is kept. When it is "user" and the context is a StationMainActivity, the
 * activity switches from its current fragment to a StationMyInfo for the target id. Any other
 * target type does nothing.
 */
package com.miribex.station.views.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.bean.message.SystemFeedVO;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;

import java.util.List;

/**
 * 消息箱系统消息
 */
public class SystemFeedItemAdapter extends BaseAdapter{

    /**
     * Must be a StationMainActivity for "user" taps to navigate; image dialogs work with any
     * context.
     */
    private Context mContext;
    private LayoutInflater inflater;

    private List<SystemFeedVO> feedInfoList;

    /**
     * One dialog shared by all rows; it holds the last image opened from any row.
     */
    private ImageDialog dialog = null;

    /**
     * Holds the last profile screen opened from this adapter.
     */
    private StationMyInfo stationMyInfo = null;

    //系统消息跳转目标类型：user为个人中心
    private static final String TARGET_USER = "user";

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions options = null;

    public SystemFeedItemAdapter(Context context, List<SystemFeedVO> feedInfoList) {
        this.mContext = context;
        this.feedInfoList = feedInfoList;
        inflater = LayoutInflater.from(mContext);

        // Rectangular options with ic_stub for loading, empty URI and failure.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_stub)
                .showImageOnFail(R.drawable.ic_stub)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        // The list is not checked for null, so callers must pass a list; SystemFeedFragment passes
        // the one inside its SystemFeedInfoList.
        return feedInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return feedInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when rows are inserted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.message_feed_system_item_layout, null);
            holder.tv_times = (TextView) convertView.findViewById(R.id.tv_times);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.photoImageView = (ImageView) convertView.findViewById(R.id.im_photo);
            holder.lvSystemFeedLayout = convertView.findViewById(R.id.lvSystemFeedLayout);

            // The holder rides in the tag so recycled rows skip the lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SystemFeedVO feedVO = feedInfoList.get(position);

        holder.tv_times.setText(feedVO.getCreate_time_str());
        holder.tv_content.setText(feedVO.getContent());

        String imageUrl =  feedVO.getImage_url() ;
        // Visibility is set both ways because a recycled row may carry the previous entry's image.
        if (Utils.isEmpty(imageUrl)) {
            holder.photoImageView.setVisibility(View.GONE);
        } else {
            holder.photoImageView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(imageUrl, holder.photoImageView, options);
        }

        //条目点击
        holder.lvSystemFeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty target type means the tap only shows the image; an empty image URL
                // leaves the tap without effect.
                if(Utils.isEmpty(feedVO.getTarget_type())){
                    // Read again at tap time from the entry this listener captured.
                    String imageUrl =  feedVO.getImage_url() ;
                    if(!Utils.isEmpty(imageUrl)) {
                        // The earlier dialog is cancelled before a new one is made, so two never
                        // stack.
                        if(dialog!=null){
                            dialog.cancel();
                            dialog = null;
                        }
                        dialog = new ImageDialog(mContext, imageUrl);
                        dialog.show();
                    }
                }else if(TARGET_USER.equals(feedVO.getTarget_type())) {
                    if ( mContext instanceof StationMainActivity) {
                        StationMainActivity activity = (StationMainActivity)mContext;
                        // The fragment on screen becomes the one StationMyInfo is opened from.
                        BaseFragment fragment = activity.getCurrentFragment();
                        if (stationMyInfo != null) {
                            stationMyInfo = null;
                        }
                        stationMyInfo = new StationMyInfo(feedVO.getTarget_id(), fragment);
                        activity.switchContent(fragment, stationMyInfo);
                        UmengUtils.onEvent(mContext, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Caches a row's child views, including the clickable layout that receives the tap listener.
     */
    private final class ViewHolder {
        TextView tv_times;
        TextView tv_content;
        ImageView photoImageView;
        View lvSystemFeedLayout;
    }
}
