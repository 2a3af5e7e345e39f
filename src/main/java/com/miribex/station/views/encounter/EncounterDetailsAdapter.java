/*
 * Feeds a list of encounter entries into a list view. Row 0 is a summary header, and later rows
 * alternate between two avatar layouts, each with a progress ring and follow badges. Tapping a row
 * positions and expands one shared pop-up held in static fields of EncounterFragment (viewPop
 * inside encounterLayout), which initPop fills with that person's details. From the pop-up, a tap
 * on the avatar sends a follow request and broadcasts the change. The go button, or a tap on an
 * already followed avatar, opens that person's profile through the hosting StationMainActivity.
 * Because the pop-up is one shared view, each show call rewrites its texts and icons before making
 * it visible.
 */
package com.miribex.station.views.encounter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircularBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.EncounterDetails;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.utils.MyImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EncounterDetailsAdapter extends BaseAdapter {

	/**
	 * Holds the profile fragment last opened by gotoMyinfo; each call replaces it.
	 */
	private StationMyInfo myInfo = null;

	private Context context;

	/**
	 * Scaled pixels per unit from the display metrics, used by showPopView to turn the fixed 25
	 * and 20 offsets into pixels.
	 */
	private float density;

	/**
	 * Internal copy whose index 0 repeats the first given item to back the header row, so every
	 * real entry sits one position later than in the caller's list.
	 */
	private List<EncounterDetails> list;

	private LayoutInflater inflater;

	private DisplayImageOptions options;

	private AccountPreference preference;

	/**
	 * The given list must hold at least one item, because list.get(0) throws on an empty list.
	 * Adding or removing items in the caller's list later does not change what this adapter shows,
	 * but the item objects themselves are shared.
	 */
	public EncounterDetailsAdapter(Context context, List<EncounterDetails> list) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().scaledDensity;

		// With three entries passed in, the copy holds four (the header duplicate plus the three),
		// and getCount returns 4.
		this.list = new ArrayList<EncounterDetails>();
		this.list.add(list.get(0));
		this.list.addAll(list);
		inflater = LayoutInflater.from(context);
		preference = new AccountPreference(context);

		// Avatars fall back to the default icon when the URI is empty or loading fails; RGB_565
		// stores two bytes per pixel instead of four.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_avatar_icon)
				.showImageOnFail(R.drawable.default_avatar_icon).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565);

		// Crops each loaded avatar to a circle before display.
		builder.displayer(new CircularBitmapDisplayer());

		options = builder.build();
	}

	@Override
	public int getCount() {
		// Includes the header row, so it is one more than the number of entries.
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
	public int getViewTypeCount() {
		// Must match the distinct values returned by getItemViewType: 0 for the header, and 1 and
		// 2 for the two row layouts.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// The header, the high and the low layout: a recycled view comes back to its own kind.
		return position == 0 ? 0 : 1 + position % 2;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder holder;
		final EncounterDetails details = list.get(position);
		// The list hands back a recycled view only for the same view type, so a holder read from
		// the tag has the fields its layout filled.
		if (view == null) {
			holder = new ViewHolder();
			// Even positions above zero get the high layout and odd ones the low, matching types 1
			// and 2 from getItemViewType; for example, position 4 is high and 5 is low.
			if (position % 2 == 0) {
				if (position == 0) {
					// Inflated without a parent, so the list supplies its own layout params when
					// it attaches the view.
					view = inflater.inflate(R.layout.encounter_details, null);
					holder.tvAddress = (TextView) view.findViewById(R.id.tvAddress);
					holder.tvMeetPople = (TextView) view.findViewById(R.id.tvMeetPople);
					holder.tvMeetTime = (TextView) view.findViewById(R.id.tvMeetTime);
					view.setTag(holder);
				} else {
					view = inflater.inflate(R.layout.encounter_details_high, null);
					// llAll is the row container that receives the click listener set below.
					holder.view = view.findViewById(R.id.llAll);
					holder.ivPhoto = (ImageView) view.findViewById(R.id.ivAvar);
					holder.ivFocus = (ImageView) view.findViewById(R.id.ivAvarFocus);
					holder.followImageView = (ImageView) view.findViewById(R.id.im_follow);
					holder.starImageView = (ImageView) view.findViewById(R.id.im_station_star);
					holder.imageView = (MyImageView) view.findViewById(R.id.ivAvarDisappear);
					view.setTag(holder);
				}
			} else {
				view = inflater.inflate(R.layout.encounter_details_low, null);
				holder.view = view.findViewById(R.id.llAll);
				holder.ivPhoto = (ImageView) view.findViewById(R.id.ivAvar);
				holder.ivFocus = (ImageView) view.findViewById(R.id.ivAvarFocus);
				holder.followImageView = (ImageView) view.findViewById(R.id.im_follow);
				holder.starImageView = (ImageView) view.findViewById(R.id.im_station_star);
				holder.imageView = (MyImageView) view.findViewById(R.id.ivAvarDisappear);
				view.setTag(holder);
			}
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// set data
		int sweep = details.getMeet_status_percent() * 360 / 100;
		if (position == 0) {
			holder.tvAddress.setText(details.getMeet_group_name());
			// list.size() - 1 leaves out the duplicated header item, so it equals the number of
			// entries passed in.
			holder.tvMeetPople.setText("遇见" + (list.size() - 1) + "人");
			holder.tvMeetTime.setText(details.getMeetTimeStr());
		} else {
			ImageLoader.getInstance().displayImage(details.getAvatar(), holder.ivPhoto,
					options);
			// Every visibility below is set in both branches because a recycled row may still show
			// the previous item's badges.
			if (details.isStar()) {
				holder.starImageView.setVisibility(View.VISIBLE);
				// getSex must not be null here; showPopView fills in an empty sex only when a
				// pop-up is opened.
				if (details.getSex().equals("male")) {
					holder.starImageView.setBackgroundResource(R.drawable.station_male_star_big);
				} else {
					holder.starImageView.setBackgroundResource(R.drawable.station_female_star_big);
				}
			} else {
				holder.starImageView.setVisibility(View.GONE);
			}
			if (details.isFocus()) {
				holder.ivFocus.setVisibility(View.VISIBLE);
				holder.followImageView.setVisibility(View.VISIBLE);
			} else {
				holder.ivFocus.setVisibility(View.GONE);
				holder.followImageView.setVisibility(View.GONE);
			}
			// A zero ring hides the progress view, and the row still opens the pop-up on click.
			if (sweep <= 0) {
				holder.imageView.setVisibility(View.GONE);
				holder.view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showAnimationView(holder, position, details);
					}
				});
			} else if (sweep >= 360) {
				// With a full ring and no follow, the ring is drawn and the row keeps no click
				// listener from an earlier item.
				if (!details.isFocus()) {
					holder.imageView.setVisibility(View.VISIBLE);
					holder.imageView.setMaxSweep(360);
					holder.view.setOnClickListener(null);
				} else {
					holder.imageView.setVisibility(View.GONE);
					holder.view.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							showAnimationView(holder, position, details);
						}
					});
				}
			} else {
				// A partial ring, for example sweep 180, is drawn to that angle unless the person
				// is followed, and the row stays clickable either way.
				if (!details.isFocus()) {
					holder.imageView.setVisibility(View.VISIBLE);
					holder.imageView.setMaxSweep(sweep);
				} else {
					holder.imageView.setVisibility(View.GONE);
				}
				holder.view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showAnimationView(holder, position, details);
					}
				});
			}
		}
		return view;
	}

	private void showAnimationView(ViewHolder holder, int position,
			EncounterDetails details) {
		// Stops any running pop-up animation and hides the shared layout before showIndicator
		// decides how to show it again.
		EncounterFragment.viewPop.clearAnimation();
		if (EncounterFragment.encounterLayout.getVisibility() == View.VISIBLE) {
			EncounterFragment.encounterLayout.setVisibility(View.GONE);
		}
		showIndicator(details, holder, position);
	}

	private void showIndicator(EncounterDetails details, ViewHolder holder,
			final int position) {
		// A followed person opens the profile if the shared layout is still showing; otherwise the
		// pop-up is placed next to the row.
		if (details.isFocus()) {
			holder.ivFocus.setVisibility(View.VISIBLE);
			holder.followImageView.setVisibility(View.VISIBLE);
			if (EncounterFragment.encounterLayout.getVisibility() == View.VISIBLE) {
				EncounterFragment.viewPop.clearAnimation();
				EncounterFragment.encounterLayout.setVisibility(View.GONE);
				gotoMyinfo(details.getId());
			} else {
				EncounterFragment.viewPop.clearAnimation();
				EncounterFragment.encounterLayout.setVisibility(View.GONE);
				showPopView(holder.view, details, position);
			}

		} else {
			// For anyone not followed, the layout is made visible and filled before the row's
			// follow badges are hidden.
			EncounterFragment.viewPop.clearAnimation();
			EncounterFragment.encounterLayout.setVisibility(View.VISIBLE);
			showPopView(holder.view, details, position);
			holder.ivFocus.setVisibility(View.GONE);
			holder.followImageView.setVisibility(View.GONE);
		}
	}

	/*** 弹出详情连接框 ****/
	private void showPopView(final View holderView, final EncounterDetails details,
			final int position) {
		final int[] location = { -1, -1 };
		// getLocationInWindow writes the row's window x into index 0 and its y into index 1, in
		// pixels.
		holderView.getLocationInWindow(location);

		String sex = details.getSex();
		// An empty sex is replaced by male on the shared item itself, so it stays set for initPop
		// and later row draws.
		if (Utils.isEmpty(sex)) {
			details.setSex("male");
		}
		initPop(EncounterFragment.encounterLayout, details);
		int y = 0;
		// The pop-up is raised above the row top by 25 units on even (high) rows and by 20 on odd
		// (low) rows; with y 400 and density 2, that gives 350 or 360.
		if (position % 2 == 0) {
			y = (int) (location[1] - 25 * density);
		} else {
			y = (int) (location[1] - 20 * density);
		}
		int x = location[0];
		// The cast requires viewPop to sit in a RelativeLayout; its top and left margins move it
		// to the computed spot.
		final RelativeLayout.LayoutParams lParams = (LayoutParams) EncounterFragment.viewPop
				.getLayoutParams();
		lParams.setMargins(x, y, 0, 0);
		EncounterFragment.viewPop.setLayoutParams(lParams);
		Utils.expand(EncounterFragment.viewPop);

	}

	/**
	 * Refills the texts and icons of the shared pop-up for this person; the go button listener is
	 * replaced each time, so it always opens this item's profile.
	 */
	private void initPop(final View expandedView, final EncounterDetails details) {
		final int id = details.getId();
		((TextView) expandedView.findViewById(R.id.tvAvarName)).setText(details
				.getScreen_name());

		if (details.getSex().equals("male")) {
			expandedView.findViewById(R.id.ivSexEn).setBackgroundDrawable(
					context.getResources().getDrawable(R.drawable.small_men));
		} else {
			expandedView.findViewById(R.id.ivSexEn).setBackgroundDrawable(
					context.getResources().getDrawable(R.drawable.small_women));
		}
		((TextView) expandedView.findViewById(R.id.tvAgeEn)).setText(""
				+ details.getAge());
		((TextView) expandedView.findViewById(R.id.tvMeetCountEn)).setText("相遇"
				+ details.getMeet_count() + "次");
		expandedView.findViewById(R.id.btGo).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gotoMyinfo(id);
			}
		});

		ImageView starImageView = (ImageView) expandedView
				.findViewById(R.id.im_station_star);
		if (details.isStar()) {
			starImageView.setVisibility(View.VISIBLE);
			if (details.getSex().equals("male")) {
				starImageView.setBackgroundResource(R.drawable.station_male_star_big);
			} else {
				starImageView.setBackgroundResource(R.drawable.station_female_star_big);
			}
		} else {
			starImageView.setVisibility(View.GONE);
		}

		// A followed person shows the focus badges; otherwise the ivFAvarTouch prompt is shown,
		// and showPopAnimationView uses that prompt's visibility to decide whether a tap follows.
		if (details.isFocus()) {
			expandedView.findViewById(R.id.ivFAvarTouch).setVisibility(View.GONE);
			expandedView.findViewById(R.id.ivFAvarFocus).setVisibility(View.VISIBLE);
			expandedView.findViewById(R.id.im_follow).setVisibility(View.VISIBLE);
		} else {
			expandedView.findViewById(R.id.ivFAvarTouch).setVisibility(View.VISIBLE);
			expandedView.findViewById(R.id.ivFAvarFocus).setVisibility(View.GONE);
			expandedView.findViewById(R.id.im_follow).setVisibility(View.GONE);

		}
		// Same degrees formula as in getView; in each branch that sets listeners, the avatar and
		// the prompt get the same tap handler.
		int sweep = details.getMeet_status_percent() * 360 / 100;
		if (sweep <= 0) {
			expandedView.findViewById(R.id.ivFAvar).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							showPopAnimationView(expandedView, details);

						}
					});
			expandedView.findViewById(R.id.ivFAvarTouch).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							showPopAnimationView(expandedView, details);

						}
					});

		} else if (sweep >= 360) {
			if (details.isFocus()) {
				expandedView.findViewById(R.id.ivFAvar).setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								showPopAnimationView(expandedView, details);
							}
						});
				expandedView.findViewById(R.id.ivFAvarTouch).setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								showPopAnimationView(expandedView, details);
							}
						});
			}
		} else {
			expandedView.findViewById(R.id.ivFAvar).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							showPopAnimationView(expandedView, details);
						}
					});
			expandedView.findViewById(R.id.ivFAvarTouch).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							showPopAnimationView(expandedView, details);
						}
					});
		}
		// Returning true keeps touches on this layer from reaching the list beneath it.
		expandedView.findViewById(R.id.lllllier).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// consume touches on the pop layer
				return true;
			}
		});

		expandedView.clearAnimation();
		expandedView.setVisibility(View.VISIBLE);
	}

	/**
	 * Handles a tap on the pop-up avatar. Followed people go to their profile while the shared
	 * layout is showing; others are followed when the prompt is visible, or get the prompt back
	 * otherwise.
	 */
	private void showPopAnimationView(final View expandedView,
			final EncounterDetails details) {
		if (details.isFocus()) {
			expandedView.findViewById(R.id.ivFAvarFocus).setVisibility(View.VISIBLE);
			expandedView.findViewById(R.id.im_follow).setVisibility(View.VISIBLE);
			expandedView.findViewById(R.id.ivFAvarTouch).setVisibility(View.GONE);
			if (EncounterFragment.encounterLayout.getVisibility() == View.VISIBLE) {
				EncounterFragment.viewPop.clearAnimation();
				EncounterFragment.encounterLayout.setVisibility(View.GONE);
				gotoMyinfo(details.getId());
			}
		} else {
			expandedView.findViewById(R.id.ivFAvarFocus).setVisibility(View.GONE);
			expandedView.findViewById(R.id.im_follow).setVisibility(View.GONE);
			if (expandedView.findViewById(R.id.ivFAvarTouch).getVisibility() == View.VISIBLE) {
				// 请求网络
				Map<String, String> focusParams = new HashMap<String, String>();
				// The request carries the person's id and the stored token; Utils.getSign builds
				// the posted URL from the follow endpoint and these parameters.
				focusParams.put("uid", "" + details.getId());
				focusParams.put("token", preference.getToken());
				String focusUrl = Utils.getSign(GlobalData.FOCUSUSER, focusParams);
				RequestParams requestParams = new RequestParams(focusParams);
				// No response handler is given, so the lines below mark the follow at once,
				// whatever the server answers.
				StationHttpClient.post(focusUrl, requestParams, null);
				// Sets the flag on the shared item, so the row's next draw shows follow badges and
				// a second tap takes the profile path.
				details.setFocus(true);
				expandedView.findViewById(R.id.ivFAvarFocus)
						.setVisibility(View.VISIBLE);
				expandedView.findViewById(R.id.im_follow).setVisibility(View.VISIBLE);
				expandedView.findViewById(R.id.ivFAvarTouch).setVisibility(View.GONE);
				// Other receivers learn of the follow through this broadcast, which carries the
				// person's id under indexID.
				Intent intent = new Intent("notifyfocus");
				intent.putExtra("indexID", details.getId());
				context.sendBroadcast(intent);
			} else {
				expandedView.findViewById(R.id.ivFAvarTouch)
						.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Header rows fill only the three text fields and item rows fill the rest, so which fields are
	 * set depends on the view type.
	 */
	private final class ViewHolder {
		View view;
		TextView tvAddress, tvMeetPople, tvMeetTime;
		ImageView ivFocus, ivPhoto,followImageView;
		ImageView starImageView;
		MyImageView imageView;
	}

	private void gotoMyinfo(int id) {
		// Nothing happens unless the adapter was built with a StationMainActivity context.
		if (context instanceof StationMainActivity) {
			if (myInfo != null) {
				myInfo = null;
			}
			BaseFragment fragment = ((StationMainActivity) context)
					.getCurrentFragment();
			// The new profile fragment gets the id and the currently shown fragment, then replaces
			// it through switchContent; a click event is logged afterwards.
			myInfo = new StationMyInfo(id, fragment);
			((StationMainActivity) context).switchContent(fragment, myInfo);
			// 友盟统计
			UmengUtils.onEvent(context,
					UmengUtils.UMENG_EVENT_ID.ClickUserAvatarImage);
		}
	}
}
