/*
 * Shows a dialog that either collects feedback text and posts it, or loads a web page in a
 * WebView; which one it does depends on whether the title equals the refeed string. In web mode
 * the WebViewClient callbacks send numbered messages to SetCommonHandler. A page start shows a
 * progress dialog and arms a ten-second timer, while a finish, error, zoom change or timer expiry
 * each end up in handleMessage, which first tears down the timer and the progress dialog. The
 * callbacks write the fields timer, progressDialog and isPageError, and the handler reads them. A
 * feedback submission reports back through the same handler with message 1000.
 */
package com.miribex.station.views.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.miribex.station.R;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.utils.StationProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SetCommonDialog extends Dialog implements View.OnClickListener{

	private Context context;
	private String title,url;
	private TextView tvCommonText;
	private ImageView ivOkk;
	private EditText etFeed;
	private WebView webView;
	private SetCommonHandler handler;
	private AccountPreference preference;
	/**
	 * Ten-second watchdog for one page load; it is replaced at every page start and cancelled by
	 * any message the handler receives.
	 */
	private Timer timer=null;
	private StationProgressDialog progressDialog=null;
	/**
	 * Set when the WebView reports an error and reset at each page start; handleMessage reads it
	 * for message 0.
	 */
	private boolean isPageError=false;
	
	public SetCommonDialog(Context context, String title,String url) {
		super(context, R.style.editdialog2);
		this.context=context;
		this.title=title;
		this.url=url;
		preference = new AccountPreference(context);
		handler = new SetCommonHandler(context);
		setContentView(R.layout.setcommon);
		// init looks up every child view by id, so the content view has to be set before it runs.
		init();
	}

	private void init(){
		this.findViewById(R.id.ivSetCommonBack).setOnClickListener(this);
		tvCommonText=(TextView) this.findViewById(R.id.tvCommonText);
		tvCommonText.setText(title);
		ivOkk=(ImageView) this.findViewById(R.id.ivOkk); 
		etFeed=(EditText) this.findViewById(R.id.etFeed);
		webView=(WebView) this.findViewById(R.id.webView);
		// The title picks the mode: only the refeed string gives the feedback form, and any other
		// title loads url in the WebView.
		if(context.getResources().getString(R.string.refeed).equals(title)){
			ivOkk.setClickable(true);
			ivOkk.setVisibility(View.VISIBLE);
			findViewById(R.id.tvOkk).setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			etFeed.setVisibility(View.VISIBLE);
			ivOkk.setOnClickListener(this);
		}else{
			ivOkk.setVisibility(View.INVISIBLE);
			ivOkk.setClickable(false);
			webView.setVisibility(View.VISIBLE);
			etFeed.setVisibility(View.GONE);
			WebSettings webSettings = webView.getSettings();  
			webSettings.setJavaScriptEnabled(true);
			// LOAD_NO_CACHE makes each load go to the network, so an offline device ends in the
			// error or timeout path instead of showing a stored copy.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.loadUrl(url);
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onScaleChanged(WebView view, float oldScale,
						float newScale) {
					// Message 1 matches no branch in handleMessage, so a zoom change only stops
					// the timer and closes the progress dialog.
					handler.sendEmptyMessage(1);
					super.onScaleChanged(view, oldScale, newScale);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// 请求错误时回调
					isPageError=true;
					handler.sendEmptyMessage(3);
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					//开启计时器,处理网络错误时加载网页
					isPageError=false;
					// An earlier spinner that is still showing is cancelled first, so a second
					// page start does not leave two progress dialogs open.
					if(progressDialog!=null&&progressDialog.isShowing())
					{
						progressDialog.cancel();
						progressDialog=null;
					}
					progressDialog=new StationProgressDialog(context);
					progressDialog.setCancelable(false);
					progressDialog.setMessage(context.getResources().getString(R.string.isloading));
					progressDialog.show();
					
					// The timer is restarted the same way: a fresh 1000*10 ms countdown runs per
					// page, and if no other message reaches the handler first, message 2 reports a
					// network error.
					if(timer!=null)
					{
						timer.cancel();
						timer=null;
					}
					timer =new Timer();
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(2);
						}
					}, 1000*10);
					super.onPageStarted(view, url, favicon);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					// Ends the load: the handler stops the timer and the spinner before deciding
					// whether to show the page.
					handler.sendEmptyMessage(0);
					super.onPageFinished(view, url);
				}
			});
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.ivSetCommonBack){
			this.dismiss();
		}else if(v.getId()==R.id.ivOkk){
			// Feedback is sent only when the field is not empty; an empty field shows a toast and
			// nothing is posted.
			String feedback=etFeed.getEditableText().toString();
			if(Utils.isEmpty(feedback)){
				Toast tst = Toast.makeText(context, context.getResources().getString(R.string.nullfeed),
						Toast.LENGTH_LONG);
				tst.setDuration(17);
				tst.show();
			}else{
				// The same map goes to Utils.getSign to build the request URL and is also used as
				// the POST body.
				Map<String, String> map = new HashMap<String, String>();
				map.put("content", feedback);
				map.put("token", preference.getToken());
				
				RequestParams params = new RequestParams(map);
				String url = Utils.getSign(GlobalData.FeedBack, map);
				StationHttpClient.post(url, params, new StationAsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						MessageInfo info = StationHttpClient.getHttpMessage(response);
						// 根据MessageInfo.Success去判断信息的正确性
						if (MessageCheck.isAvailabe(info, handler)) {
							// The response data is forwarded as message 1000 only after
							// MessageCheck accepts the response.
							Message msg = handler.obtainMessage(1000, info.getData());
							handler.sendMessage(msg);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						super.onFailure(e, response);
					}
				});
			}
		}
	}
	
	private class SetCommonHandler extends StationHandler {

		Context context;

		public SetCommonHandler(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message, whatever its code, first stops the watchdog and closes the progress
			// dialog, so the first event to arrive ends the loading state.
			if(timer!=null)
			{
				timer.cancel();
				timer=null;
			}
			if(progressDialog!=null&&progressDialog.isShowing())
			{
				progressDialog.cancel();
				progressDialog=null;
			}
			// A page that failed still reports its end; its error page stays hidden.
			if(msg.what==0&&!isPageError){
				webView.setVisibility(View.VISIBLE);
			}else if(msg.what==3||msg.what==2){
				//链接失败消息
				webView.setVisibility(View.GONE);
				Toast.makeText(context, "网络出错，请检查网络设置", Toast.LENGTH_LONG)
				.show();
			}else if(msg.what==1000){
				//提交反馈消息
				String content = msg.obj.toString();
				// Any server result other than the exact text "true" leaves the feedback form open
				// and shows nothing.
				if (content.equals("true")) {
					AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setTitle(context.getResources().getString(R.string.remain));
					dialog.setMessage(context.getResources().getString(R.string.remaininfo));
					dialog.setButton("知道了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Closing the alert also closes this dialog.
							SetCommonDialog.this.dismiss();
						}
					});
					dialog.show();
				}
			}
		}
	}
}
