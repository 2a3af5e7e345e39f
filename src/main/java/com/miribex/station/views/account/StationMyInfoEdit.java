/*
 * Shows the stored user profile (nickname, sex, birthday, signature, city, home and work stations,
 * avatar) and lets the user edit and submit it, in one of two modes chosen by the reg_completed
 * extra: editing an existing profile, or filling it in right after registration with an agreement
 * and sharing panel, a blocked back key and an editable sex. On start it parses the profile JSON
 * from AccountPreference and a city list from the city.txt asset, fills the labels, and keeps the
 * numeric city and station ids in fields. Text values change through ModifyDialog,
 * DatePickerDialog and LocationDialog dismiss callbacks that copy the pick into a label. The
 * avatar goes through camera or gallery, a crop activity and a decoded Bitmap. Submitting
 * validates the labels, turns the bitmap into a stream on a background task and posts a signed
 * request; on success MyProfileHandler stores the returned data and finishes the activity.
 */
package com.miribex.station.views.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.miribex.station.R;
import com.miribex.station.StationApplication;
import com.miribex.station.activity.InterlocutionActivity;
import com.miribex.station.base.http.CheckUpdateHttpClient;
import com.miribex.station.base.http.StationAsyncHttpResponseHandler;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.CityStationInfo;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.bean.UserInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.HttpUtils;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.mystation.showphoto.CameraOrAlbumPopupWindow;
import com.miribex.station.views.setting.SetCommonDialog;
import com.miribex.station.views.MyToast;
import com.miribex.station.views.utils.StationProgressDialog;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息编辑：注册完成后的编辑完全个人信息
 *
 * 注册完成之后通过个人信息页面点击顶部区域进入个人信息编辑页面
 */
public class StationMyInfoEdit extends Activity implements View.OnClickListener, CameraOrAlbumPopupWindow.OnCameraSelectedListener, CameraOrAlbumPopupWindow.OnAlbumSelectedListener, CameraOrAlbumPopupWindow.OnCancelSelectedListener {

    // 昵称和签名的编辑
    private ModifyDialog modifyDialog = null;
    // 生日的编辑：时间选择框
    private DatePickerDialog picker = null;
    // 时间格式修改：dd--> 2014-06-12形式
    private DecimalFormat format = new DecimalFormat("00");
    // 个人信息编辑界面顶部的确定按钮
    private ImageView buttonOk;
    // 区分进入的是哪种页面（个人信息编辑or注册填写个人信息）
    private boolean isCompleted = true;
    // 控件：各项个人信息的显示
    private TextView tvSex, tvNickName, tvBirth, tvSignature, tvLocation, tvStartLocation, tvEndLocation, tvHeaderInfo;
    // 性别编辑相关：男
    private RadioButton rbMale;
    // 性别编辑相关：女
    private RadioButton rbFeMale;
    // 性别编辑相关：性别容器group
    private RadioGroup group;
    // 性别编辑相关：是否为男
    private boolean isMale = false;
    // 注册填写个人信息页面：协议覆盖页面
    private View xieyi;
    // 注册填写个人信息页面：协议覆盖页面(checkbox)
    private boolean isCheck = true;
    // 注册填写个人信息页面：协议覆盖页面(share)
    private boolean isShared = true;
    // 是否正在提交个人信息
    private boolean isPosting = false;
    // 注册填写个人信息页面：第三方登录类型
    private int loginType = 0;
    // 位置编辑
    private LocationDialog locationDialog = null;
    /**
     * Second dialog of the two-step station pick, opened with the first dialog's chosen id and set
     * back to null in its own dismiss callback.
     */
    private LocationDialog locationDialogOut = null;
    // 位置编辑结果
    private int startStation, endStartStation, cityid;
    // 头像区：更换头像相关
    private ImageView ivEdit;
    // 城市列表
    private List<CityStationInfo> city;
    /**
     * Receives the SUCCEED message sent from the upload callback; it is created in onCreate before
     * initView, so every later callback can use it.
     */
    private MyProfileHandler handler = null;
    // 头像区：头像图片路径
    private static String filePath = GlobalData.FILE_PATH + File.separator + "temp.jpg";
    // 选择站点时的遮罩视图
    private View viewCover;

    /**
     * Source of the stored profile JSON and the token, and the place where a successful submit
     * writes the returned profile.
     */
    private AccountPreference pref;

    /**
     * Profile parsed once in initData; initView reads it to fill the labels, and after that edits
     * live only in the labels and the id fields.
     */
    private UserInfo info;
    /**
     * Sex confirmation dialog shown before a submit in registration mode.
     */
    private AlertDialog alertDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new AccountPreference(this);
        setContentView(R.layout.myinfo_edit);

        viewCover = findViewById(R.id.viewCover);
        viewCover.setVisibility(View.GONE);

        // With no extras, isCompleted keeps its true default. With extras that lack the keys,
        // Bundle.getBoolean gives false and getInt gives 0, so the page opens in registration mode
        // with loginType 0.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isCompleted = bundle.getBoolean("reg_completed");
                loginType = bundle.getInt("login_type");
            }
        }

        // The handler, the image options and the parsed data must all exist before initView runs,
        // because initView reads info and city and starts the avatar load with options.
        handler = new MyProfileHandler(this);
        setImageOptions();
        initData();
        initView();
    }

    /**
     * Output target of cropImage, rebuilt on each call; because it is static, all instances share
     * it.
     */
    private static Uri uri = null;
    /**
     * Avatar display options, built in setImageOptions before initView uses them.
     */
    protected DisplayImageOptions options = null;

    /**
     * Options for the avatar load: the stub drawable while loading, for an empty URI and on
     * failure; in-sample scaling; 5-pixel rounded corners; and RGB_565 pixels, which take two
     * bytes each instead of four.
     */
    private void setImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_stub)
                .showImageOnFail(R.drawable.ic_stub)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new RoundedBitmapDisplayer(5))
                .bitmapConfig(Bitmap.Config.RGB_565);
        options = builder.build();
    }

    /**
     * Synchronized together with setPosting so the flag reads consistently from the UI thread and
     * the HTTP callbacks. It stops postMessageDetail from starting a second submit while one is in
     * flight.
     */
    public synchronized boolean isPosting() {
        return isPosting;
    }

    public synchronized void setPosting(boolean isPosting) {
        this.isPosting = isPosting;
    }

    /**
     * Loads the city list before the profile so both are ready for initView. getUserInfo also
     * seeds cityid, startStation and endStartStation from the stored profile.
     */
    private void initData() {
        city = readCityInfo(this);
        info = getUserInfo();
    }

    /**
     * Parses the stored profile JSON field by field in a fixed order. getString and getInt throw
     * on a missing key, so the first missing or mistyped key stops the parse and every field after
     * it keeps its default. For example, a missing city leaves cityid at 0 and both station ids
     * unset. The partly filled object is still returned.
     */
    private UserInfo getUserInfo() {
        UserInfo info = new UserInfo();
        try {
            JSONObject jsonObject = new JSONObject(pref.getUserDetail());
            info.setAvatar_small(jsonObject.getString("avatar_small"));
            info.setSex(jsonObject.getString("sex"));
            info.setScreen_name(jsonObject.getString("screen_name"));
            info.setBirthday(jsonObject.getString("birthday"));
            info.setSignature(jsonObject.getString("signature"));
            // 位置信息
            CityStationInfo cityStationInfo = new CityStationInfo();
            info.setCityStationInfo(cityStationInfo);
            cityStationInfo.setCity_name(jsonObject.getString("city_name"));// 城市名称
            cityStationInfo.setHome_station_name(jsonObject.getString("home_station_name"));
            cityStationInfo.setCity(jsonObject.getInt("city"));
            cityid = cityStationInfo.getCity();
            cityStationInfo.setWork_station_name(jsonObject.getString("work_station_name"));
            cityStationInfo.setWork_station(jsonObject.getInt("work_station"));
            endStartStation = cityStationInfo.getWork_station();
            cityStationInfo.setHome_station(jsonObject.getInt("home_station"));
            startStation = cityStationInfo.getHome_station();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Reads the whole city.txt asset as UTF-8, joining its lines without separators, and expects a
     * JSON object whose listAll array holds objects with name and id. Any read or parse error is
     * printed, and the cities added so far are returned. The result may therefore be empty or cut
     * short, but it is never null.
     */
    private List<CityStationInfo> readCityInfo(Context context) {
        List<CityStationInfo> list = new ArrayList<>();
        try (InputStream inputStream = context.getAssets().open("city.txt")) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer("");
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray jsonArray = jsonObject.getJSONArray("listAll");
            // Entries keep file order. Only name and id are read, so the station fields of these
            // objects stay unset.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject cityObject = (JSONObject) jsonArray.get(i);
                CityStationInfo cityStationInfo = new CityStationInfo();
                cityStationInfo.setCity_name(cityObject.getString("name"));
                cityStationInfo.setCity(cityObject.getInt("id"));
                list.add(cityStationInfo);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 个人信息编辑初始化控件区
     */
    private void initView() {
        RelativeLayout root = (RelativeLayout) findViewById(R.id.myinfo_edit_root_rl);
        // The popup gets this activity as its camera, album and cancel listener, so its choices
        // come back to OnCameraSelected, OnAlbumSelected and OnCancelSelected.
        popupWindow = new CameraOrAlbumPopupWindow(this, root, this, this, this);
        tvHeaderInfo = (TextView) findViewById(R.id.tvHeaderInfo);
        // The page title tells the two modes apart: edit text when isCompleted is true, fill-in
        // text for registration.
        if (isCompleted) {
            tvHeaderInfo.setText(getResources().getString(R.string.editmyinfo));
        } else {
            tvHeaderInfo.setText(getResources().getString(R.string.fillmyinfo));
        }
        ivEdit = (ImageView) findViewById(R.id.ivEdit);

        // Each label is overwritten only for a non-empty stored value, so an empty one keeps the
        // layout's text. ckeckPass later reads these labels, not info.
        tvNickName = (TextView) findViewById(R.id.tvNickName);
        String nakename = this.info.getScreen_name();
        if (!Utils.isEmpty(nakename)) {
            tvNickName.setText(nakename);
        }
        tvSex = (TextView) findViewById(R.id.tvSex);
        tvBirth = (TextView) findViewById(R.id.tvBirth);
        String birth = this.info.getBirthday();
        if (!Utils.isEmpty(birth)) {
            tvBirth.setText(birth);
        }
        tvSignature = (TextView) findViewById(R.id.tvSignature);
        String signature = this.info.getSignature();
        if (!Utils.isEmpty(signature)) {
            tvSignature.setText(signature);
        }
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        // The stored city name is shown only if it exactly matches a name from city.txt.
        // Otherwise, and also when it is empty, the label becomes 北京 and cityid becomes 35,
        // replacing the id read in getUserInfo.
        String cityName = this.info.getCityStationInfo().getCity_name();
        if (!Utils.isEmpty(cityName)) {
            List<String> list = new ArrayList<>();
            for (CityStationInfo info : city) {
                list.add(info.getCity_name());
            }
            if (list.contains(cityName)) {
                tvLocation.setText(cityName);
            } else {
                tvLocation.setText("北京");
                cityid = 35;
            }
            if (list != null) {
                list.clear();
            }
        } else {
            tvLocation.setText("北京");
            cityid = 35;
        }
        tvStartLocation = (TextView) findViewById(R.id.tvStartLocation);
        String homeStationName = this.info.getCityStationInfo().getHome_station_name();
        if (!Utils.isEmpty(homeStationName)) {
            tvStartLocation.setText(homeStationName);
        }
        tvEndLocation = (TextView) findViewById(R.id.tvEndLocation);
        String workStationName = this.info.getCityStationInfo().getWork_station_name();
        if (!Utils.isEmpty(workStationName)) {
            tvEndLocation.setText(workStationName);
        }
        group = (RadioGroup) findViewById(R.id.rgll);
        rbMale = (RadioButton) findViewById(R.id.rbMale);
        rbFeMale = (RadioButton) findViewById(R.id.rbFeMale);

        // isMale is set by whichever button's listener runs; the isChecked argument is not read.
        rbMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isMale = true;
            }
        });
        rbFeMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isMale = false;
            }
        });
        // isMale is the reverse of its name: postMessageDetail posts female when it is true. In
        // edit mode a stored male gives false, which is posted back as male, and sex is shown
        // read-only as text.
        if (isCompleted) {
            isMale = !info.getSex().equals("male");
            tvSex.setText(info.getSex().equals("male") ? "男" : "女");
            tvSex.setVisibility(View.VISIBLE);
            group.setVisibility(View.GONE);
        } else {
            // setChecked fires the button's listener first, and the assignment after it sets the
            // final value. A stored male ends at false and any other value at true, the same rule
            // as in edit mode.
            if (info.getSex().equals("male")) {
                rbMale.setChecked(true);
                isMale = false;
            } else {
                rbFeMale.setChecked(true);
                isMale = true;
            }
            tvSex.setVisibility(View.GONE);
            group.setVisibility(View.VISIBLE);
        }
        // A non-empty stored avatar address replaces filePath, so ckeckPass sees an avatar and the
        // upload passes this value to Utils.createBitmap. filePath is static, so later instances
        // keep this value too.
        if (!Utils.isEmpty(this.info.getAvatar_small())) {
            final String nameAvatar = this.info.getAvatar_small();
            filePath = nameAvatar;
            ImageLoader.getInstance().displayImage(nameAvatar, ivEdit, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Only the failure callback acts, with a toast; the view itself shows the
                    // failure stub set in options.
                    Toast.makeText(StationMyInfoEdit.this, "头像加载失败，请稍候重试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
        // In registration mode the back arrow and its label are hidden and get no click listener.
        // Together with onKeyDown, this keeps the user on the page until a submit succeeds.
        if (isCompleted) {
            findViewById(R.id.ivMyInfoEditBack).setVisibility(View.VISIBLE);
            findViewById(R.id.ivMyInfoEditBack).setOnClickListener(this);
        } else {
            findViewById(R.id.ivMyInfoEditBack).setVisibility(View.INVISIBLE);
            findViewById(R.id.tvMyInfoEditBack).setVisibility(View.INVISIBLE);
        }
        xieyi = findViewById(R.id.ixeyi);
        if (isCompleted) {
            xieyi.setVisibility(View.GONE);
        } else {
            xieyi.setVisibility(View.VISIBLE);
            // loginType 0 replaces the share label with the R.string.qqsha text; any other value
            // keeps the layout's text.
            if (loginType == 0) {
                ((TextView) xieyi.findViewById(R.id.tv_share_type)).setText(R.string.qqsha);
            }
            xieyi.findViewById(R.id.ivCheck).setOnClickListener(this);
            xieyi.findViewById(R.id.ivWeibo).setOnClickListener(this);
            TextView textXieyi = (TextView) xieyi.findViewById(R.id.textXieyi);
            String xieyi = this.getResources().getString(R.string.xieyi);
            SpannableString spannableString = new SpannableString(xieyi);
            // Grays every character except the last 8, which keep the view's default color. For
            // example, with 20 characters, indexes 0 to 11 are gray. The string needs at least 8
            // characters, because a shorter one gives a negative end and setSpan throws.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, xieyi.length() - 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textXieyi.setText(spannableString);
            textXieyi.setOnClickListener(this);
        }
        // All editable rows and the avatar share this activity as their click listener; onClick
        // dispatches on the view id.
        buttonOk = (ImageView) findViewById(R.id.ivMyInfoEditOk);
        buttonOk.setClickable(true);
        buttonOk.setOnClickListener(this);
        findViewById(R.id.llNickName).setOnClickListener(this);
        findViewById(R.id.llSex).setOnClickListener(this);
        findViewById(R.id.llBirth).setOnClickListener(this);
        findViewById(R.id.llSignatrue).setOnClickListener(this);
        findViewById(R.id.llLocation).setOnClickListener(this);
        findViewById(R.id.llStartStation).setOnClickListener(this);
        findViewById(R.id.llEndLocation).setOnClickListener(this);
        ivEdit.setOnClickListener(this);
    }

    /**
     * postMessage(注册填写个人信息页面和个人信息编辑界面发送的网络请求)
     */
    private void postMessage() {
        // In edit mode this runs the same validation and upload as registration, but without the
        // sex confirmation.
        if (ckeckPass()) {
            postMessageDetail();
        }
    }

    private void postMessageDetail() {
        // Only a call made while no upload is running proceeds. Both HTTP callbacks clear the
        // flag, so a confirm tap during an upload does nothing.
        if (!isPosting()) {
            setPosting(true);
            if (dialog != null) {
                dialog = null;
            }
            // The progress dialog is dismissed by the failure callback or by MyProfileHandler when
            // a message arrives.
            dialog = new StationProgressDialog(this);
            dialog.setMessage(getResources().getString(R.string.isposting));
            dialog.show();
            new AsyncTask<Void, InputStream, InputStream>() {
                @Override
                protected InputStream doInBackground(Void... params) {
                    // Runs off the UI thread. Utils.createBitmap builds the stream from the
                    // cropped bitmap and filePath, and a null result means the request carries no
                    // image part.
                    return Utils.createBitmap(bitmap, filePath);
                }

                @Override
                protected void onPostExecute(InputStream inputStream) {
                    super.onPostExecute(inputStream);
                    // Runs back on the UI thread, so the labels can be read here. The values sent
                    // are the labels at this moment plus the id fields kept by the dialogs.
                    Map<String, String> params = new HashMap<>();
                    params.put("screen_name", tvNickName.getText().toString());
                    params.put("signature", tvSignature.getText().toString());
                    // share is 1 only in registration mode with the sharing toggle on; edit mode
                    // always sends 0, and registration with isShared false also sends 0.
                    params.put("share", !isCompleted && isShared ? "1" : "0");
                    params.put("sex", isMale ? "female" : "male");
                    params.put("lat", String.valueOf(StationApplication.latitude));
                    params.put("lng", String.valueOf(StationApplication.longitude));
                    params.put("birthday", tvBirth.getText().toString());
                    params.put("home_station", startStation + "");
                    params.put("work_station", endStartStation + "");
                    params.put("city", cityid + "");
                    params.put("token", pref.getToken());
                    RequestParams requestparams = new RequestParams(params);
                    if (inputStream != null) {
                        requestparams.put("image", inputStream);
                    }
                    // The signed URL is built from params only. The image is added to
                    // requestparams alone, so it is not part of the signature, while the token is.
                    String url = Utils.getSign(GlobalData.SETUSERPROFILE, params);
                    StationHttpClient.post(url, requestparams, new StationAsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable error, String content) {
                            // On failure, the posting flag and the dialog are reset so the user
                            // can tap confirm again.
                            setPosting(false);
                            if (dialog != null) {
                                dialog.dismiss();
                                dialog = null;
                            }
                            super.onFailure(error, content);
                        }

                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);
                            setPosting(false);
                            // Once the server answers with success, the file named by filePath is
                            // deleted, but only if it exists.
                            if (!Utils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                            }
                            MessageInfo info = StationHttpClient.getHttpMessage(content);
                            // Only a response that MessageCheck accepts is forwarded as SUCCEED
                            // with its data; MessageCheck is also given the handler.
                            if (MessageCheck.isAvailabe(info, StationMyInfoEdit.this.handler)) {
                                Message msg = StationMyInfoEdit.this.handler.obtainMessage(MyProfileHandler.SUCCEED, info.getData());
                                StationMyInfoEdit.this.handler.sendMessage(msg);
                            }
                        }
                    });
                }
            }.execute();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In registration mode the back key is consumed and does nothing, so the page can only be
        // left through a successful submit.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isCompleted) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Agreement text dialog; an open one is cancelled before a new one is made.
     */
    private SetCommonDialog commonDialog = null;

    /**
     * Time of the last confirm tap in milliseconds, used to ignore repeated taps. It starts at 0,
     * so the first tap always passes.
     */
    private long pre = 0;
    /**
     * Progress dialog for the running upload; MyProfileHandler also dismisses it.
     */
    private StationProgressDialog dialog = null;
    /**
     * Cropped avatar decoded by updateImageView and read by the upload task. It is recycled before
     * each new decode and in onDestroy.
     */
    private Bitmap bitmap = null;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivMyInfoEditBack:
                if (isCompleted) {
                    finish();
                }
                break;
            case R.id.ivMyInfoEditOk:
                if (!HttpUtils.getNetworkState(this)) {
                    new MyToast(this).show(R.string.cannotconnectnet);
                    break;
                }
                // Each ignored tap also restarts the window. For example, taps at 0, 1000 and 2500
                // ms: the first passes, the second is ignored and sets pre to 1000, and the third
                // comes only 1500 ms later, so it is ignored too. A pause longer than 1980 ms is
                // needed.
                if (System.currentTimeMillis() - pre <= 1980L) {
                    pre = System.currentTimeMillis();
                    break;
                }
                pre = System.currentTimeMillis();
                // Edit mode submits at once. Registration validates first and then asks the user
                // to confirm sex, because sex is read-only on this page in edit mode.
                if (isCompleted) {
                    postMessage();
                } else {
                    if (ckeckPass()) {
                        // 注册时提交前提示确认性别
                        alertDialog = new AlertDialog.Builder(this).setTitle(R.string.tip)
                                .setMessage(R.string.gender_tip)
                                .setPositiveButton(getResources().getString(R.string.quding),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The confirm button posts without running ckeckPass
                                                // again, since validity was checked before the
                                                // dialog opened.
                                                postMessageDetail();
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.cancle),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).create();
                        alertDialog.show();
                    }
                }
                break;
            case R.id.ivEdit:
                // The popup's choices reach OnCameraSelected or OnAlbumSelected.
                popupWindow.showPopupWindow();
                break;
            case R.id.llNickName:
                // Every profile row sets the static StationMyInfo.isProfileChanged when it is
                // opened, whether or not anything is then changed.
                StationMyInfo.isProfileChanged = true;
                if (modifyDialog != null) {
                    modifyDialog = null;
                }
                String nickName = tvNickName.getText().toString();
                if (Utils.isEmpty(nickName)) {
                    // An empty name is passed to the dialog as the literal text null.
                    nickName = "null";
                }
                modifyDialog = new ModifyDialog(this, ModifyDialog.CHAGENAKE, nickName);
                modifyDialog.show();
                // On dismiss, only a non-empty entry replaces the label, so clearing the field
                // keeps the old name.
                modifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String nakeName = modifyDialog.etNakeName.getEditableText().toString();
                        if (!Utils.isEmpty(nakeName)) {
                            tvNickName.setText(nakeName);
                        }
                        modifyDialog = null;
                    }
                });
                break;
            case R.id.llSex:
                StationMyInfo.isProfileChanged = true;
                if (isCompleted) {
                    // In edit mode this row only shows the centered toast. In registration mode it
                    // does nothing, and sex comes from the radio group.
                    Toast toast = Toast.makeText(this, R.string.noeditnickname, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                break;
            case R.id.llBirth:
                StationMyInfo.isProfileChanged = true;
                if (picker != null) {
                    picker = null;
                }
                // The picker opens at 1980-01-01, because month 0 is January; the chosen date
                // replaces the label with no range check.
                picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1, and format pads to two digits,
                        // so 1990, 0, 5 becomes 1990-01-05.
                        tvBirth.setText(year + "-" + format.format(monthOfYear + 1) + "-" + format.format(dayOfMonth));
                        picker.dismiss();
                    }
                }, 1980, 0, 1);
                picker.show();
                break;
            case R.id.llSignatrue:
                StationMyInfo.isProfileChanged = true;
                if (modifyDialog != null) {
                    modifyDialog = null;
                }
                String qianming = tvSignature.getText().toString();
                if (Utils.isEmpty(qianming)) {
                    qianming = "null";
                }
                // Works like the nickname row in signature mode; an empty entry keeps the old
                // signature.
                modifyDialog = new ModifyDialog(this, ModifyDialog.CHANGEQIANMING, qianming);
                modifyDialog.show();
                modifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String qianMing = modifyDialog.etQianMing.getEditableText().toString();
                        if (!Utils.isEmpty(qianMing)) {
                            tvSignature.setText(qianMing);
                        }
                    }
                });
                break;
            case R.id.llLocation:
                StationMyInfo.isProfileChanged = true;
                // Any open location dialog is cancelled first, so only one exists at a time.
                if (locationDialog != null) {
                    locationDialog.cancel();
                    locationDialog = null;
                }
                // CITY mode lists the cities from city.txt. A non-empty chooseItemString means a city
                // was picked, and chooseItem is then its id.
                locationDialog = new LocationDialog(this, LocationDialog.CITY, city);
                locationDialog.show();
                locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        String name = locationDialog.chooseItemString;
                        if (!Utils.isEmpty(name)) {
                            // A new city changes only cityid and the label; startStation and
                            // endStartStation keep their earlier values.
                            cityid = locationDialog.chooseItem;
                            tvLocation.setText(name);
                        }
                    }
                });
                break;
            case R.id.llStartStation:
                StationMyInfo.isProfileChanged = true;
                // Station lists need the network, so without it the row only shows a toast.
                if (!HttpUtils.getNetworkState(this)) {
                    new MyToast(this).show(R.string.cannotconnectnet);
                    break;
                }
                // Picking a home station takes two dialogs. The first (STARTSTATION, FIRST) is filtered
                // by the city label. Its chooseItem is -1 when nothing was picked.
                if (locationDialog != null) {
                    locationDialog.cancel();
                    locationDialog = null;
                }
                // The city is passed as the label text, not as cityid.
                locationDialog = new LocationDialog(this, LocationDialog.STARTSTATION, tvLocation.getText().toString(), LocationDialog.FIRST);
                locationDialog.show();
                locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        int lineId = locationDialog.chooseItem;
                        if (lineId != -1) {
                            // viewCover stays visible between the two dialogs. It is hidden when
                            // the second dialog closes, or right away when the first one gives no
                            // pick.
                            viewCover.setVisibility(View.VISIBLE);
                            if (locationDialog != null) {
                                locationDialog.cancel();
                                locationDialog = null;
                            }
                            // The second dialog gets the first pick's id as a string and SECOND. A
                            // non-empty chooseItemString sets startStation to its chooseItem.
                            locationDialogOut = new LocationDialog(StationMyInfoEdit.this, LocationDialog.STARTSTATION, lineId + "", LocationDialog.SECOND, false);
                            locationDialogOut.show();
                            locationDialogOut.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    viewCover.setVisibility(View.GONE);
                                    String nameStart = locationDialogOut.chooseItemString;
                                    if (!Utils.isEmpty(nameStart)) {
                                        // Only this second dialog's chooseItem changes
                                        // startStation, which postMessageDetail sends as
                                        // home_station.
                                        startStation = locationDialogOut.chooseItem;
                                        tvStartLocation.setText(nameStart);
                                    }
                                    if (locationDialogOut != null) {
                                        locationDialogOut = null;
                                    }
                                }
                            });
                        } else {
                            viewCover.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            case R.id.llEndLocation:
                StationMyInfo.isProfileChanged = true;
                if (!HttpUtils.getNetworkState(this)) {
                    new MyToast(this).show(R.string.cannotconnectnet);
                    break;
                }
                if (locationDialog != null) {
                    locationDialog.cancel();
                    locationDialog = null;
                }
                // Same two-step flow as the home station, in ENDSTATION mode, writing endStartStation.
                locationDialog = new LocationDialog(this, LocationDialog.ENDSTATION, tvLocation.getText().toString(), LocationDialog.FIRST);
                locationDialog.show();
                locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A -1 from the first dialog ends the flow here and hides the cover.
                        int lineId = locationDialog.chooseItem;
                        if (lineId != -1) {
                            viewCover.setVisibility(View.VISIBLE);
                            if (locationDialog != null) {
                                locationDialog.cancel();
                                locationDialog = null;
                            }
                            locationDialogOut = new LocationDialog(StationMyInfoEdit.this, LocationDialog.ENDSTATION, lineId + "", LocationDialog.SECOND, false);
                            locationDialogOut.show();
                            locationDialogOut.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    viewCover.setVisibility(View.GONE);
                                    String nameEnd = locationDialogOut.chooseItemString;
                                    if (!Utils.isEmpty(nameEnd)) {
                                        // Only this dialog's chooseItem changes endStartStation,
                                        // which postMessageDetail sends as work_station.
                                        endStartStation = locationDialogOut.chooseItem;
                                        tvEndLocation.setText(nameEnd);
                                    }
                                    if (locationDialogOut != null) {
                                        locationDialogOut = null;
                                    }
                                }
                            });
                        } else {
                            viewCover.setVisibility(View.GONE);
                        }
                    }
                });
                break;
            case R.id.ivCheck:
                // A visible k means the agreement is accepted. A tap while k shows hides it, shows
                // kk and clears isCheck; a tap otherwise restores k and sets isCheck, which
                // ckeckPass requires in registration mode.
                if (xieyi.findViewById(R.id.k).getVisibility() == View.VISIBLE) {
                    xieyi.findViewById(R.id.k).setVisibility(View.GONE);
                    xieyi.findViewById(R.id.kk).setVisibility(View.VISIBLE);
                    isCheck = false;
                } else {
                    xieyi.findViewById(R.id.kk).setVisibility(View.GONE);
                    xieyi.findViewById(R.id.k).setVisibility(View.VISIBLE);
                    isCheck = true;
                }
                break;
            case R.id.textXieyi:
                if (commonDialog != null) {
                    commonDialog.cancel();
                    commonDialog = null;
                }
                // Shows the service agreement from GlobalData.SERVICE under the R.string.llservice
                // title.
                commonDialog = new SetCommonDialog(this, this.getResources().getString(R.string.llservice), GlobalData.SERVICE);
                commonDialog.show();
                break;
            case R.id.ivWeibo:
                // A visible kkk means sharing is on; this toggle works like the ivCheck one and
                // drives the share parameter.
                if (xieyi.findViewById(R.id.kkk).getVisibility() == View.VISIBLE) {
                    xieyi.findViewById(R.id.kkk).setVisibility(View.GONE);
                    isShared = false;
                    xieyi.findViewById(R.id.kkkk).setVisibility(View.VISIBLE);
                } else {
                    xieyi.findViewById(R.id.kkkk).setVisibility(View.GONE);
                    xieyi.findViewById(R.id.kkk).setVisibility(View.VISIBLE);
                    isShared = true;
                }
                break;
            default:
                break;
        }
    }

    private int ALBUM = 1110;
    private int CAMERA = 1111;

    /**
     * Asks a camera app to save the photo as camera_temp.jpg under GlobalData.FILE_PATH, with
     * request code CAMERA.
     */
    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File out = new File(GlobalData.FILE_PATH, "camera_temp.jpg");
        Uri uri = Uri.fromFile(out);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Opens any app that can pick an image, with request code ALBUM.
     */
    private void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, ALBUM);
    }

    /**
     * Camera-or-album chooser, created in initView and shown when the avatar is tapped.
     */
    private CameraOrAlbumPopupWindow popupWindow = null;
    private static final int REQUEST_CODE_FROM_CAMERA = 0;
    private static final int REQUEST_CODE_FROM_ALBUM = 1;
    private static final int REQUEST_CODE_CROP_IMAGE = 2;
    /**
     * temp.jpg under GlobalData.FILE_PATH: the camera writes its photo here, the crop activity is
     * given this path for its result, and updateImageView decodes it from here.
     */
    private Uri imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));

    /**
     * The camera writes straight into imageUri, so no data Intent is needed; onActivityResult then
     * crops that same file.
     */
    private void chooseFromCamera() {
        if (imageUri == null) {
            imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_FROM_CAMERA);
    }

    /**
     * The picked image comes back as data.getData() in onActivityResult, which passes it to
     * startCropImage.
     */
    private void chooseFromAlbum() {
        if (imageUri == null) {
            imageUri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_FROM_ALBUM);
    }

    /**
     * Starts CropImage with imageUri's path as image-path, a 1:1 aspect and scaling. After a
     * gallery pick, the file path resolved from the picked URI goes in src_image_path. After the
     * camera no source is passed, because the photo is already at imageUri.
     */
    private void startCropImage(Uri srcImageUri) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", imageUri.getPath());
        if (srcImageUri != null) {
            intent.putExtra("src_image_path", Utils.getUriActualPath(this, srcImageUri));
        }
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * The previous bitmap is recycled first, so only one decoded avatar is held. A failed decode
     * leaves no bitmap and the view unchanged; only a null uri resets the view to the default
     * drawable.
     */
    private void updateImageView(Uri uri) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (uri != null) {
            bitmap = Utils.getImage(this, uri);
            if (bitmap != null && !bitmap.isRecycled()) {
                ivEdit.setImageBitmap(bitmap);
            }
        } else {
            ivEdit.setBackgroundResource(R.drawable.default_myinfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results act; a cancelled pick or crop leaves the current avatar and
        // bitmap as they are.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_FROM_CAMERA:
                    startCropImage(null);
                    break;
                case REQUEST_CODE_FROM_ALBUM:
                    startCropImage(data.getData());
                    break;
                case REQUEST_CODE_CROP_IMAGE:
                    updateImageView(imageUri);
                    // Asks the media scanner to index the new cropped file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the decoded avatar's pixels when the screen is destroyed.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

    private int CROP = 1112;

    /**
     * Builds a system crop request for the image at path: a 1:1 crop to 640 by 640 pixels, saved
     * as JPEG to temp.jpg through the static uri. return-data is false, so the result is written
     * to the file instead of being returned in the Intent.
     */
    private void cropImage(String path, int type) {
        if (uri != null) {
            uri = null;
        }
        uri = Uri.fromFile(new File(GlobalData.FILE_PATH, "temp.jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Utils.getTempUri(path), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, CROP);
    }

    /**
     * Checks the avatar path, then each label in screen order, then the agreement in registration
     * mode. The first failing check shows its toast and returns false, so at most one message
     * appears per tap. Values are read from the labels, so a label that still shows layout text
     * passes.
     */
    private boolean ckeckPass() {
        if (Utils.isEmpty(filePath)) {
            Toast.makeText(this, this.getResources().getString(R.string.avatarnull), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(tvNickName.getText().toString())) {
            Toast.makeText(this, this.getResources().getString(R.string.nakenamenull), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(tvBirth.getText().toString())) {
            Toast.makeText(this, this.getResources().getString(R.string.birthdaynull), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(tvSignature.getText().toString())) {
            Toast.makeText(this, this.getResources().getString(R.string.signaturenull), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(tvLocation.getText().toString())) {
            Toast.makeText(this, this.getResources().getString(R.string.locationnull), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(tvStartLocation.getText().toString())) {
            Toast.makeText(this, this.getResources().getString(R.string.startlocationnull), Toast.LENGTH_SHORT).show();
        } else if (Utils.isEmpty(tvEndLocation.getText().toString())) {
            Toast.makeText(this, this.getResources().getString(R.string.endlocationnull), Toast.LENGTH_SHORT).show();
        } else if (!isCompleted && !isCheck) {
            Toast.makeText(this, "只有接受站台用户协议才能注册", Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Inner handler tied to this activity, so it reads dialog, pref, filePath and isCompleted
     * directly.
     */
    private class MyProfileHandler extends StationHandler {

        private static final int SUCCEED = 2000;

        public MyProfileHandler(Context context) {
            super(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message, not only SUCCEED, closes the progress dialog.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            try {
                switch (msg.what) {
                    // 提交修改成功
                    case SUCCEED:
                        if (!Utils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (file != null && file.exists()) {
                                file.delete();
                            }
                        }
                        // The returned data replaces both stored profile copies, so getUserInfo
                        // reads the new values the next time this page opens.
                        pref.saveUserInfo(msg.obj.toString());
                        pref.setUserDetail(msg.obj.toString());
                        // Edit mode returns to the previous screen. Registration marks
                        // registration as complete and continues to InterlocutionActivity.
                        if (isCompleted) {
                            onBackPressed();
                            finish();
                        } else {
                            pref.setRegCompleted(true);
                            Intent intent = new Intent(StationMyInfoEdit.this,
                                    InterlocutionActivity.class);
                            StationMyInfoEdit.this.startActivity(intent);
                            StationMyInfoEdit.this.finish();
                        }
                        // Runs after finish has been requested, still passing this activity and
                        // its handler.
                        CheckUpdateHttpClient.checkStationInfoUpdate(StationMyInfoEdit.this, handler);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancelling the popup changes nothing on this page.
     */
    @Override
    public void OnCancelSelected() {

    }

    @Override
    public void OnAlbumSelected() {
        // Choosing a source already counts as a profile change, before any image is picked.
        StationMyInfo.isProfileChanged = true;
        chooseFromAlbum();
    }

    @Override
    public void OnCameraSelected() {
        StationMyInfo.isProfileChanged = true;
        chooseFromCamera();
    }
}
