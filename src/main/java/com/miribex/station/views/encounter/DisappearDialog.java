/*
 * Shows a borderless dialog containing a grid of images, one per URL in the given list, each drawn
 * as a circle through Universal Image Loader. The constructor builds the display options before
 * calling init. This order matters because the inner adapter's getView reads the outer options
 * field. init sets the grid adapter and sizes the window to the intrinsic size of the
 * encounter_lostpeoplebg drawable with a dim amount of zero.
 */
package com.miribex.station.views.encounter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;

import java.util.List;

/**
 * 互动退出GridView
 */
public class DisappearDialog extends Dialog {
    private Context context;
    private GridView gridView;
    private List<String> list;
    private DisplayImageOptions options;
    private int disappearedStation;

    public DisappearDialog(Context context, List<String> list, int disappearedStation) {
        super(context, R.style.myDisDialog);
        this.context = context;
        this.list = list;
        this.disappearedStation = disappearedStation;
        // Must precede setContentView, since window features cannot be requested once content is
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
        setContentView(R.layout.disappear_dialog);
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // default_myinfo is shown while loading, for an empty URI and on failure. RGB_565 halves
        // per-pixel memory compared with ARGB_8888.
        builder.showStubImage(R.drawable.default_myinfo)
                .showImageForEmptyUri(R.drawable.default_myinfo).showImageOnFail(R.drawable.default_myinfo)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565);
        builder.displayer(new CircularBitmapDisplayer());
        options = builder.build();
        init();
    }

    private void init() {
        gridView = (GridView) findViewById(R.id.gvDis);
        // The adapter keeps the same list reference passed to the dialog, so it shows whatever
        // that list holds when rows bind.
        DialogAdapter adapter = new DialogAdapter(context, list);
        gridView.setAdapter(adapter);

        // 获取对话框背景图片
        Window window = getWindow();
        Drawable drawable = context.getResources().getDrawable(R.drawable.encounter_lostpeoplebg);
        // 获取对话框当前的参数值
        WindowManager.LayoutParams params = window.getAttributes();
        // 宽高与背景图片一致
        params.height = drawable.getIntrinsicHeight();
        params.width = drawable.getIntrinsicWidth();
        // With dimAmount 0, the FLAG_DIM_BEHIND added below leaves the content behind the dialog
        // undimmed.
        params.dimAmount = 0.0f;// 去除暗淡效果
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Non-static inner class, so getView can reach the enclosing dialog's options.
     */
    private class DialogAdapter extends BaseAdapter {
        private List<String> list;
        private LayoutInflater inflater;

        public DialogAdapter(Context context, List<String> list) {
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Reuses recycled cells, caching the ImageView in the tag and inflating only when no
            // old cell is offered.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.iamges, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iamge);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A URL is loaded on every bind, including onto recycled cells, replacing the previous
            // image.
            ImageLoader.getInstance().displayImage(list.get(position), holder.imageView, options);
            return convertView;
        }

        private final class ViewHolder {
            private ImageView imageView;
        }
    }
}
