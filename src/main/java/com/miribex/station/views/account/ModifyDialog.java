/*
 * Shows a dialog for editing one text value, in one of two modes chosen by type. CHAGENAKE shows
 * etNakeName; any other type shows etQianMing with a counter of how many of 60 characters remain.
 * The constructor inflates the layout and then calls init, which picks the mode and wires the
 * listeners. In CHAGENAKE mode, the IME Done action, the back key and the ivMyInfoMyBack view all
 * apply the same 2 to 15 character rule. They dismiss only when it passes and show the namemore
 * toast otherwise. The edit fields are public, so code holding the dialog can read the entered
 * text.
 */
package com.miribex.station.views.account;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miribex.station.R;
import com.miribex.station.utils.Utils;

/**
 * 更改昵称Dialog
 */

public class ModifyDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * 昵称
     */
    public static final int CHAGENAKE = 0;
    /**
     * 签名
     */
    public static final int CHANGEQIANMING = 1;
    public EditText etNakeName;
    public EditText etQianMing;
    private TextView tvChangeNakeName;
    private TextView tvCount;
    private Context context;
    private String content;
    /**
     * Only CHAGENAKE (0) is tested. Every other value, not just CHANGEQIANMING, selects the
     * etQianMing mode.
     */
    private int type = 0;

    public ModifyDialog(Context context, int type, String content) {
        super(context, R.style.editdialog);
        this.context = context;
        this.content = content;
        this.type = type;
        // Window features must be requested before setContentView, or Android throws when the
        // feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
        setContentView(R.layout.myinfo_modify_dialog);
        // init calls findViewById, so it must run after setContentView has inflated the layout.
        init();
    }

    private void init() {
        tvChangeNakeName = (TextView) findViewById(R.id.tvChangeNakeName);
        tvCount = (TextView) findViewById(R.id.tvCount);
        etNakeName = (EditText) findViewById(R.id.etNakeName);
        etQianMing = (EditText) findViewById(R.id.etQianMing);
        // Both branches set visibility on all three views, so exactly one edit field is shown.
        if (type == CHAGENAKE) {
            tvChangeNakeName.setText(context.getResources().getString(R.string.changenakename));
            tvCount.setVisibility(View.GONE);
            etQianMing.setVisibility(View.GONE);
            etNakeName.setVisibility(View.VISIBLE);
            if (!Utils.isEmpty(content)) {
                etNakeName.setText(content);
                // Placing the cursor at content.length() puts it after the prefilled text rather
                // than at the start.
                etNakeName.setSelection(content.length());
            }
        } else {
            tvChangeNakeName.setText(context.getResources().getString(R.string.changeqianming));
            tvCount.setVisibility(View.VISIBLE);
            etQianMing.setVisibility(View.VISIBLE);
            etNakeName.setVisibility(View.GONE);
            if (!Utils.isEmpty(content)) {
                etQianMing.setText(content);
                // The TextWatcher is attached only further down, so setText here does not update
                // tvCount and the counter is set by hand. For example, 45 characters shows "15".
                // Content longer than 60 leaves the cursor and counter as the layout sets them.
                if (content.length() <= 60) {
                    etQianMing.setSelection(content.length());
                    tvCount.setText(String.valueOf(60 - content.length()));
                }
            }
        }
        etQianMing.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ModifyDialog.this.dismiss();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });
        // This watcher runs on every edit after init and shows 60 minus the current length. Empty
        // text shows "60", and text longer than 60 gives a negative number, e.g. 65 characters
        // shows "-5".
        etQianMing.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String name = editable.toString();
                if (Utils.isEmpty(name)) {
                    tvCount.setText("60");
                } else {
                    tvCount.setText(String.valueOf(60 - name.length()));
                }
            }
        });
        etNakeName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String nickName = ModifyDialog.this.etNakeName.getEditableText().toString();
                    // Inclusive bounds: 2 and 15 characters pass. A 1-character or 16-character
                    // value shows the toast and keeps the dialog open.
                    if (nickName.length() <= 15 && nickName.length() >= 2) {
                        ModifyDialog.this.dismiss();
                    } else {
                        Toast.makeText(ModifyDialog.this.context,
                                ModifyDialog.this.context.getResources().getString(R.string.namemore), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                return false;
            }
        });
        // The back view is routed to onClick, which applies the same length rule as the keyboard
        // action.
        findViewById(R.id.ivMyInfoMyBack).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only CHAGENAKE mode intercepts back. Returning true consumes the key so the dialog stays
        // open, while passing to super lets the default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && type == CHAGENAKE) {
            String nickName = etNakeName.getEditableText().toString();
            if (nickName.length() <= 15 && nickName.length() >= 2) {
                return super.onKeyDown(keyCode, event);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.namemore), Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // ivMyInfoMyBack is the only id this listener is registered on, so it is the only case
        // handled.
        switch (v.getId()) {
            case R.id.ivMyInfoMyBack:
                if (type == CHAGENAKE) {
                    String nickName = etNakeName.getEditableText().toString();
                    if (nickName.length() <= 15 && nickName.length() >= 2) {
                        ModifyDialog.this.dismiss();
                    } else {
                        Toast.makeText(ModifyDialog.this.context,
                                ModifyDialog.this.context.getResources().getString(R.string.namemore), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The etQianMing mode has no length check and always closes.
                    ModifyDialog.this.dismiss();
                }
                break;
        }
    }

}
