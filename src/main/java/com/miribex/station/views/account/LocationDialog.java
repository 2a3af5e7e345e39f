/*
 * Shows a picker of named items whose title depends on type, and stores the picked item's id and
 * name in public fields for the caller to read after the dialog is dismissed. The list is either
 * passed in, or, when condition is non-empty, fetched from the server: index FIRST queries
 * GlobalData.CITYSUBWAY by city, and SECOND queries GlobalData.STATIONSUBWAY by line_id. A checked
 * response is posted to LocationHandler, which parses it into the list and only then calls
 * initView, so rows and click handling exist only once the data has arrived.
 */
package com.miribex.station.views.account;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.miribex.station.R;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDialog extends Dialog implements View.OnClickListener {

	/**
	 * CITY, STARTSTATION and ENDSTATION are values of type and choose the title and click
	 * handling; FIRST and SECOND are values of index and choose the request.
	 */
	public static final int CITY = 0;
	public static final int STARTSTATION = 1;
	public static final int ENDSTATION = 2;
	
	public static final int FIRST = 3;
	public static final int SECOND = 4;
	
	/** 地铁线路列表 **/
	private ListView lvLocation;
	
	private TextView tvLocationName;
	
	private int type = CITY;
	
	private List<CityStationInfo> list;
	
	private Context context;
	
	/**
	 * Name of the picked item: empty from the first two constructors and null from the list
	 * constructor until a row is tapped.
	 */
	public String chooseItemString;
	
	/**
	 * Id of the picked item; it stays -1 until a row is tapped, including when the dialog is
	 * closed with the back button.
	 */
	public int chooseItem;
	
	private int index;
	
	public String condition;
	
	private LocationHandler handler;
	
	
	/**
	 * Takes a query value in condition and picks the request with index; with an empty condition,
	 * the list is shown straight away.
	 */
	public LocationDialog(Context context, int type, String condition, int index) {
		super(context, R.style.editdialog);
		this.context = context;
		this.type = type;
		this.condition = condition;
		this.index = index;
		chooseItemString = "";
		chooseItem = -1;
		handler = new LocationHandler(context);
		setContentView(R.layout.myinfo_location_choose);
		init();
	}
	public LocationDialog(Context context, int type, String condition, int index, boolean isOut) {
		super(context, R.style.editdialog2);
		this.context = context;
		this.type = type;
		this.condition = condition;
		this.index = index;
		chooseItemString = "";
		chooseItem = -1;
		handler = new LocationHandler(context);
		setContentView(R.layout.myinfo_location_choose);
		init();
	}
	
	
	/**
	 * Takes the list from the caller; condition stays null here.
	 */
	public LocationDialog(Context context, int type, List<CityStationInfo> list) {
		super(context, R.style.editdialog2);
		this.context = context;
		this.type = type;
		this.list = list;
		chooseItem = -1;
		handler = new LocationHandler(context);
		setContentView(R.layout.myinfo_location_choose);
		init();
	}
	
	private void init() {
		tvLocationName = (TextView) findViewById(R.id.tvLocationName);
		switch (type) {
		case CITY:
			tvLocationName.setText(context.getResources().getString(R.string.xuanzecity));
			break;
		case STARTSTATION:
			tvLocationName.setText(context.getResources().getString(R.string.xuanzestart));
			break;
		case ENDSTATION:
			tvLocationName.setText(context.getResources().getString(R.string.xuanzeend));
			break;
		default:
			break;
		}
		
		// An empty condition shows the current list at once; otherwise the list view is built only
		// after the request succeeds.
		if(Utils.isEmpty(condition))
			initView();
		else{
			String url = "";
			// The same map is both signed into the URL and sent as the request parameters.
			Map<String, String> map = new HashMap<String, String>();
			if(index == FIRST){
				map.put("city", condition);
				url = Utils.getSign(GlobalData.CITYSUBWAY, map);
			}else if(index == SECOND){
				map.put("line_id", condition);
				url = Utils.getSign(GlobalData.STATIONSUBWAY, map);
			}
			RequestParams params = new RequestParams(map);
			StationHttpClient.get(url, params, new StationAsyncHttpResponseHandler() {
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
				}
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					MessageInfo msg = StationHttpClient.getHttpMessage(content);
					// Only responses accepted by MessageCheck are posted; their data travels as
					// the message object and is parsed in handleMessage.
					if(MessageCheck.isAvailabe(msg, handler)){
						Message message = handler.obtainMessage(LocationHandler.SUCCESS, msg.getData());
						handler.sendMessage(message);
					}
				}
			});
		}
	}
	
	private void initView() {
		lvLocation = (ListView) findViewById(R.id.lvLocation);
		
		findViewById(R.id.ivMyInfoLocationBack).setOnClickListener(this);
		
		lvLocation.setAdapter(new LocationAdapter(context, list));
		
		
		lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// All three types read the same two fields; any other type leaves the previous
				// choice unchanged but still closes the dialog.
				switch (type) {
				case CITY:
					chooseItem = list.get(position).getCity();
					chooseItemString = list.get(position).getCity_name();
					break;
				case STARTSTATION:
					chooseItem = list.get(position).getCity();
					chooseItemString = list.get(position).getCity_name();
					break;
				case ENDSTATION:
					chooseItem = list.get(position).getCity();
					chooseItemString = list.get(position).getCity_name();
					break;
				default:
					break;
				}
				
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivMyInfoLocationBack) {
			dismiss();
		}
	}
	
	
	private class LocationHandler extends StationHandler{
		public LocationHandler(Context context) {
			super(context);
		}
		/**
		 * Message code used only between the request callback and this handler.
		 */
		public static final int SUCCESS = 1111;
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == SUCCESS){
				try {
					// Each result replaces the list. Every array element must be an object with an
					// integer id and a string name, e.g. an element with id 5 becomes a
					// CityStationInfo with city 5. On a JSONException the trace is printed and
					// initView is not called, so no list appears.
					list = new ArrayList<CityStationInfo>();
					JSONArray arrays = new JSONArray(msg.obj.toString());
					for(int i=0; i<arrays.length(); i++){
						CityStationInfo info = new CityStationInfo();
						JSONObject item = (JSONObject) arrays.get(i);
						info.setCity(item.getInt("id"));
						info.setCity_name(item.getString("name"));
						list.add(info);
					}
					initView();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
