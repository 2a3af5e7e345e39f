/*
 * Tests the rules the station jobs rest on by running the app under StationTestRunner, with a stub
 * server started before every test. Post parsing calls MyStationHttpUtils.parseDongTaiList
 * directly with hand-built JSON envelopes, and it collects any handler messages once the main
 * looper is idled. Page offsets are checked end to end through the main activity's four
 * pull-to-refresh lists, using the helpers in StationJobsTest. The new-station rule calls
 * SubmitLocationService.parseLocation and reads back AccountPreference, while the converter test
 * steers the app through the stub.location system property.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.mystation.MyStationHttpUtils;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.bean.message.DongTaiInfoList;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.service.SubmitLocationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.CoordConverter;

/** The rules the station jobs rest on: post parsing, page offsets, the new-station rule, the converter. */
@RunWith(StationTestRunner.class)
public class StationRulesTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own runner.
     */
    private final AppRunner runner = new AppRunner();

    @Before
    public void server() {
        // Runs before every test, so each test, including those that launch the app, has the stub
        // server up.
        AppRunner.startServer();
    }

    @After
    public void clear() {
        // Two tests set stub.location, and a system property outlives the test, so it is cleared
        // here before another test in the same JVM can see it.
        System.clearProperty("stub.location");
    }

    /** A post with only the keys parseDongTaiData requires. */
    private static JSONObject post(int id, int type) throws Exception {
        // create_time is 1000 + id and content is "p" + id, so each post can be told apart after
        // parsing. The optional keys (home_group_name, photos, views, extra, is_star) are left out
        // so the tests can add them.
        return new JSONObject().put("type", type).put("id", id).put("user_id", 7).put("user_avatar", "")
                .put("user_name", "bob").put("user_age", 30).put("user_sex", "male").put("user_tags", "")
                .put("group_name", "前门").put("title", "").put("content", "p" + id).put("views_count", 0)
                .put("comments_count", 0).put("create_time", 1000L + id).put("create_time_str", "刚刚");
    }

    private static String envelope(Object data) throws Exception {
        // Status 0 is the accepted answer in these tests; the refusal cases below use status 4.
        return new JSONObject().put("status", 0).put("data", data).put("error_message", "").toString();
    }

    @Test
    public void postParsingKeepsShownTypesAndReadsOptionalKeys() throws Exception {
        // Holds msg.what of every message the parser posts; an empty list after idling means no
        // error was reported.
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        // Empty photo and view arrays are expected to give the same empty lists as leaving the
        // keys out.
        JSONObject plain = post(1, 0).put("photos", new JSONArray()).put("views", new JSONArray());
        // full carries every optional key. Its extra is present, but the post has type 1, so the
        // asserts below expect it not to reach the extra map.
        JSONObject full = post(2, 1).put("home_group_name", "天安门东").put("work_group_name", "王府井")
                .put("photos", new JSONArray().put(new JSONObject().put("image_url", "http://i/1.jpg")
                        .put("thumb_url", "http://i/1s.jpg")))
                .put("views", new JSONArray().put(new JSONObject().put("user_id", 9).put("attitude", 4)
                        .put("image", "")))
                .put("extra", new JSONObject().put("question", "ignored for type 1").put("type", 1))
                .put("is_star", true);
        JSONObject met = post(3, 3).put("extra", new JSONObject().put("count", 2).put("users", new JSONArray()));
        JSONObject answer = post(4, 4).put("extra", new JSONObject().put("question", "今天穿什么").put("type", 3));
        // Seven posts of types 0, 1, 2, 3, 4, 5 and 8; only types 2 and 5 are expected to be
        // dropped.
        JSONArray page = new JSONArray().put(plain).put(full).put(post(5, 2)).put(met).put(answer)
                .put(post(6, 5)).put(post(8, 8));
        DongTaiInfoList list = new DongTaiInfoList();
        // Here the data is an object holding the array under "post"; the second call passes the
        // array as data itself.
        MyStationHttpUtils.parseDongTaiList(handler, list, envelope(new JSONObject().put("post", page)), true, false);
        // The parser reports through the handler, so messages arrive only when the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", messages.toString());
        // types 2 and 5 are not shown
        StringBuilder ids = new StringBuilder();
        for (DongTaiInfo p : list.getDongTaiInfos()) {
            ids.append(p.getId()).append(':').append(p.getType()).append(' ');
        }
        // The kept posts keep their input order: ids 1, 2, 3, 4 and 8 with their types.
        assertEquals("1:0 2:1 3:3 4:4 8:8 ", ids.toString());

        DongTaiInfo p1 = list.getDongTaiInfos().get(0);
        assertNull(p1.getHomeGroupName());
        assertEquals(0, p1.getPhotoInfos().size());
        assertEquals(0, p1.getViewInfos().size());
        assertTrue(p1.getExtraMap().isEmpty());
        assertFalse(p1.isStar());
        DongTaiInfo p2 = list.getDongTaiInfos().get(1);
        assertEquals("天安门东", p2.getHomeGroupName());
        assertEquals("王府井", p2.getWorkGroupName());
        assertEquals("http://i/1s.jpg", p2.getPhotoInfos().get(0).getThumbUrl());
        assertEquals(4, p2.getViewInfos().get(0).getAttitude());
        // The type 1 post's extra was skipped, so its map stays empty even though the key was
        // there.
        assertTrue(p2.getExtraMap().isEmpty());
        assertTrue(p2.isStar());
        DongTaiInfo p3 = list.getDongTaiInfos().get(2);
        // For type 3, extra's keys are copied into the map with their values, so count stays the
        // integer 2.
        assertEquals(2, p3.getExtraMap().get("count"));
        DongTaiInfo p4 = list.getDongTaiInfos().get(3);
        assertEquals("今天穿什么", p4.getExtraMap().get("question"));
        assertEquals(3, p4.getExtraMap().get("type"));

        // the city's answer is the array itself; a post without a required key is kept as far as
        // it was read, and the error is posted
        JSONObject broken = post(9, 0);
        // With create_time gone, content is still read as "p9" but the create time stays 0.
        broken.remove("create_time");
        MyStationHttpUtils.parseDongTaiList(handler, list, envelope(new JSONArray().put(broken)), true, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one HTTP_DONGTAI_ERROR. After this call the list holds only the broken post; the
        // five earlier entries are gone.
        assertEquals("[" + MyStationHttpUtils.HTTP_DONGTAI_ERROR + "]", messages.toString());
        assertEquals(1, list.getDongTaiInfos().size());
        assertEquals("p9", list.getDongTaiInfos().get(0).getContent());
        assertEquals(0, list.getDongTaiInfos().get(0).getCreateTime());

        // a refused answer keeps the server's message
        MyStationHttpUtils.parseDongTaiList(handler, list,
                new JSONObject().put("status", 4).put("error_message", "站台不存在").toString(), true, false);
        // Only the list's fields are checked here, so no looper idle is needed.
        assertEquals(4, list.getStatus());
        assertEquals("站台不存在", list.getErrorMessage());
    }

    /**
     * Each list keeps its own page offset: a load-more of the city's lists and a refresh of the
     * station's lists at the same time (their answers come after both have started) each end
     * right.
     */
    @Test
    public void pageOffsetsAreKeptPerList() throws Exception {
        // Twenty posts at station 1007 fill the station and city lists enough that both reach the
        // adapter count of 21 checked below.
        Session.OtherUser bob = Session.otherUser("bob").register();
        bob.checkIn(StationJobsTest.QIANMEN[0], StationJobsTest.QIANMEN[1]);
        for (int i = 1; i <= 20; i++) {
            bob.post(1007, "post " + i);
        }
        // Puts alice at the same coordinates bob checked in at, so both lists show his posts.
        System.setProperty("stub.location", StationJobsTest.QIANMEN[0] + "," + StationJobsTest.QIANMEN[1]);
        StationMainActivity main = StationJobsTest.located(runner, "alice");
        PullToRefreshListView station = StationJobsTest.list(main, R.id.pager_fresh_news, 0, R.id.list_dongtai);
        PullToRefreshListView stationPeople = StationJobsTest.list(main, R.id.pager_fresh_news, 1, R.id.list_renhai);
        PullToRefreshListView city = StationJobsTest.list(main, R.id.pager_all_city, 0, R.id.list_dongtai);
        PullToRefreshListView cityPeople = StationJobsTest.list(main, R.id.pager_all_city, 1, R.id.list_renhai);
        ListView cityPosts = city.getRefreshableView();
        // Switches to the city pager and waits until its list has loaded.
        main.findViewById(R.id.lv_same_city).performClick();
        runner.runUntil(() -> cityPosts.getAdapter().getCount() == 21, 10000);
        // Both city lists are scrolled to their last row, so the drags below pull up for more
        // instead of refreshing.
        cityPosts.setSelection(20);
        cityPeople.getRefreshableView().setSelection(cityPeople.getRefreshableView().getCount() - 1);
        runner.runFor(200);

        // All four drags are started without running the clock in between, so every request is in
        // flight before any answer comes. runFor then delivers the answers while each list's
        // offset is under test.
        StationJobsTest.drag(city, 300, 200);
        StationJobsTest.drag(cityPeople, 300, 200);
        main.findViewById(R.id.lv_news).performClick();
        StationJobsTest.drag(station, 100, 300);
        StationJobsTest.drag(stationPeople, 100, 300);
        runner.runFor(1500);

        // the city's pages added nothing: "no more", and the posts stay where they were
        String noMore = main.getString(R.string.no_more_info);
        assertEquals(noMore, footer(main, R.id.pager_all_city, 0));
        assertEquals(noMore, footer(main, R.id.pager_all_city, 1));
        // A load-more that added nothing leaves the scroll position alone instead of jumping back
        // to the top.
        assertTrue(cityPosts.getFirstVisiblePosition() > 0);
        assertEquals(21, cityPosts.getAdapter().getCount());
        // the station's refreshed first page may have more
        assertEquals(main.getString(R.string.load_more), footer(main, R.id.pager_fresh_news, 0));
        assertEquals(21, station.getRefreshableView().getAdapter().getCount());
    }

    /**
     * Reads the load-more footer text of the page at that position in the given pager.
     */
    private static String footer(StationMainActivity main, int pager, int position) {
        return ((TextView) StationJobsTest.page(main, pager, position).getView().findViewById(R.id.tv_load_more))
                .getText().toString();
    }

    @Test
    public void parseLocationReportsOnlyANewStation() throws Exception {
        // Launches and steps the app once before getInstance reads the service.
        runner.launch();
        runner.step();
        SubmitLocationService service = SubmitLocationService.getInstance();
        AccountPreference account = new AccountPreference(RuntimeEnvironment.getApplication());
        JSONObject qianmen = new JSONObject().put("id", 1007).put("name", "前门").put("name_pinyin", "Qianmen")
                .put("city", 35).put("members", 3);
        JSONObject wangfujing = new JSONObject().put("id", 1002).put("name", "王府井").put("name_pinyin", "Wangfujing")
                .put("city", 35).put("members", 1);

        // Returns true only when an accepted answer names a station other than the stored one. It
        // then stores the id, the name and the pinyin.
        assertTrue(service.parseLocation(envelope(qianmen))); // none stored yet
        assertEquals("1007", account.getCurrentStationId());
        assertEquals("前门", account.getCurrentStationName());
        assertFalse(service.parseLocation(envelope(qianmen))); // the same station
        // A non-zero status is refused even when its data is complete.
        assertFalse(service.parseLocation(new JSONObject().put("status", 4).put("data", wangfujing).toString()));
        // An answer with no data, or one that is not JSON, gives false instead of throwing.
        assertFalse(service.parseLocation("{\"status\":0}"));
        assertFalse(service.parseLocation("附近没有站台"));
        JSONObject partial = new JSONObject(wangfujing.toString());
        partial.remove("name_pinyin");
        // A station missing name_pinyin is rejected, and the stored station stays 1007.
        assertFalse(service.parseLocation(envelope(partial)));
        assertEquals("1007", account.getCurrentStationId());
        assertTrue(service.parseLocation(envelope(wangfujing)));
        assertEquals("1002", account.getCurrentStationId());
        assertEquals("Wangfujing", account.getCurrentStationNamePY());
    }

    /**
     * A fix that rounds to 0 at 1e-6 is dropped; a good one goes to the converter, whose answer
     * (JSONP, base64 x = lng, y = lat) is cut, decoded and applied backwards: 2 * fix - converted.
     */
    @Test
    public void converterAnswerIsDecodedAndShiftedBack() {
        // Latitude 0.0000004 rounds to 0 at 1e-6, so this location is dropped and latitude stays
        // 0.
        System.setProperty("stub.location", "0.0000004,116.3975");
        runner.launch();
        runner.runFor(1500);
        assertEquals(0.0, StationApplication.latitude, 0);

        System.setProperty("stub.location", "39.9087,116.3975");
        // Moves the clock 20 seconds so the next location request reads the new property.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        runner.runUntil(() -> StationApplication.latitude != 0, 10000);
        double[] converted = CoordConverter.wgsToBd(39.9087, 116.3975);
        // The expected values apply the converter's offset backwards: latitude is 2 * 39.9087
        // minus the converted latitude, and longitude is worked out the same way.
        assertEquals(2 * 39.9087 - converted[0], StationApplication.latitude, 1e-9);
        assertEquals(2 * 116.3975 - converted[1], StationApplication.longitude, 1e-9);
    }
}
