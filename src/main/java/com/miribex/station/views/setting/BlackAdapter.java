/*
 * Lists blocked users in rows with name, meet count, age, a sex icon and a round avatar, and lets
 * each row be unblocked or opened. The unblock button shows a progress dialog and posts the user
 * id and token to the unblock endpoint. The reply is turned into a message for the inner
 * BlackHandler, which closes the dialog and removes the row. The adapter keeps its own copy of the
 * rows: the constructor copies the given list, addDatas appends later pages and removes repeats,
 * and clear empties it.
 */
package com.miribex.station.views.setting;

import android.content.Context;
import android.graphics.Bitmap.Config;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.Black;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.utils.StationProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlackAdapter extends BaseAdapter {
	/**
	 * Message code that carries an unblock reply from the HTTP callback to BlackHandler.
	 */
	private static final int GET_UNBLOCK_SUCCESS = 1011;

	private LayoutInflater inflater;
	private Context context;
	private List<Black> lists;
	private DisplayImageOptions options;
	private BlackHandler handler;
	private AccountPreference preference;
	/**
	 * Made in the constructor, set to null by BlackHandler after each reply and rebuilt by the
	 * next unblock click.
	 */
	private StationProgressDialog dialog = null;
	/**
	 * Holds the last profile view opened from an avatar tap; each tap replaces it.
	 */
	private StationMyInfo info = null;

	public BlackAdapter(Context context,List<Black> lists){
		this.context = context;
		// Copying into a new list means later changes to the caller's list do not reach the rows,
		// and removals here do not touch the caller's list.
		this.lists = new ArrayList<Black>();
		this.lists.addAll(lists);
		preference = new AccountPreference(context);
		inflater = LayoutInflater.from(context);
		// Avatars show default_myinfo while loading, for an empty URI and on failure, are
		// downsampled by an integer factor, decoded as RGB_565 and drawn as circles.
		Builder builder = new DisplayImageOptions.Builder();
		builder.showStubImage(R.drawable.default_myinfo)
				.showImageForEmptyUri(R.drawable.default_myinfo)
				.showImageOnFail(R.drawable.default_myinfo)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Config.RGB_565);
		builder.displayer(new CircularBitmapDisplayer());
		options = builder.build(); 
		handler = new BlackHandler(context);
		dialog = new StationProgressDialog(context);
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled row views keep their holder in the tag, so findViewById runs only when a row is
		// first inflated.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.myinfo_black, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvMeet = (TextView) convertView.findViewById(R.id.tvMeet);
			holder.tvAge = (TextView) convertView.findViewById(R.id.tvAge);
			holder.ivTou = (ImageView) convertView.findViewById(R.id.ivTou);
			holder.ivMale = (ImageView) convertView.findViewById(R.id.ivMale);
			holder.btCancle = (Button) convertView.findViewById(R.id.btCancle);
	
			convertView.setTag(holder);
		} else {
			holder  = (ViewHolder) convertView.getTag();
		}
		
		// black is captured for this row's click listeners. It goes out with the request and comes
		// back with the reply to pick the row to remove, wherever that row stands by then.
		final Black black = lists.get(position);
		holder.tvName.setText(black.getUser_name());
		holder.tvMeet.setText("相遇"+black.getViews_count()+"次");
		holder.tvAge.setText(black.getUser_age()+"");
		// An empty sex value or "male" gives the male icon; any other non-empty value, for example
		// "female", gives the female icon.
		String userSex = black.getUser_sex();
		if(!Utils.isEmpty(userSex) && (!userSex.equals("male")))//女
		{
			holder.ivMale.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mystation_female_icon));
		}else{
			holder.ivMale.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mystation_male_icon));
		}
		ImageLoader.getInstance().displayImage(black.getUser_avatar(), holder.ivTou,options);
		// Listeners are set again on every call because a recycled row view may now show a
		// different position, and the old listeners would still hold the previous black.
		holder.btCancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog == null)
				{
					dialog = new StationProgressDialog(context);
				}
				dialog.show();
				// The signed URL is built from the unblock endpoint and these same parameters,
				// which are also sent as the POST body.
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", black.getUser_id()+"");
				params.put("token", preference.getToken());
				String url=Utils.getSign(GlobalData.UNBLOCKUSER, params);
				RequestParams httpParams = new RequestParams(params);
				StationHttpClient.post(url, httpParams, new StationAsyncHttpResponseHandler(){

					@Override
					public void onSuccess(String data) {
						super.onSuccess(data);
						MessageInfo info = StationHttpClient.getHttpMessage(data);
						if(MessageCheck.isAvailabe(info, handler))
						{
							// the result travels as arg1 (1 for a "true" reply), the row as the object
							Message message = handler.obtainMessage(GET_UNBLOCK_SUCCESS, info.getData().contains("true") ? 1 : 0, 0, black);
							handler.sendMessage(message);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// A failed request is reported as a network timeout. BlackHandler then
						// closes the dialog and leaves the list unchanged.
						handler.sendEmptyMessage(StationHandler.NETWORK_TIMEOUT);
					}
					
				});
			}
		});
		
		holder.ivTou.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only works inside StationMainActivity; in any other context the tap does
				// nothing.
				if (context instanceof StationMainActivity) {
					BaseFragment fragment = ((StationMainActivity) context)
							.getCurrentFragment();
					if(info!=null){
						info = null;
					}
					info = new StationMyInfo(black.getUser_id(), fragment);
					((StationMainActivity) context).switchContent(fragment, info);
					UmengUtils.onEvent(context, UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
				}
			}
		});
		return convertView;	
	}
	
	/**
	 * Appends the page, then drops repeated entries. The list is refreshed even when blacks is
	 * null.
	 */
	public void addDatas(List<Black> blacks) {
		if (lists == null) {
			lists = new ArrayList<Black>();
		}
		if (blacks != null) {
			lists.addAll(blacks);
			removeDuplicateWithOrder(lists);
		}
		notifyDataSetChanged();
	}
	

	// 删除ArrayList中重复元素
	private void removeDuplicateWithOrder(List<Black> blacks) {
		// Keeps the first copy of each entry in its original order, judged by Black's equals and
		// hashCode through the HashSet: [A, B, A, C] becomes [A, B, C]. The list is refilled in
		// place, so the lists field keeps the same object.
		if(blacks == null || blacks.size() == 0) return;
		Set<Black> set = new HashSet<Black>();
		List<Black> newList = new ArrayList<Black>();
		for (Iterator<Black> iter = blacks.iterator(); iter.hasNext();) {
			Black element = iter.next();
			if (set.add(element))
				newList.add(element);
		}
		blacks.clear();
		blacks.addAll(newList);
	}
	
	/**
	 * Empties the rows and refreshes the view; BlackFragment calls it before reloading the first
	 * page.
	 */
	public synchronized void clear() {
		if (lists != null) {
			lists.clear();
			notifyDataSetChanged();
		}
	}


	private final class ViewHolder{
		TextView tvName,tvMeet,tvAge;
		ImageView ivTou,ivMale;
		Button   btCancle;
	}
	private class BlackHandler extends StationHandler{

		public BlackHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Every message closes the progress dialog and drops it, so the next unblock click
			// builds a new one in onClick.
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
				dialog = null;
			}
			switch (msg.what) {
			case GET_UNBLOCK_SUCCESS:
				if(msg.arg1 == 1){
					// The row is removed by its user (Black.equals), so rows removed or added since
					// the tap do not shift it. A result without "true" leaves the list unchanged.
					lists.remove(msg.obj);
					notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		
		}
		
	}


}
