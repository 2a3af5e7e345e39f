/*
 * Hosts the station screen: a pager of three child fragments (latest posts, same-city partners,
 * across square) that cannot be swiped and is switched by a custom tab bar, plus a post button
 * that opens a photo panel. Tab clicks, a shared station-selection listener and a broadcast
 * receiver all go through the same helpers. These highlight a tab, move the pager and close the
 * across popup. The station on show is one CityStationInfo object, shared with the fresh fragment
 * and filled from account preferences. Posting a photo chains four activity results: camera or
 * album, a square crop into one temp file, the publish screen, then a reload of the two post
 * lists.
 */
package com.miribex.station.views.mystation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.activity.ShowPhotoActivity;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.GlobalPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.UmengUtils.UMENG_EVENT_ID;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.mystation.across.AcrossFragment;
import com.miribex.station.views.mystation.across.OnStationSelectedListener;
import com.miribex.station.views.mystation.allcity.AllCityFragment;
import com.miribex.station.views.mystation.fresh.FreshFragment;
import com.miribex.station.views.mystation.showphoto.CameraOrAlbumPopupWindow;
import com.miribex.station.views.mystation.showphoto.CameraOrAlbumPopupWindow.OnAlbumSelectedListener;
import com.miribex.station.views.mystation.showphoto.CameraOrAlbumPopupWindow.OnCameraSelectedListener;
import com.miribex.station.views.mystation.showphoto.CameraOrAlbumPopupWindow.OnCancelSelectedListener;
import com.miribex.station.views.utils.CustomViewPager;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

/**
 * The fragment is its own handler for tab clicks, for touches on the photo overlay and for the
 * three choices of the image chooser popup.
 */
public class StationMainFragment extends BaseFragment implements OnClickListener, OnTouchListener, OnCameraSelectedListener,
		OnAlbumSelectedListener, OnCancelSelectedListener {
	
	/**
	 * Also used as the offscreen page limit, so every page stays alive and switching tabs does not
	 * rebuild them.
	 */
	public static final int VIEWPAGER_COUNT = 3;//viewpager的数量
	/**
	 * The TYPE values are pager positions and must match the order of the fragments array built in
	 * findViews.
	 */
	public static final int TYPE_FRESH = 0;//最新动态
	public static final int TYPE_ALL_CITY = 1;//同城伙伴
	public static final int TYPE_ACROSS = 2;//穿越广场
	
	private CustomViewPager stationViewPager = null;
	private LinearLayout newsLayout = null;
	private ImageView newsImageView = null;
	private TextView newsTextView = null;
	private LinearLayout sameCityLayout = null;
	private ImageView sameCityImageView = null;
	private TextView sameCityTextView = null;
	private LinearLayout acrossLayout = null;
	private ImageView acrossImageView = null;
	private TextView acrossTextView = null;
	private LinearLayout sendLayout = null;
	private ImageView sendImageView = null;
	private RelativeLayout parentShowLayout = null;//拍照设置界面
	private LinearLayout showPhotoLayout = null;
	private AccountPreference accountPreference = null;
	private GlobalPreference globalPref = null;
	private AcrossFragment acrossFragment = null;
	private CameraOrAlbumPopupWindow choosePopupWindow = null;//选择图片上传的popupwindow

	/**
	 * One fixed file serves as camera output, crop destination and the image handed to the publish
	 * screen.
	 */
	private Uri imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));//拍照或相册的图片
	private FreshFragment freshFragment = null;
	private AllCityFragment allCityFragment = null;
	private StationChangeReceiver stationChangeReceiver = null;
	private StationSelectedListener stationSelectedListener = null;
	/**
	 * This object is shared by reference with the fresh fragment. copyInfo changes it in place,
	 * while initStationInfo replaces it with a new object and hands that one over again.
	 */
	private CityStationInfo currentStationOnShow = null;//当前展示的站点
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any view exists, so broadcasts are received for the fragment's whole
		// life until onDestroy; getActivity() must already be attached at this point.
		registerReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mystation_index, null);
		accountPreference = new AccountPreference(getActivity());
		globalPref = new GlobalPreference(getActivity());
		stationSelectedListener = new StationSelectedListener();
		findViews(view);
		setListeners();
		
		// Only the first visit opens on the same-city tab. The flag is cleared first, so later
		// visits start on the pager's default page 0.
		if (globalPref.isFirstEnterMain()) {
			globalPref.setFirstEnterMain(false);
			showAllCiyTab();
		}
		
		//统计
		UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.EnterCurrentCity);	
		
		return view;
	}
	
	@Override
	public void loadBaseData() {
		super.loadBaseData();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException, hence the null check and reset.
		if (stationChangeReceiver != null) {
			getActivity().unregisterReceiver(stationChangeReceiver);
			stationChangeReceiver = null;
		}
		super.onDestroy();
	}

	private void registerReceiver() {
		stationChangeReceiver = new StationChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("station_changed");
		filter.addAction("dongtai_refresh");
		getActivity().registerReceiver(stationChangeReceiver, filter);
	}
	
	private void findViews(View view) {
		newsLayout = (LinearLayout) view.findViewById(R.id.lv_news);
		newsImageView = (ImageView) view.findViewById(R.id.im_news);
		newsTextView = (TextView) view.findViewById(R.id.tv_news);
		sameCityLayout = (LinearLayout) view.findViewById(R.id.lv_same_city);
		sameCityImageView = (ImageView) view.findViewById(R.id.im_same_city);
		sameCityTextView = (TextView) view.findViewById(R.id.tv_same_city);
		acrossLayout = (LinearLayout) view.findViewById(R.id.lv_across);
		acrossImageView = (ImageView) view.findViewById(R.id.im_across);
		acrossTextView = (TextView) view.findViewById(R.id.tv_across);
		sendLayout = (LinearLayout) view.findViewById(R.id.lv_send);
		sendImageView = (ImageView) view.findViewById(R.id.im_send);
		parentShowLayout = (RelativeLayout) view.findViewById(R.id.lv_parent_show);
		showPhotoLayout = (LinearLayout) view.findViewById(R.id.lv_show_photo);
		stationViewPager = (CustomViewPager) view.findViewById(R.id.pager_mystation);
		stationViewPager.setOffscreenPageLimit(VIEWPAGER_COUNT);  //设置预加载
		// With swiping off, pages change only through setCurrentItem calls, and those calls turn
		// the scroll animation off.
		stationViewPager.setPagingEnabled(false);//设置viewpager不可滑动
		freshFragment = new FreshFragment();
		// Must run after freshFragment is created, because it hands the new station object to that
		// fragment.
		initStationInfo();//初始化站点信息
		allCityFragment = new AllCityFragment();
		// The fresh and across fragments report station and tab choices through the same listener
		// instance.
		freshFragment.setStationSelectedListener(stationSelectedListener);
		acrossFragment = new AcrossFragment(stationSelectedListener);
		
		Fragment[] fragments = {freshFragment, allCityFragment, acrossFragment};
		TabFragmentPagerAdapter mAdapter = new TabFragmentPagerAdapter(getActivity().getSupportFragmentManager(), fragments);
		stationViewPager.setAdapter(mAdapter);

		// This fragment is passed as the camera, album and cancel listener, so popup choices
		// arrive in OnCameraSelected, OnAlbumSelected and OnCancelSelected.
		choosePopupWindow = new CameraOrAlbumPopupWindow(getActivity(), view, this, this, this);//图片选择的提示框
	}
	
	/**
	 * 初始化站点信息
	 */
	private void initStationInfo() {
		// A new object is made on each call, so the fresh fragment must be given the new
		// reference.
		currentStationOnShow = new CityStationInfo();
		resetStationInfo(currentStationOnShow);
		freshFragment.setCurrentStationOnShow(currentStationOnShow);
	}
	
	/**
	 * 重置站点信息
	 */
	private void resetStationInfo(CityStationInfo stationInfoToReset) {
		if (stationInfoToReset != null) {
			// A station id that does not parse as an integer is logged and leaves the city id as
			// it was, while the name and pinyin are still overwritten. For example, an id of "abc"
			// keeps the old city with the new name.
			try {
				stationInfoToReset.setCity(Integer.valueOf(accountPreference.getCurrentStationId()));			
			} catch (Exception e) {
				Logcat.e("", e.getMessage());
			}
			stationInfoToReset.setCity_name(accountPreference.getCurrentStationName());
			stationInfoToReset.setCity_name_pinyin(accountPreference.getCurrentStationNamePY());
		}
	}
	
	private void setListeners(){
		newsLayout.setOnClickListener(this);
		sameCityLayout.setOnClickListener(this);
		acrossLayout.setOnClickListener(this);
		sendLayout.setOnClickListener(this);
		parentShowLayout.setOnTouchListener(this);
		showPhotoLayout.setOnClickListener(this);
	}
	
	/**
	 * 设置当前选择的item
	 */
	private void setItemSelected(int curIndex) {
		// Takes a view id, not a TYPE index. Each of the three tabs is checked separately, so an
		// id that matches none of them, such as lv_send, clears all three highlights.
		if (curIndex == R.id.lv_news) {
			newsImageView.setBackgroundResource(R.drawable.tab_news_selected);
			newsTextView.setTextColor(Color.WHITE);
		} else {
			newsImageView.setBackgroundResource(R.drawable.tab_news);
			newsTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
		}
		
		if (curIndex == R.id.lv_same_city) {
			sameCityImageView.setBackgroundResource(R.drawable.tab_city_selected);
			sameCityTextView.setTextColor(Color.WHITE);
		} else {
			sameCityImageView.setBackgroundResource(R.drawable.tab_city);
			sameCityTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
		}
		
		if (curIndex == R.id.lv_across) {
			acrossImageView.setBackgroundResource(R.drawable.tab_across_selected);
			acrossTextView.setTextColor(Color.WHITE);
			// Highlighting the across tab also reloads its content.
			refreshAcrossFragment();
		} else {
			acrossImageView.setBackgroundResource(R.drawable.tab_across);
			acrossTextView.setTextColor(getResources().getColor(R.color.tab_text_color));
		}
	}

	/**
	 * 拍照弹出框
	 */
	private void checkPhotoPop(boolean isNeedShow) {
		// Works as a toggle: with true it opens the panel only if the panel is hidden, and every
		// other case closes it. Two lv_send clicks open and then close it, and the ClickPostTab
		// event counts only the openings.
		if (isNeedShow && parentShowLayout.getVisibility() == View.GONE) {
			UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.ClickPostTab);	
			parentShowLayout.setVisibility(View.VISIBLE);
			sendImageView.setBackgroundResource(R.drawable.tab_send_close);
		} else {
			parentShowLayout.setVisibility(View.GONE);
			sendImageView.setBackgroundResource(R.drawable.tab_send);
		}
	}
	
	/**
	 * 显示第一个tab内容
	 */
	private void showFirstTab() {
		checkPhotoPop(false);
		setItemSelected(R.id.lv_news);
		stationViewPager.setCurrentItem(TYPE_FRESH, false);
		// Any across popup is closed, so it does not stay on screen over another tab.
		acrossFragment.dissmissAcrossPopupWindow();//先隐藏popupwindow
	}
	
	/**
	 * 刷新第一个tab内容
	 */
	private void refreshFirstTab() {
		//刷新发帖动态
		freshFragment.operateCurrentStationTip(false);
		// Hides the station-change tip that StationChangeReceiver may have shown, reloads the
		// posts, then returns to the first tab.
		freshFragment.refreshAllViews();
		showFirstTab();
	}
	
	/**
	 * 显示同城伙伴
	 */
	private void showAllCiyTab() {
		checkPhotoPop(false);
		setItemSelected(R.id.lv_same_city);
		stationViewPager.setCurrentItem(TYPE_ALL_CITY, false);
		acrossFragment.dissmissAcrossPopupWindow();//先隐藏popupwindow
	}
	
	/**
	 * 刷新当前定位
	 * 做定位之后的站点加载操作
	 */
	private void refreshCurrentLocation() {
		// Rebuilds the shown station from preferences and passes it to the fresh fragment before
		// the across fragment gets the same id. If the id is not numeric, the error is logged and
		// the across fragment keeps its old id.
		initStationInfo();
		try {
			acrossFragment.setCurrentStationId(Integer.valueOf(accountPreference.getCurrentStationId()));
		} catch (Exception e) {
			Logcat.e("", e.getMessage());
		}
		
		//刷新
		refreshFirstTab();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_show_photo:
			// If the photo panel is open, this call closes it, so the panel is gone before the
			// chooser popup appears.
			checkPhotoPop(true);
			acrossFragment.dissmissAcrossPopupWindow();//先隐藏popupwindow
			choosePopupWindow.showPopupWindow();
			UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.ClickShowPhotoOfPostTab);	
			break;
		case R.id.lv_news:
			showFirstTab();
			UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.ClickCurrentStationTab);	
			break;
		case R.id.lv_same_city:
			showAllCiyTab();
			UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.ClickCurrentCityTab);	
			break;
		case R.id.lv_across:
			checkPhotoPop(false);
			setItemSelected(R.id.lv_across);
			stationViewPager.setCurrentItem(TYPE_ACROSS, false);
			// dealWithFirstUse runs after the pager has moved and before the content is reloaded.
			acrossFragment.dealWithFirstUse();
			refreshAcrossFragment();
			UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.ClickPassThrough);
			break;
		case R.id.lv_send: //点击发贴按钮时弹出拍照设置界面
			checkPhotoPop(true);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (id == R.id.lv_parent_show) {
			// A touch on the overlay while it is visible closes it. Returning false leaves the
			// event unconsumed, so the view's own handling still runs.
			checkPhotoPop(true);
		}
		return false;
	}

	/**
	 * 如果必要，隐藏穿越界面的popupWindow
	 */
	public void dismissAcrossPopupWindowIfNecessary() {
		acrossFragment.dissmissAcrossPopupWindow();
	}
	
	@Override
	public void OnCancelSelected() {
		
	}

	@Override
	public void OnAlbumSelected() {
		chooseFromAlbum();
	}

	@Override
	public void OnCameraSelected() {
		chooseFromCamera();
	}

	/**
	 * 从相机
	 */
	private void chooseFromCamera() {
		// imageUri is the same temp.jpg from the start, so every camera shot and every crop
		// overwrites it, and a screen built anew while the camera or album was open still has it.
		if (imageUri == null) {
			imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));
		}
		// EXTRA_OUTPUT makes the camera write the full picture into imageUri, so the CAMERA result
		// needs nothing from the returned intent.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CameraOrAlbumPopupWindow.CAMERA);
	}

	/**
	 * 从相册选择
	 */
	private void chooseFromAlbum() {
		if (imageUri == null) {
			imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));
		}
		// The album result carries the picked image's Uri in data.getData(), and that Uri becomes
		// the crop source.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, CameraOrAlbumPopupWindow.ALBUM);
	}

	/**
	 * 跳转到裁剪页面
	 */
	private void startCropImage(Uri srcImageUri) {
		Intent intent = new Intent(getActivity(), CropImage.class);
		// The crop result is always written to imageUri's file, which is what the CROP case then
		// publishes.
		intent.putExtra("image-path", imageUri.getPath());
		// With no source, as after a camera shot, only image-path is sent, so the crop works on
		// the file already at imageUri.
		if(srcImageUri != null) {
			intent.putExtra("src_image_path", Utils.getUriActualPath(getActivity(),  srcImageUri));
		}
		intent.putExtra("scale", true);
		// An aspectX and aspectY of 1 ask for a square crop.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, CameraOrAlbumPopupWindow.CROP);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK at any step ends the chain without any action.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CameraOrAlbumPopupWindow.CAMERA:{
				startCropImage(null);
				break;
			}
			case CameraOrAlbumPopupWindow.ALBUM:
				startCropImage(data.getData());
				break;
			case CameraOrAlbumPopupWindow.CROP:
				// The cropped file is opened for publishing, and a media-scan broadcast is sent so
				// the gallery indexes it.
				jump2ShowPhotoActivity(imageUri);
				getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
				break;
			case CameraOrAlbumPopupWindow.SHOWPHOTO://返回发布完成后刷新
				// When publishing returns OK, both lists that show posts are reloaded.
				freshFragment.refreshAllViews();
				allCityFragment.refreshAllViews();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 跳转到发布图贴页面
	 */
	private void jump2ShowPhotoActivity(Uri srcImageUri) {
		Intent intent = new Intent(getActivity(), ShowPhotoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("imageuri", srcImageUri);
		// The shown station's city id is sent as a string group id; city 12, for example, becomes
		// "12".
		bundle.putString("group_id", String.valueOf(currentStationOnShow.getCity()));
		intent.putExtras(bundle);
		startActivityForResult(intent, CameraOrAlbumPopupWindow.SHOWPHOTO);
	}
	
	/**
	 * 刷新穿越界面
	 */
	public void refreshAcrossFragment() {
		acrossFragment.refreshFragment();
	}
	
	private class StationSelectedListener implements OnStationSelectedListener {

		@Override
		public void onStationSelected(CityStationInfo selectedStation) {
			//回到第一个tab
			if (selectedStation != null) {
				// Both branches return to the fresh tab. Only a non-null station whose city id
				// differs from the shown one changes what is displayed.
				setItemSelected(R.id.lv_news);
				stationViewPager.setCurrentItem(TYPE_FRESH , false);
				
				//重置当前正在显示的站点信息
				if (selectedStation.getCity() != currentStationOnShow.getCity()) {
					acrossFragment.setCurrentStationId(selectedStation.getCity());
					// copyInfo updates the shared object in place, and the object is handed over
					// again before the reload.
					currentStationOnShow.copyInfo(selectedStation);
					freshFragment.setCurrentStationOnShow(currentStationOnShow);
					freshFragment.refreshAllViews();
				
					UmengUtils.onEvent(getActivity(), UMENG_EVENT_ID.EnterPassThrough);	//统计
				}
			} else {
				setItemSelected(R.id.lv_news);
				stationViewPager.setCurrentItem(TYPE_FRESH , false);
			}
		}
		
		@Override
		public void onTabSelected(int tabSelected, boolean isFresh) {
			// Only TYPE_FRESH and TYPE_ALL_CITY are handled, and any other index is ignored. For
			// TYPE_FRESH, isFresh chooses a full reload from preferences over a plain tab switch.
			switch (tabSelected) {
			case TYPE_FRESH:
				if (isFresh) {
					refreshCurrentLocation();
				} else {
					showFirstTab();
				}
				break;
			case TYPE_ALL_CITY:
				showAllCiyTab();
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * 站点改变发送广播，刷新页面内容
	 */
	private class StationChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("station_changed")) {//展示切换信息
				//刷新发帖动态
				if (stationViewPager.getCurrentItem() == TYPE_FRESH && freshFragment.isLocationing()) {
					refreshCurrentLocation();
				} else {
					try {
						// A preferred id that is not numeric throws here; the error is logged and
						// no tip appears.
						if (Integer.valueOf(accountPreference.getCurrentStationId()) != currentStationOnShow.getCity()) {
							freshFragment.operateCurrentStationTip(true);
							freshFragment.setCurrentStation(String.format(getResources().getString(R.string.station_change_tip), accountPreference.getCurrentStationName()));
						}
					} catch (Exception e) {
						Logcat.e("", e.getMessage());
					}
				}
			} else if (intent.getAction().equals("dongtai_refresh")) {//发帖数据更新
				// A post-data update reloads both post lists, whichever tab is showing.
				freshFragment.refreshAllViews();
				allCityFragment.refreshAllViews();//同城伙伴也要刷
			}
		}
		
	}
}
