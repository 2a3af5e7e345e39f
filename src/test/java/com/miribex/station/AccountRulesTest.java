/*
 * Checks the rules that the account screens rest on, mostly by calling the classes directly. These
 * are how StationHttpClient unpacks the server envelope, which StationHandler message MessageCheck
 * sends for each failure, how Utils.getSign builds a signed url, and how
 * AccountPreference.saveUserInfo stores a user. Further tests confirm that the edit screen builds
 * from a partial stored user. The last two drive the app through AppRunner, against the server
 * that server() resets before each test: one covers the login button's tap window and the other
 * the period of the daily question flag.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.miribex.station.activity.InterlocutionActivity;
import com.miribex.station.activity.LoginActivity;
import com.miribex.station.activity.NavigationActivity;
import com.miribex.station.base.http.StationHttpClient;
import com.miribex.station.bean.MessageInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.MyStationPreference;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MD5Transfer;
import com.miribex.station.utils.MessageCheck;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.account.StationMyInfoEdit;
import com.miribex.station.views.utils.StationProgressDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rules the start and account jobs rest on. */
@RunWith(StationTestRunner.class)
public class AccountRulesTest {

    /**
     * The Robolectric application serves as the context for the preferences and the handler.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        AppRunner.startServer();
    }

    @After
    public void clear() {
        // Only the tap window test sets this property.
        System.clearProperty("stub.signin.result");
    }

    @Test
    public void envelopeGivesDataOnlyOnSuccess() {
        MessageInfo ok = StationHttpClient.getHttpMessage("{\"status\":0,\"data\":{\"a\":[1]},\"error_message\":\"\"}");
        assertEquals(0, ok.getStatus());
        assertEquals("{\"a\":[1]}", ok.getData());
        // A number in "data" comes back as its text.
        assertEquals("3", StationHttpClient.getHttpMessage("{\"status\":0,\"data\":3}").getData());

        MessageInfo refused = StationHttpClient.getHttpMessage("{\"status\":4,\"data\":\"x\",\"error_message\":\"gone\"}");
        assertEquals(4, refused.getStatus());
        // A nonzero status keeps the error text but drops the data, even when the server sent
        // some.
        assertNull(refused.getData());
        assertEquals("gone", refused.getError());

        MessageInfo garbled = StationHttpClient.getHttpMessage("<html>busy</html>");
        // Text that is not JSON gives status 0 with no data.
        assertEquals(0, garbled.getStatus());
        assertNull(garbled.getData());
    }

    @Test
    public void messageCheckSortsTheStatuses() {
        List<String> seen = new ArrayList<>();
        // Records each message as what:error_message, so the order and the error text passed along
        // can be checked in one string.
        StationHandler handler = new StationHandler(app) {
            @Override
            public void handleMessage(Message msg) {
                seen.add(msg.what + ":" + msg.getData().getString("error_message"));
            }
        };
        MessageInfo data = new MessageInfo();
        data.setData("[]");
        MessageInfo noData = new MessageInfo();
        MessageInfo expired = new MessageInfo();
        expired.setStatus(3);
        expired.setError("expired");
        MessageInfo refused = new MessageInfo();
        refused.setStatus(1);
        refused.setError("bad");

        // Only the response with status 0 and data passes, and it sends nothing, so four messages
        // are expected for the four failures.
        assertTrue(MessageCheck.isAvailabe(data, handler));
        assertFalse(MessageCheck.isAvailabe(null, handler));
        assertFalse(MessageCheck.isAvailabe(noData, handler));
        assertFalse(MessageCheck.isAvailabe(expired, handler));
        assertFalse(MessageCheck.isAvailabe(refused, handler));
        // The handler's messages are delivered only when the main looper runs.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The order follows the calls: null gives NETWORK_TIMEOUT, missing data gives
        // NOT_OBTAIN_DATA, status 3 gives LOGIN_TIMEOUT and status 1 gives RESULT_STATUS_ERROR,
        // and the last two carry the server's error text.
        assertEquals("[" + StationHandler.NETWORK_TIMEOUT + ":null, " + StationHandler.NOT_OBTAIN_DATA + ":null, "
                + StationHandler.LOGIN_TIMEOUT + ":expired, " + StationHandler.RESULT_STATUS_ERROR + ":bad]",
                seen.toString());
    }

    @Test
    public void signSkipsNullValues() {
        // A LinkedHashMap keeps insertion order, so the sorted order in the expected string must
        // come from getSign itself.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("token", "t");
        params.put("city", null);
        params.put("content", "a b&c");
        String url = Utils.getSign("http://api.stationapp.example/x?", params);
        // getSign adds its own current timestamp, and the regex reads it back from the url so that
        // the expected sign can be computed with it.
        String ts = url.replaceAll(".*[?]timestamp=(\\d+)&sign=.*", "$1");
        // The signed text lists the keys alphabetically (content, timestamp, token), leaves out
        // the null city, keeps the content unescaped and ends with the client key before hashing.
        assertEquals("http://api.stationapp.example/x?timestamp=" + ts + "&sign="
                + MD5Transfer.MD5("content=a b&c&timestamp=" + ts + "&token=t" + GlobalData.HTTP_CLIENT_KEY), url);
    }

    @Test
    public void saveUserInfoReportsAChangedUserAndStopsAtAMissingKey() throws Exception {
        AccountPreference pref = new AccountPreference(app);
        JSONObject user = new JSONObject().put("id", 7).put("screen_name", "Ann").put("home_station", 1001)
                .put("home_station_name", "天安门东").put("work_station", 1002).put("work_station_name", "王府井")
                .put("reg_completed", true).put("sex", "female").put("avatar_small", "http://a/s.jpg")
                .put("birthday", "1990-01-02").put("signature", "hi").put("city_name", "北京")
                .put("city_name_full", "北京市").put("tags", "").put("posts", 0).put("age", 36).put("city", 35);
        assertTrue(pref.saveUserInfo(user.toString()));
        // Saving the same user again returns false, so true reports a user that differs from the
        // one stored.
        assertFalse(pref.saveUserInfo(user.toString()));
        assertEquals("Ann|1002|true|female|http://a/s.jpg|35", pref.getScreenName() + "|" + pref.getWorkStationIndex()
                + "|" + pref.isRegCompleted() + "|" + pref.getSex() + "|" + pref.getAvatarSmall() + "|" + pref.getCityID());

        // another user without "birthday": the fields before it are stored, the rest stay as they were
        user.put("id", 8).put("screen_name", "Bo").put("sex", "male").put("signature", "yo").remove("birthday");
        user.remove("avatar_small");
        assertTrue(pref.saveUserInfo(user.toString()));
        // id 8, the name Bo and sex male are taken. Avatar, birthday and signature keep Ann's
        // values, so "yo" is not stored because it comes after the missing birthday.
        assertEquals("8|Bo|male|http://a/s.jpg|1990-01-02|hi", pref.getUserID() + "|" + pref.getUserName() + "|"
                + pref.getSex() + "|" + pref.getAvatarSmall() + "|" + pref.getBirthday() + "|" + pref.getSignature());
    }

    @Test
    public void editScreenOpensForAStoredUserWithoutStations() throws Exception {
        // The stored user has no home or work station ids, and the screen must still build.
        new AccountPreference(app).setUserDetail(new JSONObject().put("avatar_small", "").put("sex", "male")
                .put("screen_name", "Ann").put("birthday", "").put("signature", "").put("city_name", "北京")
                .put("home_station_name", "").put("city", 35).toString());
        StationMyInfoEdit edit = Robolectric.buildActivity(StationMyInfoEdit.class).setup().get();
        assertEquals("北京", ((TextView) edit.findViewById(R.id.tvLocation)).getText().toString());
    }

    @Test
    public void weiboTapsCloserThanTheWindowAreIgnored() {
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.waitFor(NavigationActivity.class).findViewById(R.id.navigation_enter).performClick();
        View weibo = runner.waitFor(LoginActivity.class).findViewById(R.id.im_weibo_login);
        // Each accepted tap opens a progress dialog before the cancelled sign-in ends, so the
        // dialog count shows which taps were taken.
        System.setProperty("stub.signin.result", "cancel");
        // taps at 0, 1.2, 2.4 and 4.6 s: each ignored tap restarts the 1980 ms window
        int[] signIns = new int[4];
        for (int i = 0; i < 4; i++) {
            weibo.performClick();
            runner.step();
            // Counts every StationProgressDialog shown so far. The first tap makes it 1, and it
            // stays 1 after the taps at 1.2 and 2.4 s, each within 1980 ms of the one before. The
            // tap 2.2 s later makes it 2.
            signIns[i] = (int) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof StationProgressDialog)
                    .count();
            runner.runFor(i == 2 ? 2200 : 1200);
        }
        assertEquals("[1, 1, 1, 2]", java.util.Arrays.toString(signIns));
    }

    @Test
    public void questionShowsOnceSinceTheLastFourOClock() throws Exception {
        // the flag the question saved on the way to the main screen: not again this period
        AppRunner runner = new AppRunner();
        Session.enterMain(runner, "ivy");
        InterlocutionActivity activity = (InterlocutionActivity) runner.opened.stream()
                .filter(a -> a instanceof InterlocutionActivity).findFirst().get();
        // The flag check is private, so it is called by reflection on the question screen that the
        // sign-in opened.
        Method shouldShow = InterlocutionActivity.class.getDeclaredMethod("checkInterlocutionFlag");
        shouldShow.setAccessible(true);
        assertFalse((Boolean) shouldShow.invoke(activity));

        // a flag from just before the last 04:00 shows it, one from just after does not
        MyStationPreference station = new MyStationPreference(app);
        // boundary becomes the most recent 04:00: at 02:30 that is 04:00 the day before, and at
        // 10:00 it is 04:00 today.
        Calendar boundary = Calendar.getInstance();
        if (boundary.get(Calendar.HOUR_OF_DAY) < 4) {
            boundary.add(Calendar.DATE, -1);
        }
        boundary.set(Calendar.HOUR_OF_DAY, 4);
        boundary.set(Calendar.MINUTE, 0);
        boundary.set(Calendar.SECOND, 0);
        boundary.set(Calendar.MILLISECOND, 0);
        // A flag one millisecond before the boundary belongs to the previous period, so the
        // question shows again.
        station.setInterlocutionFlag(boundary.getTimeInMillis() - 1);
        assertTrue((Boolean) shouldShow.invoke(activity));
        station.setInterlocutionFlag(boundary.getTimeInMillis() + 999);
        assertFalse((Boolean) shouldShow.invoke(activity));
    }
}
