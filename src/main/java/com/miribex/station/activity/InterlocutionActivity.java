/*
 * Runs a once-per-day check-in screen that asks the user one question before letting them into the
 * main screen. onCreate compares a stored timestamp with the most recent 4:00 boundary. If the
 * user has already passed it, the activity goes straight to StationMainActivity; otherwise it
 * builds the views, shows a loading dialog and requests the question, passing this activity and
 * the shared question bean. Messages to InterlocutionHandler dismiss the dialog and then render
 * the question or move on. Answers go out from the button or a grid tap, and every exit through
 * enterMain records the current time so the screen is skipped until the next boundary.
 */
package com.miribex.station.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.StationApplication;
import com.miribex.station.base.http.interlocution.InterlocutionHttpUtils;
import com.miribex.station.bean.InterlocutionQuestion;
import com.miribex.station.bean.InterlocutionQuestionOptions;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.UmengUtils;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.mystation.InterlocutionGridView;
import com.miribex.station.views.mystation.InterlocutionPhotoAdapter;
import com.miribex.station.views.mystation.InterlocutionWordAdapter;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.utils.StationProgressDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 与站长签到界面：InterlocutionActivity
 */
public class InterlocutionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

	private static final String TAG = InterlocutionActivity.class.getSimpleName();
	
	/**
     * 普通问题
     */
    private static final int ASK_QUESTION = 1;

    /**
     * 文字选择题
     */
    private static final int WORD_CHOOSE_QUESTION = 2;

    /**
     * 图片选择题
     */
    private static final int IMAGE_CHOOSE_QUESTION = 3;
    
    /**
     * Cleared in onCreate before each question load and set by sendQuestionAnswer. enterStation
     * reads it so that a button press after an answer goes to the main screen instead of sending
     * again.
     */
    public static boolean ISQUESTIONANSWERED = false;

	// 网络查询参数
	/**
	 * 获取问题正确
	 */
	public static final int INTERLOCUTION_INFO_FLAG = 0;
	/**
	 * 获取问题错误
	 */
	public final static int INTERLOCUTION_INFO_ERROR = 1;
	/**
	 * 签到回答返回
	 */
	public static final int INTERLOCUTION_ANSWER_FLAG = 2;

	private ImageView interlocutionTopImageView = null;
	private RelativeLayout interlocutionTitleLayout = null;
	private TextView interlocutionStationCNTextView = null;
	private TextView interlocutionStationENTextView = null;
	private TextView interlocutionDateTextView = null;
	private TextView interlocutionWeekTextView = null;
	private TextView signNumTextView = null;
	private TextView interlocutionTitleTextView = null;
	private InterlocutionGridView interlocutionContentGridView = null;
	private InterlocutionPhotoAdapter interlocutionPhotoAdapter = null;
	private ListView interlocutionContentListView = null;
	private InterlocutionWordAdapter interlocutionWordAdapter = null;
	private ImageView listSplitImageView = null;
	private EditText interlocutionContentEditText = null;
	private Button homeButton = null;

	private StationProgressDialog interlocutionDialog = null;

	private MyToast myToast = null;

	/**
	 * The bean handed to getQuestionList. setValues, enterStation and onItemClick read it only
	 * after the handler has received INFO_FLAG.
	 */
	private InterlocutionQuestion interlocutionQuestion = null;
	// 交互解耦handler
	private InterlocutionHandler handler = null;

	private MyStationPreference myStationPreference = null;
	private AccountPreference accountPreference = null;
	
	/**
	 * Time of the last back press that showed the exit tip. It starts at 0, so the first press
	 * always shows the tip.
	 */
	private long mExitTime;// 退出信息上次提示时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化Umneg
		UmengUtils.initUmeng(this);
		setContentView(R.layout.interlocution);
		initBitmapOptions(true);
		// 初始化操作
		init();
		// 检查时间flag
		if (!checkInterlocutionFlag()) {
			// Already checked in since the last 4:00 boundary, so no question is loaded. enterMain
			// also refreshes the stored time here.
			enterMain();
		} else {
			initViews();
			setListener();
			// The dialog cannot be cancelled and stays up until the handler's first message
			// dismisses it.
			interlocutionDialog.show();
			ISQUESTIONANSWERED = false;
			loadQuestionInfo();
		}

		// 启动上传位置信息
		StationApplication.getInstance().startSubmitLocationService();
	}

	/**
	 * Must run before checkInterlocutionFlag, which reads myStationPreference. The handler exists
	 * before any request, so replies always have a target.
	 */
	private void init() {
		myStationPreference = new MyStationPreference(this);
		interlocutionQuestion = new InterlocutionQuestion();
		handler = new InterlocutionHandler(this);
	}

	@Override
	protected void onPause() {
		UmengUtils.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		UmengUtils.onResume(this);
		super.onResume();
	}

	/**
	 * Also creates accountPreference, whose token loadQuestionInfo and sendQuestionAnswer need, so
	 * this must run before the first request.
	 */
	private void initViews() {
		accountPreference = new AccountPreference(this);
		interlocutionTitleLayout = (RelativeLayout) findViewById(R.id.lv_interlocution_title);
		interlocutionTopImageView = (ImageView) findViewById(R.id.im_interlocution_top);
		interlocutionStationCNTextView = (TextView) findViewById(R.id.tv_interlocution_station_cn);
		interlocutionStationENTextView = (TextView) findViewById(R.id.tv_interlocution_station_en);
		interlocutionDateTextView = (TextView) findViewById(R.id.tv_interlocution_date);
		interlocutionWeekTextView = (TextView) findViewById(R.id.tv_interlocution_week);
		signNumTextView = (TextView) findViewById(R.id.tv_sign_num);
		interlocutionTitleTextView = (TextView) findViewById(R.id.tv_interlocution_title);
		interlocutionContentGridView = (InterlocutionGridView) findViewById(R.id.gview_interlocution_content);
		interlocutionContentListView = (ListView) findViewById(R.id.listview_interlocution_content);
		listSplitImageView = (ImageView) findViewById(R.id.im_interlocution_list_split);
		interlocutionContentEditText = (EditText) findViewById(R.id.edit_interlocution_content);
		interlocutionContentEditText.addTextChangedListener(this);
		homeButton = (Button) findViewById(R.id.btn_enter_station);
		myToast = new MyToast(this);
		interlocutionDialog = new StationProgressDialog(this);
		interlocutionDialog.setCancelable(false);
		interlocutionDialog.setMessage(getResources()
				.getString(R.string.message_loading));
	}

	private void setListener() {
		homeButton.setOnClickListener(this);
		interlocutionContentListView.setOnItemClickListener(this);
		interlocutionContentGridView.setOnItemClickListener(this);
	}

	/**
	 * Returns true when the stored check-in time is earlier than the latest 4:00 boundary. At
	 * 10:30 the boundary is 4:00 today; at 02:15, and up to 03:59, it is 4:00 yesterday, because
	 * only hours 4 to 23 count as the current day. Seconds are zeroed, but milliseconds keep the
	 * current value.
	 */
	private boolean checkInterlocutionFlag() {
		boolean result = false;
		Date dateTime = new Date();
		if (dateTime.getHours() > 3) {
			dateTime.setHours(4);
			dateTime.setMinutes(0);
			dateTime.setSeconds(0);
		} else {
			// Date is lenient, so on the 1st of a month day 0 rolls back to the last day of the
			// previous month.
			dateTime.setDate(dateTime.getDate() - 1);
			dateTime.setHours(4);
			dateTime.setMinutes(0);
			dateTime.setSeconds(0);
		}
		if (myStationPreference.getInterlocutionFlag() < dateTime.getTime()) {
			result = true;
		}
		return result;
	}

	/**
	 * Nothing is returned here. The screen is filled only when InterlocutionHandler gets
	 * INFO_FLAG, or an error toast is shown on INFO_ERROR.
	 */
	private void loadQuestionInfo() {
		Logcat.d(TAG, "question"); 
		InterlocutionHttpUtils.getQuestionList(this, interlocutionQuestion,accountPreference.getToken());
	}

	/**
	 * 方法描述：发送问题答案
	 * 
	 * @param content
	 *            答案
	 */
	public void sendQuestionAnswer(String content) {
		// Set before the reply arrives, so a second button press goes to the main screen instead
		// of sending again. It is static, so it outlives this activity until the next question
		// is loaded.
		ISQUESTIONANSWERED = true;
		interlocutionDialog.show();
		// The question id is turned into a string by concatenation. When the handler gets
		// ANSWER_FLAG, it calls enterMain.
		InterlocutionHttpUtils.sendSignAnswer(this, "" + interlocutionQuestion.getQuestionId(), content, accountPreference.getToken());
	}

	public void dismissDialog() {
		interlocutionDialog.dismiss();
	}

	/**
	 * 方法描述：获取Handler 参数：无 返回：Handler
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Fills the header when station data is present; otherwise it hides the header and the sign
	 * count. It then shows the widget matching the question type, or leaves for the main screen if
	 * there is no question. A type other than 1, 2 or 3 makes no answer widget visible.
	 */
	private void setValues() {
		if (!interlocutionQuestion.isStationNull()) {
			interlocutionStationCNTextView
					.setText(interlocutionQuestion.getName());
			interlocutionStationENTextView
					.setText(interlocutionQuestion.getNamePinyin());
			String signNumTip = getResources().getString(R.string.sign_num_tip);
			String signNum = String.format(signNumTip,
					interlocutionQuestion.getOnline());
			// Bold and the gold colour cover the text from index 3 to three characters before the
			// end. A formatted tip of length 12 highlights indices 3 to 8. The tip must be at
			// least 6 characters long, or setSpan gets an end before its start.
			SpannableString spanString = new SpannableString(signNum);
			ForegroundColorSpan span = new ForegroundColorSpan(
					Color.argb(255, 247, 199, 55));
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 3,
					signNum.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(span, 3, signNum.length() - 3,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			signNumTextView.setText(spanString);
			imageLoader.displayImage(interlocutionQuestion.getCover(),interlocutionTopImageView);
			// Date and weekday come from the device clock and default locale, not from the
			// question.
			Date now = new Date();
			SimpleDateFormat mMonthFormat = new SimpleDateFormat("MM-dd",
					Locale.getDefault());
			interlocutionDateTextView.setText(mMonthFormat.format(now));
			SimpleDateFormat mDayFormat = new SimpleDateFormat("EEEE",
					Locale.getDefault());
			interlocutionWeekTextView.setText(mDayFormat.format(now));
		} else {
			interlocutionTitleLayout.setVisibility(View.GONE);
			signNumTextView.setVisibility(View.GONE);
		}
		if (!interlocutionQuestion.isQuestionNull()) {
			interlocutionTitleTextView.setText(interlocutionQuestion
					.getQuestion());
			switch (Integer.valueOf(interlocutionQuestion.getType())) {
			case ASK_QUESTION:
				interlocutionContentEditText.setVisibility(View.VISIBLE);
				break;
			case WORD_CHOOSE_QUESTION:
				interlocutionContentListView.setVisibility(View.VISIBLE);
				listSplitImageView.setVisibility(View.VISIBLE);
				interlocutionWordAdapter = new InterlocutionWordAdapter(this,
						interlocutionQuestion.getOptions());
				interlocutionContentListView
						.setAdapter(interlocutionWordAdapter);
				break;
			case IMAGE_CHOOSE_QUESTION:
				interlocutionContentGridView.setVisibility(View.VISIBLE);
				int optionSize = interlocutionQuestion.getOptions().size();
				// Item size passed to the photo adapter: by default, the screen width minus 60 dp.
				int operSize = getWindowManager().getDefaultDisplay().getWidth() - Utils.dip2px(this, 60);
				// With fewer than four options, the grid gets one column per option and a larger
				// size of screen width plus 50 px. For example, 2 options on a 1080 px screen give
				// 2 columns and a size of 1130. Four or more options keep the layout's column
				// count.
				if (optionSize < 4) {
					interlocutionContentGridView.setNumColumns(optionSize);
					operSize = getWindowManager().getDefaultDisplay().getWidth() + 50;// 3个足以显示时，增大图标尺寸
				}
				interlocutionPhotoAdapter = new InterlocutionPhotoAdapter(this,
						interlocutionQuestion.getOptions(), imageLoader, operSize);
				interlocutionContentGridView
						.setAdapter(interlocutionPhotoAdapter);
				break;
			}
		} else {
			enterMain();
		}
	}

	/**
	 * Status 0 means the load succeeded. Any other status shows the server's error text, and the
	 * handler then skips setValues.
	 */
	private boolean checkQuestionStatus() {
		boolean result = true;
		if (interlocutionQuestion.getStatus() == 0) {
			result = true;
		} else {
			result = false;
			showErrorMessage();
		}
		return result;
	}

	private void showErrorMessage() {
		myToast.showMsg(interlocutionQuestion.getErrorMessage());
	}

	private void showGetQuestionError() {
		myToast.show(R.string.message_loading_fail);
	}

	/**
	 * Stores the current time, which is later than the current boundary, so checkInterlocutionFlag
	 * returns false until the next 4:00 passes.
	 */
	private void savePreference() {
		Logcat.d(TAG, "save time : " + new Date().getTime());
		myStationPreference.setInterlocutionFlag(new Date().getTime());
	}

	private void enterMain() {
		savePreference();
		Intent mainIntent = new Intent(this, StationMainActivity.class);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Handles the button. Optional or missing questions go straight to the main screen. Mandatory
	 * ones must be answered first: typed text must be non-empty, or a word option must be checked.
	 * Image questions only prompt, since a grid tap sends the answer itself. Once
	 * ISQUESTIONANSWERED is set, or for an unknown type, the button leaves for the main screen.
	 */
	private void enterStation() {
		if (interlocutionQuestion.isQuestionNull()
				|| !interlocutionQuestion.isMandatory()) {
			enterMain();
		} else {
			// 答题
			if (interlocutionQuestion.getType() == ASK_QUESTION && !ISQUESTIONANSWERED) {
				if (interlocutionContentEditText.getText().toString() == null
						|| interlocutionContentEditText.getText().toString()
								.equals("")) {
					myToast.show(R.string.answer_question);
				} else {
					sendQuestionAnswer(interlocutionContentEditText.getText()
							.toString());
				}
			} else if (interlocutionQuestion.getType() == WORD_CHOOSE_QUESTION && !ISQUESTIONANSWERED) {
				int position = -1;
				// Takes the first checked option; onItemClick keeps at most one option checked.
				for (int i = 0; i < interlocutionQuestion.getOptions().size(); i++) {
					if (interlocutionQuestion.getOptions().get(i).isCheck()) {
						position = i;
						break;
					}
				}
				if (position != -1) {
					sendQuestionAnswer("" + interlocutionQuestion.getOptions().get(position).getId());
				} else {
					myToast.show(R.string.answer_question);
				}
			} else if (interlocutionQuestion.getType() == IMAGE_CHOOSE_QUESTION && !ISQUESTIONANSWERED) {
				myToast.show(R.string.answer_question);
			} else {
				enterMain();
			}
		}
	}

	//退出应用
		private boolean exitApplication(){
			// Double-press exit. Presses more than 2000 ms apart only show the tip. A press at t
			// followed by another at t+1500 finishes and calls System.exit(0), while a press at
			// t+2500 shows the tip again and restarts the window.
			boolean result = false;
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				myToast.showMsg(this.getResources().getString(
						R.string.exit_tip));
				mExitTime = System.currentTimeMillis();
				result = true;
			} else {
				finish();
				System.exit(0);
			}
			return result;
		}
		
		@Override
		public void onBackPressed() {
			exitApplication();
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_enter_station:
			enterStation();
			UmengUtils.onEvent(this, UmengUtils.UMENG_EVENT_ID.ClickHasSignIn);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid taps send the tapped image's option id at once. List taps only move the single
		// check mark, which enterStation reads later.
		if (parent.getId() == R.id.gview_interlocution_content) {
			sendQuestionAnswer("" + interlocutionQuestion.getOptions().get(position).getId());
		} else {
			for (InterlocutionQuestionOptions options : interlocutionQuestion
					.getOptions()) {
				options.setCheck(false);
			}
			interlocutionQuestion.getOptions().get(position).setCheck(true);
			interlocutionWordAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only warns: the toast appears on each change while the text has 18 or more characters,
		// and the input is not cut.
		if(s.length()>=18){
			myToast.show(R.string.answer_less_18);
		}

	}

	/**
	 * Holds the activity weakly so that queued messages do not keep a finished activity alive.
	 */
	private static class InterlocutionHandler extends StationHandler {

		private WeakReference<InterlocutionActivity> mActivity = null;

		public InterlocutionHandler(InterlocutionActivity activity) {
			super(activity);
			mActivity = new WeakReference<InterlocutionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InterlocutionActivity activity = mActivity.get();
			// Every message closes the loading dialog first, whatever code it carries.
			activity.dismissDialog();
			switch (msg.what) {
			case InterlocutionActivity.INTERLOCUTION_INFO_FLAG:
				if (activity.checkQuestionStatus()) {
					activity.setValues();
				}
				break;
			case InterlocutionActivity.INTERLOCUTION_INFO_ERROR:
				activity.showGetQuestionError();
				break;
			// enterMain stores the check-in time, so an acknowledged answer skips this screen
			// until the next boundary.
			case InterlocutionActivity.INTERLOCUTION_ANSWER_FLAG:
				activity.enterMain();
				break;
			}
		}
	}
}
