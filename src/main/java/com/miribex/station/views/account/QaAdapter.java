/*
 * Adapts a list of QAinfo entries to list rows, each showing date, group name, question and an
 * answer. When getPhotos is empty the answer is shown as text; otherwise it is an image loaded
 * through Universal Image Loader. Tapping an image answer opens an ImageDialog over every image
 * answer in list order, starting at the tapped one. addDatas appends and removes duplicates while
 * keeping first-seen order, and clear empties the list. Both call notifyDataSetChanged. The
 * constructor stores the caller's list itself, so these methods change that same list object.
 */
package com.miribex.station.views.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.bean.PhotoInfo;
import com.miribex.station.bean.QAinfo;
import com.miribex.station.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class QaAdapter extends BaseAdapter implements ListAdapter {
    private Context mContext = null;
    /**
     * Holds at most one open image viewer, which openImageShow replaces on each tap.
     */
    private ImageDialog imageDialog = null;

    private List<QAinfo> lists;
    private LayoutInflater inflater;
    /**
     * The library's process-wide singleton, shared by every adapter that calls getInstance.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions options = null;

    public QaAdapter(Context context, List<QAinfo> lists) {
        mContext = context;
        this.lists = lists;
        inflater = LayoutInflater.from(context);
        setImageOptions();
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when addDatas removes duplicates or clear empties
        // the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Rows are recycled: a new row is inflated only when the list offers no old view, and its
        // child views are cached in the tag so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.myinfo_qalayout, null);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
            holder.tvQuestion = (TextView) convertView.findViewById(R.id.tvQuestion);
            holder.tvAnswer = (TextView) convertView.findViewById(R.id.tvAnswer);
            holder.ivAnswer = (ImageView) convertView.findViewById(R.id.ivAnswer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        QAinfo qaInfo = lists.get(position);
        holder.tvDate.setText(qaInfo.getCreate_time_str());
        holder.tvGroupName.setText(qaInfo.getGroupName());
        holder.tvQuestion.setText(qaInfo.getQuestion());
        String image = qaInfo.getPhotos();
        // Both visibilities are set on every bind because a recycled row may still show the other
        // answer form from its previous item.
        if (Utils.isEmpty(image)) {
            holder.tvAnswer.setText(qaInfo.getContent());
            holder.tvAnswer.setVisibility(View.VISIBLE);
            holder.ivAnswer.setVisibility(View.GONE);
        } else {
            imageLoader.displayImage(image, holder.ivAnswer, options);
            holder.tvAnswer.setVisibility(View.GONE);
            holder.ivAnswer.setVisibility(View.VISIBLE);
            // A fresh listener captures this bind's final position, replacing the one left on a
            // recycled row.
            holder.ivAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImageShow(position);
                }
            });
        }

        return convertView;
    }


    private void setImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // One stub drawable covers loading, empty URI and failure. RGB_565 uses 2 bytes per pixel
        // instead of 4 for ARGB_8888. RoundedBitmapDisplayer(5) rounds corners with a radius of 5
        // pixels.
        builder.showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_stub).showImageOnFail(R.drawable.ic_stub)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(5))
                .bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();
    }

    private final class ViewHolder {
        TextView tvDate;
        TextView tvGroupName;
        TextView tvQuestion;
        TextView tvAnswer;
        ImageView ivAnswer;
    }

    /**
     * A null argument changes nothing but still triggers a refresh.
     */
    public void addDatas(List<QAinfo> lists) {
        if (this.lists == null) {
            this.lists = new ArrayList<QAinfo>();
        }
        if (null != lists) {
            this.lists.addAll(lists);
            // Deduplicates the whole list, not only the new part, so duplicates already present
            // are dropped too.
            removeDuplicateWithOrder(this.lists);
        }
        notifyDataSetChanged();
    }

    // 通过 HashSet 的元素惟一性来解决
    private void removeDuplicateWithOrder(List<QAinfo> lists) {
        if (lists == null || lists.size() == 0) {
            return;
        }
        Set<QAinfo> set = new HashSet<QAinfo>();
        List<QAinfo> newList = new ArrayList<QAinfo>();
        for (Iterator<QAinfo> iter = lists.iterator(); iter.hasNext(); ) {
            QAinfo element = iter.next();
            // HashSet.add returns false for an element equal to one already seen, so only first
            // occurrences are kept. This relies on QAinfo's equals and hashCode; e.g. [A, B, A, C]
            // becomes [A, B, C].
            if (set.add(element)) {
                newList.add(element);
            }
        }
        // Refilling in place keeps the same list object that getView and the caller's reference
        // read.
        lists.clear();
        lists.addAll(newList);
    }

    /**
     * Synchronized on the adapter instance; addDatas is not, so the lock orders clear only against
     * other synchronized calls.
     */
    public synchronized void clear() {
        if (null != lists) {
            lists.clear();
            notifyDataSetChanged();
        }
    }

    private void openImageShow(int position) {
        // Maps a row index to an index among image rows only. With rows 0 text, 1 image, 2 text
        // and 3 image, tapping row 3 builds two photos and sets currentPosition to 1.
        int currentPosition = 0;
        ArrayList<PhotoInfo> photoInfoList = new ArrayList<PhotoInfo>();
        for (int i = 0; i < lists.size(); i++) {
            if (!Utils.isEmpty(lists.get(i).getPhotos())) {
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.setImageUrl(lists.get(i).getPhotos());
                photoInfoList.add(photoInfo);
                if (i == position) {
                    currentPosition = photoInfoList.size() - 1;
                }
            }
        }
        // Any earlier viewer is cancelled first, so only the newest ImageDialog stays referenced.
        if (imageDialog != null) {
            imageDialog.cancel();
            imageDialog = null;
        }
        imageDialog = new ImageDialog(mContext, photoInfoList, currentPosition);
        imageDialog.show();
    }
}
