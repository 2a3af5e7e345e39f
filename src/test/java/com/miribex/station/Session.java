/*
 * Gets the tests to a signed-in app through its own screens, and lets them act as other users over
 * HTTP. enterMain chains the screen steps: signIn leads to the registration screen for a new
 * identity, and both registration and an existing account lead to the daily question, after which
 * the main screen follows. OtherUser works beside the app on the same server. signIn must run
 * before any method that sends the token; register signs in by itself when no token is held. Every
 * request goes through call (POST) or visit (GET), and both sign the URL with the app's
 * Utils.getSign.
 */
package com.miribex.station;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miribex.station.activity.InterlocutionActivity;
import com.miribex.station.activity.LoginActivity;
import com.miribex.station.activity.NavigationActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.StationMyInfoEdit;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.CoordConverter;

/**
 * Shared test steps that play the user through the app's own screens (login, registration, the
 * daily question), and {@link OtherUser}, a second user acting on the same server through its
 * HTTP API, signed the way the app signs.
 */
public final class Session {

    private Session() {
    }

    /**
     * Signs in with Weibo as {@code identity} (the sign-in stand-in's stub.signin.identity, set
     * only for the tap) through the login screen. Uses the login screen on top when there is one,
     * else launches the app, passing the first-launch guide by its button. Returns the screen
     * reached: StationMyInfoEdit for a new user, InterlocutionActivity for a registered one
     * (or whatever the app opens after InterlocutionActivity when the day's question was shown).
     */
    public static Activity signIn(AppRunner runner, String identity) {
        // A login screen already on top is reused, so a test can sign in again without
        // relaunching.
        if (!(runner.current() instanceof LoginActivity)) {
            runner.launch();
            runner.runUntil(() -> runner.current() instanceof NavigationActivity
                    || runner.current() instanceof LoginActivity, 15000);
            // On first launch the guide comes before login; its enter button leads on to it.
            if (runner.current() instanceof NavigationActivity) {
                runner.current().findViewById(R.id.navigation_enter).performClick();
            }
        }
        LoginActivity login = runner.waitFor(LoginActivity.class);
        // The identity property is set only around the tap and then put back, so any earlier value
        // survives. When there was none, the property is cleared rather than left set.
        String before = System.getProperty("stub.signin.identity");
        System.setProperty("stub.signin.identity", identity);
        try {
            login.findViewById(R.id.im_weibo_login).performClick();
        } finally {
            if (before == null) {
                System.clearProperty("stub.signin.identity");
            } else {
                System.setProperty("stub.signin.identity", before);
            }
        }
        // The sign-in is done once another screen has replaced LoginActivity.
        runner.runUntil(() -> !(runner.current() instanceof LoginActivity), 15000);
        return runner.current();
    }

    /**
     * Signs in as {@code identity}, registers a new user through StationMyInfoEdit's views
     * (nickname = identity, 2 to 15 characters; sex male; birthday 1990-05-20; signature; city
     * 北京 as shown; home station 1号线 天安门东, work station 1号线 王府井), answers the daily
     * question in InterlocutionActivity and returns the StationMainActivity reached.
     */
    public static StationMainActivity enterMain(AppRunner runner, String identity) {
        Activity screen = signIn(runner, identity);
        if (screen instanceof StationMyInfoEdit) {
            register(runner, (StationMyInfoEdit) screen, identity);
        }
        // This reads runner.current() and not screen, because registration has already moved to
        // the next activity.
        if (runner.current() instanceof InterlocutionActivity) {
            answerDailyQuestion(runner, (InterlocutionActivity) runner.current());
        }
        return runner.waitFor(StationMainActivity.class);
    }

    /**
     * Fills the registration screen as a user does and confirms it; returns once the screen has
     * been left (InterlocutionActivity follows).
     */
    public static void register(AppRunner runner, StationMyInfoEdit edit, String nickname) {
        edit.findViewById(R.id.llNickName).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.etNakeName)).setText(nickname);
        nick.findViewById(R.id.ivMyInfoMyBack).performClick();
        runner.step();

        edit.findViewById(R.id.rbMale).performClick();

        edit.findViewById(R.id.llBirth).performClick();
        DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May and the date is 1990-05-20.
        birth.getDatePicker().updateDate(1990, 4, 20);
        birth.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        runner.step();

        edit.findViewById(R.id.llSignatrue).performClick();
        Dialog sign = ShadowDialog.getLatestDialog();
        ((EditText) sign.findViewById(R.id.etQianMing)).setText("每天坐地铁");
        sign.findViewById(R.id.ivMyInfoMyBack).performClick();
        runner.step();

        pickStation(runner, edit, R.id.llStartStation, 0, 0);
        pickStation(runner, edit, R.id.llEndLocation, 0, 1);

        edit.findViewById(R.id.ivMyInfoEditOk).performClick();
        // Confirming the edit opens an alert; its positive button sends the registration.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the edit screen is no longer current; the next screen is left to the caller.
        runner.runUntil(() -> runner.current() != edit, 15000);
    }

    /** Taps a station row, then picks the line and the station at these positions. */
    public static void pickStation(AppRunner runner, Activity edit, int row, int line, int station) {
        edit.findViewById(row).performClick();
        pickFromLatestList(runner, line);
        pickFromLatestList(runner, station);
    }

    /** Waits for the latest LocationDialog's list and taps the row at {@code position}. */
    public static void pickFromLatestList(AppRunner runner, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvLocation);
        // The list fills only after its data loads, so this waits until a row exists at position.
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 15000);
        // With a null view and the adapter's own id, this fires the item listener the way a tap
        // would.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        runner.step();
    }

    /**
     * Answers the question InterlocutionActivity shows, whatever its type (text: types an
     * answer; words: picks the first; images: taps the first), or passes a question that need
     * not be answered.
     */
    public static void answerDailyQuestion(AppRunner runner, InterlocutionActivity activity) {
        EditText text = activity.findViewById(R.id.edit_interlocution_content);
        AbsListView words = activity.findViewById(R.id.listview_interlocution_content);
        AbsListView images = activity.findViewById(R.id.gview_interlocution_content);
        TextView title = activity.findViewById(R.id.tv_interlocution_title);
        // Either the activity finishes on its own (no question to answer) or the title fills once
        // the question has loaded.
        runner.runUntil(() -> activity.isFinishing() || title.getText().length() > 0, 15000);
        if (activity.isFinishing()) {
            return;
        }
        // Only one of the three answer views is visible, depending on the question's type.
        if (text.getVisibility() == View.VISIBLE) {
            text.setText("看到有人在站台上拉小提琴");
        } else if (words.getVisibility() == View.VISIBLE) {
            words.performItemClick(null, 0, 0);
        } else if (images.getVisibility() == View.VISIBLE) {
            images.performItemClick(null, 0, 0);
            // For image questions the method stops at the tap; the enter button is pressed only
            // for text and word answers.
            return;
        }
        activity.findViewById(R.id.btn_enter_station).performClick();
    }

    public static OtherUser otherUser(String identity) {
        return new OtherUser(identity);
    }

    /**
     * A second user of the same server, signed in with Weibo as {@code identity} (the same
     * server user the app gets when it signs in with that identity), calling the API the way the
     * app does: each URL signed with the app's own Utils.getSign, the params as a form body, the
     * reply's envelope parsed. Each call returns the envelope's data, or throws when the status
     * is not 0.
     */
    public static final class OtherUser {
        private final String identity;
        /**
         * Null until signIn; every call that sends the token needs signIn to have run first.
         */
        private String token;
        private int id;

        OtherUser(String identity) {
            this.identity = identity;
        }

        public String token() {
            return token;
        }

        public int id() {
            return id;
        }

        /** POST /auth/weibo: signs in (creating the user when new). */
        public OtherUser signIn() throws Exception {
            // The access token comes from the identity alone, so repeated sign-ins with the same
            // identity reach the same server user.
            JSONObject data = (JSONObject) call("/auth/weibo", "access_token", "weibo-" + identity, "channelID",
                    "test");
            token = data.getJSONObject("token").getString("token");
            id = data.getJSONObject("user").getInt("id");
            return this;
        }

        /** Signs in and fills the profile (city 北京, id 35): POST /user/detail. */
        public OtherUser register(String name, String sex, int homeStation, int workStation) throws Exception {
            // Signs in only when no token is held, so an already signed-in user is not signed in
            // again.
            if (token == null) {
                signIn();
            }
            call("/user/detail", "token", token, "screen_name", name, "signature", "你好", "share", "0", "sex", sex,
                    "birthday", "1992-03-04", "city", "35", "home_station", String.valueOf(homeStation),
                    "work_station", String.valueOf(workStation));
            return this;
        }

        /** Registers with the defaults: the identity as name, male, 天安门东 (1001) and 王府井 (1002). */
        public OtherUser register() throws Exception {
            return register(identity, "male", 1001, 1002);
        }

        /**
         * POST /sign/auto at a BD-09 point (as stub.location and stations.json give them), sent
         * as SubmitLocationService sends it: shifted back by the converter's offset. Returns the
         * station checked in at.
         */
        public JSONObject checkIn(double lat, double lng) throws Exception {
            // Example: if wgsToBd adds an offset d to lat, sending 2·lat − (lat + d) = lat − d
            // lets a forward conversion of the sent point land about on lat. The same holds for
            // lng.
            double[] converted = CoordConverter.wgsToBd(lat, lng);
            return (JSONObject) call("/sign/auto", "token", token, "lat", String.valueOf(2 * lat - converted[0]),
                    "lng", String.valueOf(2 * lng - converted[1]));
        }

        /** POST /photo/upload with text only at that station; returns the post. */
        public JSONObject post(int groupId, String text) throws Exception {
            // Both the weibo and qq values are "0", so only the text and the station group are
            // sent.
            return (JSONObject) call("/photo/upload", "token", token, "content", text, "weibo", "0", "qq", "0",
                    "group_id", String.valueOf(groupId));
        }

        /** POST /friends/follow. */
        public void follow(int uid) throws Exception {
            call("/friends/follow", "token", token, "uid", String.valueOf(uid));
        }

        /** POST /chat/add with a text message; returns {message}. */
        public JSONObject chat(int uid, String text) throws Exception {
            return (JSONObject) call("/chat/add", "token", token, "uid", String.valueOf(uid), "content_type", "text",
                    "content", text);
        }

        /** GET /user/detail of that user, as a profile screen asks it: the server records a visit. */
        public void visit(int uid) throws Exception {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("token", token);
            params.put("id", String.valueOf(uid));
            // The query is the signed URL with token and id appended. Unlike call this is a GET,
            // and the token is URL-encoded.
            String url = Utils.getSign(SystemConfig.getInstance().getHostUrl() + "/user/detail?", params)
                    + "&token=" + URLEncoder.encode(token, "UTF-8") + "&id=" + uid;
            try (InputStream in = new URL(url).openStream()) {
                // A reply whose status is not 0 throws with the whole envelope in the message.
                JSONObject envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (envelope.getInt("status") != 0) {
                    throw new IllegalStateException("/user/detail: " + envelope);
                }
            }
        }

        /**
         * POSTs the name/value pairs to the path as a form, signed as Utils.getSign signs; returns
         * the data of a status-0 reply (JSONObject, JSONArray or a plain value).
         */
        public Object call(String path, String... pairs) throws Exception {
            // LinkedHashMap keeps the pairs in the order passed, so the signature and the body
            // list them the same way.
            Map<String, String> params = new LinkedHashMap<>();
            // Arguments alternate name and value. With an odd count, pairs[i + 1] runs past the
            // end and throws.
            for (int i = 0; i < pairs.length; i += 2) {
                params.put(pairs[i], pairs[i + 1]);
            }
            // The params are signed into the URL and also sent again as the form body below.
            String url = Utils.getSign(SystemConfig.getInstance().getHostUrl() + path + "?", params);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Both keys and values are URL-encoded as UTF-8, so Chinese text survives the form
                // body.
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // getInputStream throws on an HTTP error status, before any envelope is read.
            try (InputStream in = c.getInputStream()) {
                in.transferTo(reply);
            }
            JSONObject envelope = new JSONObject(reply.toString("UTF-8"));
            if (envelope.getInt("status") != 0) {
                throw new IllegalStateException(path + ": " + envelope);
            }
            // data may be a JSONObject, a JSONArray or a plain value; callers cast it to the type
            // they expect.
            return envelope.get("data");
        }
    }
}
