/*
 * Shows one question fetched from the server, takes the user's answer or skip, and sends it back.
 * onCreate shows a progress dialog and asks InterlocutionHttpUtils for a question, passing this
 * activity and the question object to fill. Results arrive as messages on the handler, which
 * closes the dialog and then draws the question, shows a load error, or leaves after an answer
 * message. The question's type picks one input: free text, a single-choice word list, or an image
 * grid where a tap answers at once.
 */
package com.miribex.station.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miribex.station.R;
import com.miribex.station.base.http.interlocution.InterlocutionHttpUtils;
import com.miribex.station.bean.InterlocutionQuestion;
import com.miribex.station.bean.InterlocutionQuestionOptions;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.Logcat;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.mystation.InterlocutionGridView;
import com.miribex.station.views.mystation.InterlocutionPhotoAdapter;
import com.miribex.station.views.mystation.InterlocutionWordAdapter;
import com.miribex.station.views.utils.AutoFitTextView;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.utils.StationProgressDialog;

import java.lang.ref.WeakReference;

public class AnswerQuestionActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextWatcher {

    private static final String TAG = AnswerQuestionActivity.class.getSimpleName();

    private ImageView backImageView = null;
    private AutoFitTextView nameTextView = null;
    private TextView interlocutionTitleTextView = null;
    private InterlocutionGridView interlocutionContentGridView = null;
    private InterlocutionPhotoAdapter interlocutionPhotoAdapter = null;
    private ListView interlocutionContentListView = null;
    private InterlocutionWordAdapter interlocutionWordAdapter = null;
    private ImageView listSplitImageView = null;
    private EditText interlocutionContentEditText = null;
    private Button skipButton = null;
    private Button summitButton = null;

    private StationProgressDialog interlocutionDialog = null;
    private MyToast myToast = null;

    /**
     * A single question object serves the whole screen; the load and skip requests are both handed
     * this same instance.
     */
    private InterlocutionQuestion interlocutionQuestion = null;

    /**
     * Set in init, ahead of the first request sent from onCreate.
     */
    private InterlocutionHandler handler = null;
    private AccountPreference accountPreference = null;

    /**
     * question action
     */
    private static final int ASK_QUESTION = 1;
    /**
     * Message codes matched against msg.what in InterlocutionHandler. They share values with the
     * question type codes next to them but form a separate set.
     */
    public static final int INTERLOCUTION_INFO_FLAG = 0;
    public static final int INTERLOCUTION_INFO_ERROR = 1;
    public static final int INTERLOCUTION_ANSWER_FLAG = 2;
    /**
     * Question type codes compared with the question's type: 1 is free text, 2 picks one word
     * option, and 3 picks one image.
     */
    private static final int WORD_CHOOSE_QUESTION = 2;
    private static final int IMAGE_CHOOSE_QUESTION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.answer_question);
        // Order matters. init makes the handler and the question, initViews makes the dialog and
        // the preference used below, and the listeners need the views. Only then is the dialog
        // shown and the first request sent.
        initBitmapOptions(true);
        init();
        initViews();
        setListener();

        interlocutionDialog.show();
        loadQuestionInfo();

    }

    private void init() {
        this.interlocutionQuestion = new InterlocutionQuestion();
        this.handler = new InterlocutionHandler(this);
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.ivMessageBack);
        nameTextView = (AutoFitTextView) findViewById(R.id.tvMessageTitle);
        nameTextView.setText(R.string.anewer_question);

        accountPreference = new AccountPreference(this);

        interlocutionTitleTextView = (TextView) findViewById(R.id.tv_interlocution_title);
        interlocutionContentGridView = (InterlocutionGridView) findViewById(R.id.gview_interlocution_content);
        interlocutionContentListView = (ListView) findViewById(R.id.listview_interlocution_content);
        listSplitImageView = (ImageView) findViewById(R.id.im_interlocution_list_split);
        interlocutionContentEditText = (EditText) findViewById(R.id.edit_interlocution_content);
        interlocutionContentEditText.addTextChangedListener(this);
        skipButton = (Button) findViewById(R.id.btn_skip);
        summitButton = (Button) findViewById(R.id.btn_summit);

        myToast = new MyToast(this);
        interlocutionDialog = new StationProgressDialog(this);
        interlocutionDialog.setCancelable(false);
        interlocutionDialog.setMessage(getResources().getString(R.string.message_loading));

    }

    private void setListener() {
        backImageView.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        summitButton.setOnClickListener(this);
        interlocutionContentListView.setOnItemClickListener(this);
        interlocutionContentGridView.setOnItemClickListener(this);
    }

    private void loadQuestionInfo() {
        Logcat.d(TAG, "question: " + accountPreference.getToken());
        // Nothing here waits for the result; the dialog shown in onCreate stays up until the
        // handler receives a message.
        InterlocutionHttpUtils.getQuestionList(this, interlocutionQuestion,
                accountPreference.getToken());
    }

    private void skipQuestionInfo(String operationID) {
        // The current inputs are hidden first because setValues only ever makes views visible;
        // without this, the old input would stay beside the new one.
        hideView();
        InterlocutionHttpUtils.skipQuestion(this, interlocutionQuestion,
                accountPreference.getToken(), operationID);
    }

    public void sendQuestionAnswer(String operationID) {
        interlocutionDialog.show();
        // The answer string is either the typed text or an option id, and the question id is sent
        // as text.
        InterlocutionHttpUtils.sendSignAnswer(this, String.valueOf(interlocutionQuestion
                .getQuestionId()), operationID, accountPreference.getToken());
    }

    public void dismissDialog() {
        this.interlocutionDialog.dismiss();
    }

    public Handler getHandler() {
        return this.handler;
    }

    private void setValues() {
        // There are three outcomes. With no question, the server message is shown and the screen
        // closes. A question that can no longer be answered shows the finished toast and closes.
        // Otherwise the title and the input for its type appear; a type outside 1 to 3 shows only
        // the title.
        if (interlocutionQuestion.isQuestionNull()) {
            myToast.showMsg(interlocutionQuestion.getMessage());
            onBackPressed();
        } else if (!interlocutionQuestion.isCanAnswer()) {
            myToast.show(R.string.answer_finish);
            onBackPressed();

        } else {
            interlocutionTitleTextView.setText(interlocutionQuestion.getQuestion());
            switch (Integer.valueOf(interlocutionQuestion.getType())) {
            case ASK_QUESTION:
                interlocutionContentEditText.setVisibility(View.VISIBLE);
                break;

            case WORD_CHOOSE_QUESTION:
                interlocutionContentListView.setVisibility(View.VISIBLE);
                listSplitImageView.setVisibility(View.VISIBLE);
                interlocutionWordAdapter = new InterlocutionWordAdapter(this,
                        interlocutionQuestion.getOptions());
                interlocutionContentListView.setAdapter(interlocutionWordAdapter);
                break;
            case IMAGE_CHOOSE_QUESTION:
                interlocutionContentGridView.setVisibility(View.VISIBLE);
                int optionSize = interlocutionQuestion.getOptions().size();
                // Worked example: on a 720 px screen where dip2px gives 120 for 60 dp, operSize is
                // 600. With 3 options the grid gets 3 columns and operSize becomes 770. With 4 or
                // more options, the layout's column count stays.
                int operSize = this.getWindowManager().getDefaultDisplay().getWidth()
                        - com.miribex.station.utils.Utils.dip2px(this, 60);
                if (optionSize < 4) {
                    interlocutionContentGridView.setNumColumns(optionSize);
                    operSize = this.getWindowManager().getDefaultDisplay().getWidth() + 50;
                }
                interlocutionPhotoAdapter = new InterlocutionPhotoAdapter(this,
                        interlocutionQuestion.getOptions(), imageLoader, operSize);
                interlocutionContentGridView.setAdapter(interlocutionPhotoAdapter);
                break;
            }
        }
    }

    private void hideView() {
        interlocutionContentEditText.setVisibility(View.GONE);
        interlocutionContentListView.setVisibility(View.GONE);
        listSplitImageView.setVisibility(View.GONE);
        interlocutionContentGridView.setVisibility(View.GONE);
    }

    /**
     * Check the status of current intelocution
     *
     * @return
     */
    private boolean checkQuestionStatus() {
        boolean result = true;
        // Any non-zero status counts as failure: the error message is toasted, and false keeps the
        // question from being drawn.
        if (this.interlocutionQuestion.getStatus() != 0) {
            showErrorMessage();
            result = false;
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
     * answer submitted
     */
    private void back() {
        // The static flag on StationMyInfo is set only on this path, which the handler takes for
        // INTERLOCUTION_ANSWER_FLAG.
        StationMyInfo.isProfileChanged = true;
        onBackPressed();
    }

    private void summitAnswer() {
        if (interlocutionQuestion.getType() == ASK_QUESTION) {
            String inputString = interlocutionContentEditText.getText().toString();
            // Only non-empty text is sent; empty input shows the prompt. The 18-character toast in
            // onTextChanged does not cap what is sent.
            if (inputString != null && !inputString.equals("")) {
                this.sendQuestionAnswer(interlocutionContentEditText.getText().toString());
            } else {
                myToast.show(R.string.answer_question);
            }

        } else if (interlocutionQuestion.getType() == WORD_CHOOSE_QUESTION) {
            // The first checked option wins; onItemClick keeps at most one option checked.
            // position stays -1 when nothing was chosen.
            int position = -1;
            for (int i = 0; i < interlocutionQuestion.getOptions().size(); i++) {
                if (interlocutionQuestion.getOptions().get(i).isCheck()) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                this.sendQuestionAnswer(String
                        .valueOf(interlocutionQuestion.getOptions().get(position).getId()));
            } else {
                myToast.show(R.string.answer_question);
                return;
            }

        } else if (interlocutionQuestion.getType() == IMAGE_CHOOSE_QUESTION) {
            // Image questions are answered by tapping a grid cell in onItemClick, so the submit
            // button only prompts.
            myToast.show(R.string.answer_question);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_summit:
            summitAnswer();
            break;
        case R.id.btn_skip:
            // The dialog is closed again by the next handler message.
            interlocutionDialog.show();
            skipQuestionInfo(String.valueOf(interlocutionQuestion.getQuestionId()));
            break;
        case R.id.ivMessageBack:
            onBackPressed();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A grid tap sends that option's id at once. A list tap only moves the check mark: every
        // option is cleared, the tapped one is set, and the adapter redraws; sending waits for
        // submit.
        if (parent.getId() == R.id.gview_interlocution_content) {
            sendQuestionAnswer(interlocutionQuestion.getOptions().get(position).getId() + "");
        } else {
            for (InterlocutionQuestionOptions questionOptions : interlocutionQuestion.getOptions()) {
                questionOptions.setCheck(false);
            }
            interlocutionQuestion.getOptions().get(position).setCheck(true);
            interlocutionWordAdapter.notifyDataSetChanged();
        }

    }

    private static class InterlocutionHandler extends StationHandler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive.
         */
        private WeakReference<AnswerQuestionActivity> mActivity = null;

        public InterlocutionHandler(AnswerQuestionActivity activity) {
            super(activity);
            mActivity = new WeakReference<AnswerQuestionActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AnswerQuestionActivity activity = mActivity.get();
            // The dialog is closed for every message code, including unmatched ones, before the
            // switch runs.
            activity.dismissDialog();
            switch (msg.what) {
            case INTERLOCUTION_INFO_FLAG:
                if (activity.checkQuestionStatus()) {
                    activity.setValues();
                }
                break;
            case INTERLOCUTION_INFO_ERROR:
                activity.showGetQuestionError();
                break;

            case INTERLOCUTION_ANSWER_FLAG:
                activity.back();
                break;

            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Fires on each change while the text has 18 or more characters: typing the 18th and then
        // the 19th character shows the toast twice. The text itself is not cut.
        if (s.length() >= 18) {
            myToast.show(R.string.answer_less_18);
        }
    }
}
