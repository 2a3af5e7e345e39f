/*
 * Runs as a started service that receives periodic fixes from the Baidu location client. Each
 * usable fix goes to a coordinate-convert web service on a background task, and the adjusted
 * coordinates derived from the reply are stored in the static StationApplication fields. At most
 * once per SUBMIT_INTERVAL, those coordinates are posted with the account token. When the server
 * reply names a station whose id differs from the stored one, the station is saved and
 * STATION_CHANGED is broadcast. A static instance and running flag let only the first start set
 * things up, until onDestroy clears the flag.
 */
package com.miribex.station.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.RequestParams;
import com.miribex.station.StationApplication;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitLocationService extends Service {
	private static SubmitLocationService instance = null;
	private static boolean isRunning = false;
	
	private static final String TAG = SubmitLocationService.class.getSimpleName();
	private LocationClient locationClient;
	
	private long lastSubmitTime = 0;
	private MyLocationListenr mLocationListener = new MyLocationListenr();
	private AccountPreference aPref = null;
	private StationApplication app = null;
	
	/**
	 * Returns null until the first onStart. onDestroy leaves the field set.
	 */
	public static SubmitLocationService getInstance(){
		return instance;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Setup runs only when there is no instance yet or the previous one was destroyed, so
		// repeated start commands do not register a second listener.
		if(instance == null || !isRunning){
			instance = this;
			gpsInit();		//初始化位置信息
			isRunning = true;
			
			app = (StationApplication)super.getApplication();
			aPref = new AccountPreference(instance);
			// Submits at once with coordinates already held in StationApplication, without waiting
			// for a fix. It is skipped while either coordinate is 0.0.
			submitLocation();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(locationClient != null){
			// Unregistering and stopping the client ends the periodic fixes. aPref is nulled
			// afterwards, and the listener recreates it if it is needed again.
			locationClient.unRegisterLocationListener(mLocationListener);
			locationClient.stop();
		}
		isRunning = false;
		aPref = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void submitLocation(){
		if(StationApplication.latitude != 0.0 && StationApplication.longitude != 0.0){
			submit(StationApplication.latitude, StationApplication.longitude);
		}
	}
	
	private void gpsInit(){
		locationClient = new LocationClient(instance);
		locationClient.registerLocationListener(mLocationListener);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.disableCache(true);
		option.setPriority(LocationClientOption.GpsFirst);
		option.setCoorType("bd09ll");
		// The client is set to prefer GPS, skip its cache, use bd09ll coordinates, and request a
		// new fix every 20000 ms.
		option.setScanSpan(20000);
		option.setAddrType("all");
		locationClient.setLocOption(option);
		locationClient.start();
	}
	
	private class MyLocationListenr implements BDLocationListener{
		@Override
		public void onReceiveLocation(final BDLocation location) {
			if(location != null && (location.getLatitude() != 0.0 || location.getLongitude() != 0.0)){
				if(Double.MIN_VALUE == location.getLatitude() || Double.MIN_VALUE == location.getLongitude())
					return;
				// A coordinate smaller than a millionth of a degree truncates to 0 and drops the
				// fix. For example, latitude 0.0000004 gives (int)0.4 = 0.
				if((int)(location.getLatitude() * 1e6) == 0
						|| (int)(location.getLongitude() * 1e6) == 0)
					return;
				
				if(aPref == null){
					aPref = new AccountPreference(instance);
				}
				// The HTTP call runs in doInBackground, off the main thread, and the result is
				// handled in onPostExecute on the main thread.
				new AsyncTask<Void, Void, String>(){
					@Override
					protected String doInBackground(Void... params) {
						String responseBody = null;
						HttpResponse httpResponse = getLatLng(location.getLatitude(), location.getLongitude());
						if(httpResponse != null){
							try {
								int statusCode = httpResponse.getStatusLine().getStatusCode();
								// The body is read only for status 200. Any other status, or a
								// parse or IO error, yields null, which onPostExecute ignores.
								if(200 == statusCode){
									responseBody = EntityUtils.toString(httpResponse.getEntity());
								}
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						return responseBody;
					}
					
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if(result != null){
							try {
								// The reply is cut from index 49 to one character before its end
								// and parsed as JSON, and the y and x fields are Base64-decoded
								// into decimal strings. Any failure, including a reply that is too
								// short, is caught below and drops this fix.
								JSONObject resultObject = new JSONObject(result.substring(49, result.length()-1));
								String newLat = new String(Base64.decode(resultObject.getString("y"), Base64.DEFAULT));
								String newLng = new String(Base64.decode(resultObject.getString("x"), Base64.DEFAULT));
								// Each stored coordinate is twice the raw value minus the
								// converted one. For example, raw 30.000 and converted 30.006 give
								// 29.994.
								StationApplication.latitude = location.getLatitude() * 2 - Double.parseDouble(newLat);
								StationApplication.longitude = location.getLongitude() * 2 - Double.parseDouble(newLng);
								
								long current = System.currentTimeMillis();
								// At most one submit per SUBMIT_INTERVAL (1 minute), counted from
								// the last submit.
								if((current - lastSubmitTime) >= GlobalData.SUBMIT_INTERVAL) {
									if(StationApplication.latitude != 0.0&& StationApplication.longitude != 0.0){
										// The submit runs on a new thread. lastSubmitTime becomes
										// current only when a token and a station id exist.
										// Otherwise it is reset to 0, so the next fix may try
										// again at once.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try{
													if (!TextUtils.isEmpty(aPref.getToken())
															&& aPref.getCurrentStationId() != null) {
														submit(StationApplication.latitude, StationApplication.longitude);
														lastSubmitTime = current;
													} else {
														lastSubmitTime = 0;
													}
												}catch(Exception ex){
													ex.printStackTrace();
												}
											}
										}).start();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}.execute();
			}else{
				return;
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) {
		}
	}
	
	private HttpResponse getLatLng(Double lat , Double lng){
		HttpResponse resp = null;
		// A new client is made for every call, and its connection manager is shut down in finally.
		// On an exception the error is printed and the response obtained so far, possibly null, is
		// returned.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("from", "0"));
			qparams.add(new BasicNameValuePair("to", "4"));
			qparams.add(new BasicNameValuePair("callback", "BMap.Convertor.callback"));
			qparams.add(new BasicNameValuePair("x", "" + lng));
			qparams.add(new BasicNameValuePair("y", "" + lat));
			// x carries the longitude and y the latitude. A port of -1 leaves the port out, so the
			// https default is used.
			URI uri = URIUtils.createURI("https", "api.map.baidu.com", -1, "/ag/coord/convert", URLEncodedUtils.format(qparams, "UTF-8"), null);
			Logcat.d(TAG, "uri : " + uri.toString());
			HttpGet httpget = new HttpGet(uri);
			resp = httpclient.execute(httpget);
			// The body is read here, so the client's connection can be closed before returning.
			resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return resp;
	}
	
	

	/**
	 * The coordinates are saved into the account preference before the post. Token, lat and lng go
	 * both into the signed URL and into the request body. The method always returns false, because
	 * isUpdate is never changed, and a station change is reported only through the broadcast. It
	 * is synchronized so calls from onStart and the submit thread do not interleave.
	 */
	private synchronized boolean submit(double lat, double lng){
		boolean isUpdate = false;
		Logcat.d(TAG, "lat: "+lat+", long: "+lng);
		aPref.setCurrentLocationInLatLon(lat, lng);
		String url = null;
		Map<String, String> map = new HashMap<String, String>();
		RequestParams reqParams = new RequestParams();
		reqParams.put("token", aPref.getToken());
		reqParams.put("lat", String.valueOf(lat));
		reqParams.put("lng", String.valueOf(lng));
		map.put("token", aPref.getToken());
		map.put("lat", String.valueOf(lat));
		map.put("lng", String.valueOf(lng));
		url = Utils.getSign(SystemConfig.getInstance().getSignAuto()+"?", map);
		
		StationHttpClient.post(url, reqParams,
				new StationAsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d(TAG, "location : "+response);
						// STATION_CHANGED is broadcast only when parseLocation reports a new
						// station.
						if(parseLocation(response))
							instance.sendBroadcast(new Intent(GlobalData.STATION_CHANGED));
						super.onSuccess(response);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
					}
				});
		return isUpdate;
	}
	
	/**
	 * Returns true only for status 0 with a data object whose id differs from the stored station
	 * id, or when no id is stored. In that case id, name, pinyin, city and members are saved. For
	 * example, stored "12" and reply "15" saves and returns true, while reply "12" returns false.
	 * A JSON error also returns false.
	 */
	public boolean parseLocation(String resultJson){
		boolean isUpdate = false;
		try {
			JSONObject resultObject = new JSONObject(resultJson);
			int status = resultObject.getInt("status");
			if(status == 0){
				if(resultObject.has("data")){
					JSONObject dataJson = resultObject.getJSONObject("data");
					String id = dataJson.getString("id");
					if(TextUtils.isEmpty(aPref.getCurrentStationId()) || ((!id.equals(aPref.getCurrentStationId())))){
						isUpdate = true;
						aPref.setCurrentLocation(dataJson.getString("id"), 
								dataJson.getString("name"), 
								dataJson.getString("name_pinyin"), 
								dataJson.getString("city"), 
								dataJson.getString("members"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return isUpdate;
	}
}
