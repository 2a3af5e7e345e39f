/*
 * Fetches, skips and answers the station questions shown by two activities, reporting each outcome
 * through that activity's handler. Each request is signed with its parameters and sent through
 * StationHttpClient. Fetch and skip share one parser that writes the reply into the caller's
 * InterlocutionQuestion before any flag is sent, so the handler reads the filled object. The
 * Activity must be an InterlocutionActivity or an AnswerQuestionActivity, since every branch casts
 * to one of the two.
 */
package com.miribex.station.base.http.interlocution;

import android.app.Activity;
import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.miribex.station.activity.AnswerQuestionActivity;
import com.miribex.station.activity.InterlocutionActivity;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.InterlocutionQuestion;
import com.miribex.station.bean.InterlocutionQuestionOptions;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterlocutionHttpUtils {
	
	private static String TAG = InterlocutionHttpUtils.class.getSimpleName();

	public static void getQuestionList(final Activity context, final InterlocutionQuestion interlocutionQuestion, String token) {
		 Map<String, String> map = new HashMap<String, String>();
		 map.put("token", token);
		 RequestParams requestParams = new RequestParams(map);
		 // The token is both signed into the URL and sent as a query parameter.
		 String url = Utils.getSign(SystemConfig.getInstance().getQuestionUrl(), map);
		 StationHttpClient.get(url, requestParams, new StationAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Logcat.d(TAG, "success : " + content);
				// The question object is filled before message 0 is sent. On a JSON error the
				// parser sends 1 and 0 is not sent.
				if(parseQuestionList(context, interlocutionQuestion, content)) {
					if(context instanceof InterlocutionActivity) {
						((InterlocutionActivity) context).getHandler().sendEmptyMessage(InterlocutionActivity.INTERLOCUTION_INFO_FLAG);
					} else {
						((AnswerQuestionActivity) context).getHandler().sendEmptyMessage(AnswerQuestionActivity.INTERLOCUTION_INFO_FLAG);
					}
				}
				super.onSuccess(content);
			} 
			@Override
			public void onFailure(Throwable error, String content) {
				// A network failure sends the same error flag the parser uses for bad JSON, so the
				// activity cannot tell the two apart by flag alone.
				if(context instanceof InterlocutionActivity) {
					((InterlocutionActivity) context).getHandler().sendEmptyMessage(InterlocutionActivity.INTERLOCUTION_INFO_ERROR);
				} else {
					((AnswerQuestionActivity) context).getHandler().sendEmptyMessage(AnswerQuestionActivity.INTERLOCUTION_INFO_ERROR);
				}
				super.onFailure(error, content);
			} 
		});
	}

	/**
	 * Skipping posts question_id with the token. Its reply goes through the same parser into the
	 * same object, and a successful parse sends INTERLOCUTION_INFO_FLAG just as a fetch does.
	 */
	public static void skipQuestion(final Activity context, final InterlocutionQuestion interlocutionQuestion, String token, String questionId) {
		 Map<String, String> map = new HashMap<String, String>();
		 map.put("token", token);
		 map.put("question_id", questionId);
		 RequestParams requestParams = new RequestParams(map);
		 String url = Utils.getSign(SystemConfig.getInstance().skipQuestionUrl(), map);
		 StationHttpClient.post(url, requestParams, new StationAsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Logcat.d(TAG, "success : " + content);
				if(parseQuestionList(context, interlocutionQuestion, content)) {
					if(context instanceof InterlocutionActivity) {
						((InterlocutionActivity) context).getHandler().sendEmptyMessage(InterlocutionActivity.INTERLOCUTION_INFO_FLAG);
					} else {
						((AnswerQuestionActivity) context).getHandler().sendEmptyMessage(AnswerQuestionActivity.INTERLOCUTION_INFO_FLAG);
					}
				}
				super.onSuccess(content);
			} 
			@Override
			public void onFailure(Throwable error, String content) {
				if(context instanceof InterlocutionActivity) {
					((InterlocutionActivity) context).getHandler().sendEmptyMessage(InterlocutionActivity.INTERLOCUTION_INFO_ERROR);
				} else {
					((AnswerQuestionActivity) context).getHandler().sendEmptyMessage(AnswerQuestionActivity.INTERLOCUTION_INFO_ERROR);
				}
				super.onFailure(error, content);
			} 
		});
	}

	/**
	 * Returns true for any reply it can read, even one with a non-zero status, so the activity
	 * must check status and errorMessage itself. Fields are written as they are read, so a failure
	 * midway leaves the object partly updated when INTERLOCUTION_INFO_ERROR is sent.
	 */
	private static boolean parseQuestionList(Activity context, InterlocutionQuestion interlocutionQuestion, String resultJson){
		try {
			JSONObject resultObject = new JSONObject(resultJson);
			// status is required, so a body without it throws and becomes the error flag.
			int status = resultObject.getInt("status");
			interlocutionQuestion.setStatus(status);
			// A status of 0 without a data key also takes the else branch. That branch requires
			// error_message, and if the key is absent the parse fails.
			if(status == 0 && resultObject.has("data")) {
				JSONObject dataObject = resultObject.getJSONObject("data");
				// station
				if(dataObject.has("station") && dataObject.getString("station") != null && !dataObject.getString("station").equals("null")){
					JSONObject stationObject = dataObject.getJSONObject("station");
					// All six station keys are required, and any missing one aborts the whole
					// parse with the error flag.
					interlocutionQuestion.setId(stationObject.getInt("id"));
					interlocutionQuestion.setDistance(stationObject.getInt("distance"));
					interlocutionQuestion.setName(stationObject.getString("name"));
					interlocutionQuestion.setNamePinyin(stationObject.getString("name_pinyin"));
					interlocutionQuestion.setOnline(stationObject.getInt("online"));
					interlocutionQuestion.setCover(stationObject.getString("cover"));
					interlocutionQuestion.setStationNull(false);
				} else {
					interlocutionQuestion.setStationNull(true);
				}
				// question
				if(dataObject.has("question") && dataObject.getString("question") != null && !dataObject.getString("question").equals("null")){
					JSONObject questionObject = dataObject.getJSONObject("question");
					interlocutionQuestion.setQuestionId(questionObject.getInt("id"));
					interlocutionQuestion.setType(questionObject.getInt("type"));
					interlocutionQuestion.setMandatory(questionObject.getBoolean("mandatory"));
					interlocutionQuestion.setQuestion(questionObject.getString("question"));
					interlocutionQuestion.setParticipants(questionObject.getInt("participants"));
					interlocutionQuestion.setQuestionNull(false);
					// Options are replaced only when the key is present. Otherwise the object
					// keeps whatever list it held before, which matters if the same object is
					// parsed into more than once.
					if(questionObject.has("options")) {
						ArrayList<InterlocutionQuestionOptions> optionsList = new ArrayList<InterlocutionQuestionOptions>();
						JSONArray optionsArray = questionObject.getJSONArray("options");
						// Options keep the server's order, and an empty array still replaces the
						// old list with an empty one.
						for(int i = 0; i < optionsArray.length(); i++) {
							InterlocutionQuestionOptions interlocutionQuestionOptions = new InterlocutionQuestionOptions();
							JSONObject optionItemObject = optionsArray.getJSONObject(i);
							interlocutionQuestionOptions.setId(optionItemObject.getInt("id"));
							interlocutionQuestionOptions.setContent(optionItemObject.getString("content"));
							interlocutionQuestionOptions.setType(optionItemObject.getString("type"));
							if(optionItemObject.has("width")) {
								interlocutionQuestionOptions.setWidth(optionItemObject.getInt("width"));
							}
							if(optionItemObject.has("height")) {
								interlocutionQuestionOptions.setHeight(optionItemObject.getInt("height"));
							}
							// A thumbnail URL brings two required size keys with it, while width
							// and height are each optional.
							if(optionItemObject.has("thumb_url")) {
								interlocutionQuestionOptions.setThumb_url(optionItemObject.getString("thumb_url"));
								interlocutionQuestionOptions.setThumb_width(optionItemObject.getInt("thumb_width"));
								interlocutionQuestionOptions.setThumb_height(optionItemObject.getInt("thumb_height"));
							}
							optionsList.add(interlocutionQuestionOptions);
						}
						interlocutionQuestion.setOptions(optionsList);
					}
				} else {
					interlocutionQuestion.setQuestionNull(true);
				}
				// message and can_answer are set only when present; otherwise earlier values stay.
				if(dataObject.has("message")) {
					interlocutionQuestion.setMessage(dataObject.getString("message"));
				}
				if(dataObject.has("can_answer")) {
					interlocutionQuestion.setCanAnswer(dataObject.getBoolean("can_answer"));
				}
			} else {
				interlocutionQuestion.setErrorMessage(resultObject.getString("error_message"));
			}
			return true;
		} catch (JSONException e) { 
			if(context instanceof InterlocutionActivity) {
				((InterlocutionActivity) context).getHandler().sendEmptyMessage(InterlocutionActivity.INTERLOCUTION_INFO_ERROR);
			} else {
				((AnswerQuestionActivity) context).getHandler().sendEmptyMessage(AnswerQuestionActivity.INTERLOCUTION_INFO_ERROR);
			}
			return false;
		}  
	}
 
    /**
     * 应答
     */
	public static void sendSignAnswer(final Activity context, String questionId, String content, String token) {
		//"question_id":问题id,"content":应答内容,"token"
		 Map<String, String> map = new HashMap<String, String>();
		 map.put("question_id", questionId);
		 map.put("content", content);
		 map.put("token", token);
		
		 // The three fields go into the signed URL map and again into the POST body, so signature
		 // and body carry the same values.
		 String url = Utils.getSign(SystemConfig.getInstance().getSendAnawerUrl() + "?", map);
		 RequestParams requestParams = new RequestParams();
		 requestParams.put("question_id", questionId);
		 requestParams.put("content", content);
		 requestParams.put("token", token);
		 StationHttpClient.post(url, requestParams, new StationAsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				Logcat.d(TAG, "sign success : " + content);
				// The reply body is not parsed. Success and network failure both send
				// INTERLOCUTION_ANSWER_FLAG: success through a fresh Message and failure through
				// an empty one.
				Message msg = new Message();
				if(context instanceof InterlocutionActivity) {
					msg.what = InterlocutionActivity.INTERLOCUTION_ANSWER_FLAG;
					((InterlocutionActivity) context).getHandler().sendMessage(msg);
				} else {
					msg.what = AnswerQuestionActivity.INTERLOCUTION_ANSWER_FLAG;
					((AnswerQuestionActivity) context).getHandler().sendMessage(msg);
				}
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Logcat.d(TAG, "sign fail : " + content);
				if(context instanceof InterlocutionActivity) {
					((InterlocutionActivity) context).getHandler().sendEmptyMessage(InterlocutionActivity.INTERLOCUTION_ANSWER_FLAG);
				} else {
					((AnswerQuestionActivity) context).getHandler().sendEmptyMessage(AnswerQuestionActivity.INTERLOCUTION_ANSWER_FLAG);
				}
				super.onFailure(error, content);
			} 
			 
		 });
	}

}
