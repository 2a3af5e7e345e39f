/*
 * Drives the settings screen: it shows the app version, opens web or feedback dialogs, switches to
 * BlackFragment, checks for updates and logs out. Logout and the update check both go through
 * setUtil, which shows a progress dialog and starts the request. Results come back as messages to
 * SettingHandler, which closes that dialog first and then acts on the message code. A successful
 * logout clears the stored account, stops the location service, opens LoginActivity and finishes
 * the host activity. Update results are read as a NewVersionVO (code 0) or an up-to-date notice
 * (code 2).
 */
package com.miribex.station.views.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.RequestParams;
import com.miribex.station.R;
import com.miribex.station.StationApplication;
import com.miribex.station.activity.LoginActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.CheckUpdateHttpClient;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.NewVersionVO;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.update.UpdateManager;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.HttpUtils;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.utils.StationAlertDialog;
import com.miribex.station.views.utils.StationProgressDialog;

import java.util.HashMap;
import java.util.Map;

public class StationSetting extends BaseFragment implements View.OnClickListener {
	private TextView tvInfo;
	private SettingHandler handler;
	private AccountPreference preference;
	/**
	 * Request type codes passed to initDialog and setUtil; they pick the progress text, the
	 * endpoint and the request path.
	 */
	private int logout=1,check=2;
	/**
	 * The single progress dialog shared by both requests: initDialog replaces it and
	 * SettingHandler cancels it.
	 */
	private StationProgressDialog dialog=null;
	private SetCommonDialog commonDialog=null;
	/**
	 * Logout confirmation, built on the first tap and reused after that.
	 */
	private Dialog dialogQu=null;
	private BlackFragment fragment=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		preference = new AccountPreference(getActivity());
		handler = new SettingHandler(getActivity());
		// preference and handler are created before the view is built, because later clicks and
		// request callbacks use both.
		View view = inflater.inflate(R.layout.setting, null);
		init(view);
		return view;
	}

	@Override
	public void loadBaseData() {
		super.loadBaseData();
	}

	private void initDialog(Context context, int type) {
		// Any existing dialog is cancelled so only one is on screen; a type other than logout or
		// check still shows it, just with no message.
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		dialog = new StationProgressDialog(context);
		dialog.setCancelable(false);
		if (type==logout) {
			dialog.setMessage(context.getResources().getString(R.string.logouting));
		} else if (type==check) {
			dialog.setMessage(context.getResources().getString(R.string.checking));
		}
		dialog.show();
	}

	private void init(View view) {
		view.findViewById(R.id.ivSetBack).setOnClickListener(this);
		tvInfo = (TextView) view.findViewById(R.id.tvInfo);
		// 设置版本信息
		String version_name=getApkVersion(getActivity());
		tvInfo.setText(getActivity().getResources().getString(R.string.app_name)+" "+version_name);
		view.findViewById(R.id.llCheckNew).setOnClickListener(this);
		view.findViewById(R.id.llRecommond).setOnClickListener(this);
		view.findViewById(R.id.llRefeed).setOnClickListener(this);
		view.findViewById(R.id.llService).setOnClickListener(this);
		view.findViewById(R.id.btLogOut).setOnClickListener(this);
		view.findViewById(R.id.llBlack).setOnClickListener(this);
	}
	/**
	 * 获取版本号
	 */
	private String getApkVersion(Context context)
	{
		// Joins the two static values with a dot, e.g. version 2.3 and code 7 give "2.3.7".
		return StationApplication.SOFTWARE_VERSION+"."+StationApplication.SOFTWARE_CODE;
	}
	private void setUtil(int type){
		String url="";
		Map<String,String> map=new HashMap<String,String>();
		map.put("token", preference.getToken());
		RequestParams params = new RequestParams(map);
		// Both requests carry only the token, and the map is signed against the endpoint picked by
		// type.
		if(type==logout){
			url = Utils.getSign(GlobalData.LOGOUT, map);
		}else if(type==check){
			url = Utils.getSign(GlobalData.CHECKNEW, map);
		}
		// The progress dialog opens before either request starts and stays up until some message
		// reaches SettingHandler.
		initDialog(getActivity(), type);
		if(type==logout){
			StationHttpClient.post(url, params, new StationAsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					Message msg = null;
					MessageInfo info = StationHttpClient.getHttpMessage(response);
					// 根据MessageInfo.Success去判断信息的正确性
					if (MessageCheck.isAvailabe(info, handler)) {
						if(type==logout){
							msg=handler.obtainMessage(SettingHandler.SUCCESSLOGOUT,info.getData());
						}else if(type==check){
							msg = handler.obtainMessage(SettingHandler.SUCCESSNEW, info.getData());
						}
						handler.sendMessage(msg);
					}
				}
				@Override
				public void onFailure(Throwable e, String response) {
					super.onFailure(e, response);
					// The raw response text is passed on and shown as a toast in the FAILER
					// branch; without one (a dropped connection) the handler's network message.
					Message msg = handler.obtainMessage(response == null ? StationHandler.NETWORK_TIMEOUT : SettingHandler.FAILER, response);
					handler.sendMessage(msg);	
				}
			});
		}else if(type==check){
			// The update check hands this handler to CheckUpdateHttpClient; handleMessage reads
			// its results in the 0 and 2 branches.
			CheckUpdateHttpClient.checkVersionNew(getActivity(), handler);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSetBack:
			// The back arrow opens the menu through StationMainActivity.sm.
			StationMainActivity.sm.showMenu();
			break;
		case R.id.llBlack:
			if(fragment!=null)
			{
				fragment=null;
			}
			// A new BlackFragment is made on each tap and shown only when the host activity is a
			// StationMainActivity.
			fragment = new BlackFragment(this);
			if (getActivity() instanceof StationMainActivity) {
				((StationMainActivity) getActivity()).switchContent(this, fragment);
			}
			break;
		case R.id.llCheckNew:
			// 判断网络
			if (!HttpUtils.getNetworkState(getActivity())) {
				Toast.makeText(getActivity(), R.string.cannotconnectnet, Toast.LENGTH_SHORT).show();
			} else {
				setUtil(check);
			}
			break;
		case R.id.llRecommond:
			// Each of the three dialog entries cancels any earlier SetCommonDialog before creating
			// a new one with its own title and URL.
			if(commonDialog!=null){
				commonDialog.cancel();
				commonDialog=null;
			}
			commonDialog=new SetCommonDialog(getActivity(), 
					getActivity().getResources().getString(R.string.recommend),GlobalData.RECOMMONED);
			commonDialog.show();
			break;
		case R.id.llRefeed:
			if(commonDialog!=null){
				commonDialog.cancel();
				commonDialog=null;
			}
			// Passing the refeed title is what puts SetCommonDialog into its feedback mode; the
			// other two titles load their URL in a WebView.
			commonDialog=new SetCommonDialog(getActivity(), 
					getActivity().getResources().getString(R.string.refeed),GlobalData.FeedBack);
			commonDialog.show();
			break;
		case R.id.llService:
			if(commonDialog!=null){
				commonDialog.cancel();
				commonDialog=null;
			}
			commonDialog=new SetCommonDialog(getActivity(), 
					getActivity().getResources().getString(R.string.llservice),GlobalData.SERVICE);
			commonDialog.show();
			break;
		case R.id.btLogOut:
			if(dialogQu==null){
				dialogQu =new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getResources().getString(R.string.surequit))
				.setPositiveButton(getActivity().getResources().getString(R.string.quding),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Only the positive button starts logout; the negative one just lets the
						// dialog close.
						setUtil(logout);
					}
				})
				.setNegativeButton(getActivity().getResources().getString(R.string.notnow),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
			}
			dialogQu.show();
			break;
		default:
			break;
		}
	}
	
	private class SettingHandler extends StationHandler {
		protected static final int FAILER = 1110;
		private static final int SUCCESSLOGOUT = 1001;
		private static final int SUCCESSNEW = 1000;
		private Context context;
		public SettingHandler(Context context) {
			super(context);
			this.context = context;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// StationHandler's own handling runs first, and then the progress dialog is closed for
			// every message code.
			super.handleMessage(msg);
			if(dialog!=null&&dialog.isShowing()){
				dialog.cancel();
				dialog=null;
			}
				if(msg.what==SUCCESSLOGOUT){
				//退出消息
				if ("true".equals(msg.obj.toString())) {
					preference.cleanAccount();
					StationApplication.getInstance().stopSubmitLocationService();
					// Baidu push LBS is turned off only when Utils.hasBind returns false.
					if(!Utils.hasBind(context.getApplicationContext())){
						//关闭百度推送的LBS功能
						PushManager.disableLbs(context.getApplicationContext());
					}
					Intent intent = new Intent(context,
							LoginActivity.class);
					startActivity(intent);
					getActivity().finish();
				} 
			} else if(msg.what==0){
				//检查更新消息
				try {
					// The cast and every call on vo sit inside the try, so a missing or
					// wrong-typed payload is only printed and no dialog is shown.
					final NewVersionVO vo= (NewVersionVO) msg.obj;
					StationAlertDialog builder = new StationAlertDialog(context);
					builder.setTitle(String.format(context.getResources().getString(R.string.update_title), vo.getVersion()));
					builder.setMessage(vo.getChangelog());
					// A forced update gets no later button, so update now is the only button
					// shown.
					if (!vo.isForce()) {
						builder.setButton(AlertDialog.BUTTON_POSITIVE, context
								.getResources().getString(R.string.update_later),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
					}
					builder.setButton(AlertDialog.BUTTON_NEGATIVE, context
							.getResources().getString(R.string.update_now),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									UpdateManager.updateNow(context, vo);
								}
							});
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(msg.what==2){
				//当前已为最新版本消息
				Toast tst = Toast.makeText(context, context
						.getResources().getString(R.string.alreadynew),
						Toast.LENGTH_SHORT);
				tst.setGravity(Gravity.CENTER, 0, 0);
				tst.show();
			}else if(msg.what==FAILER){
				//连接失败
				Toast tst = Toast.makeText(context, msg.obj.toString(),
						Toast.LENGTH_SHORT);
				tst.setGravity(Gravity.CENTER, 0, 0);
				tst.show();
			}
		}
	}
}
