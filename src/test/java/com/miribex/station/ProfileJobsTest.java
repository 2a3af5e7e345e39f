/*
 * Drives the whole app under Robolectric against StubServer, playing the user through its screens.
 * Each test signs in through Session, opens screens from the side menu, and checks both what the
 * own profile, another user's profile and the blacklist show and what the server then holds. Other
 * users act beforehand through Session.OtherUser calls on the same server, so their data exists
 * before the app loads it. Views are found with shown(), which matches only visible views, and
 * text() turns a missing view into an empty string, so polled conditions keep retrying until the
 * screen catches up. @Before starts the server; @After settles the runner and clears
 * stub.location.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miribex.station.activity.CharmGuideActivity;
import com.miribex.station.activity.ShowPhotoActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.preference.CityStationInfoPreference;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.account.StationMyInfoEdit;
import com.miribex.station.views.message.ChatFragment;
import com.miribex.station.views.setting.BlackFragment;
import com.miribex.station.views.utils.LinearLayoutForListView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import stubserver.StubServer;

/** Profiles and the blacklist, with a second user on the stand-in server. */
@RunWith(StationTestRunner.class)
public class ProfileJobsTest {

    /** BD-09 points of Beijing stations (stubs/server/stations.json). */
    static final double[][] STATIONS = { { 39.915423, 116.413925 }, { 39.915607, 116.424261 },
            { 39.915583, 116.431596 } };

    /**
     * JUnit builds a new instance for every test, so each test gets its own runner.
     */
    private final AppRunner runner = new AppRunner();

    /**
     * Holds the JPEG handed to the album pick; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void server() {
        AppRunner.startServer();
    }

    @After
    public void clear() {
        // Clearing stub.location stops the point set in ownProfile from reaching later tests.
        runner.settle();
        System.clearProperty("stub.location");
    }

    @Test
    public void ownProfile() throws Exception {
        // Puts the device at the first station, which the profile then shows as its start station.
        System.setProperty("stub.location", STATIONS[0][0] + "," + STATIONS[0][1]);
        StationMainActivity main = Session.enterMain(runner, "traveller");
        // Registration stored the city's lines and their stations
        CityStationInfoPreference lines = new CityStationInfoPreference(main);
        // 35 is the city registered for the user; a version above 0 shows that the city's line
        // data was stored.
        assertTrue(lines.getCityStationInfoVersion(35) > 0);
        assertTrue(lines.getLineListInCity(35).contains("1号线"));
        // 101 is the line id under which this station is listed.
        assertTrue(lines.getStationListOfLineInCity(35, 101).contains("天安门东"));

        View root = menu(main);
        shown(root, R.id.lv_account).performClick();
        StationMyInfo info = (StationMyInfo) main.getCurrentFragment();
        runner.runUntil(() -> text(root, R.id.tvMyInfo).equals("traveller"), 10000);
        assertEquals("天安门东", text(root, R.id.tvStart));
        // This field counts published photos here: "0" before the publish, "1" after it.
        assertEquals("0", text(root, R.id.tv_phone_num));

        // publish a photo: picked from the album, cropped, sent from the photo screen
        shown(root, R.id.tv_myinfo_publish).performClick();
        // The publish tap opens a popup. Its album button sends an external GET_CONTENT intent,
        // which shows up as the last entry of runner.external.
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.camera_album_pw_album_btn).performClick();
        runner.step();
        Intent album = runner.external.get(runner.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picture = tmp.newFile("picture.jpg");
        // A real 400×300 JPEG is written so that the crop and the upload have actual image data to
        // work on.
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFFD03030);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the album intent with the file's Uri, as a gallery app would.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        runner.waitFor(ShowPhotoActivity.class).findViewById(R.id.show_photo_send_iv).performClick();
        runner.waitFor(StationMainActivity.class);
        // The count reaches 1 only after the upload finishes and the profile reloads.
        runner.runUntil(() -> text(root, R.id.tv_phone_num).equals("1"), 10000);
        LinearLayoutForListView photos = info.getView().findViewById(R.id.list_photo);
        assertEquals(1, photos.getChildCount());

        shown(root, R.id.lv_personal_charm).performClick();
        runner.step();
        assertTrue(runner.current() instanceof CharmGuideActivity);
        runner.back();

        // edit the signature; the profile shows it on return
        Map<String, ?> stored = main.getSharedPreferences("city_station_info_preference", 0).getAll();
        shown(root, R.id.ivMyInfoEdit).performClick();
        StationMyInfoEdit edit = runner.waitFor(StationMyInfoEdit.class);
        edit.findViewById(R.id.llSignatrue).performClick();
        // The signature is edited in a dialog; its back button hands the typed text to the edit
        // screen.
        Dialog sign = ShadowDialog.getLatestDialog();
        ((EditText) sign.findViewById(R.id.etQianMing)).setText("周末去爬山");
        sign.findViewById(R.id.ivMyInfoMyBack).performClick();
        edit.findViewById(R.id.ivMyInfoEditOk).performClick();
        runner.waitFor(StationMainActivity.class);
        // Compared by prefix, so only the start of the shown text has to be the new signature.
        runner.runUntil(() -> text(root, R.id.tvQianming).startsWith("周末去爬山"), 10000);
        // The check after the edit finds the city's lines current and changes nothing
        runner.runFor(500);
        assertEquals(stored, main.getSharedPreferences("city_station_info_preference", 0).getAll());
    }

    @Test
    public void ownProfileLoadedAfterAnOfflineVisitShowsPublish() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app see no connection, so the profile shows its empty
        // tip instead of loading.
        shadowOf(network).setActiveNetworkInfo(null);
        View root = menu(main);
        shown(root, R.id.lv_account).performClick();
        runner.step();
        assertNotNull(shown(root, R.id.tv_info_empty_tip));

        // online again, the profile reopened from the menu loads with its publish button
        shadowOf(network).setActiveNetworkInfo(online);
        // The profile is left and reopened so that it loads fresh, now online.
        shown(root, R.id.ivMyInfoBack).performClick();
        shown(root, R.id.lv_account).performClick();
        runner.runUntil(() -> text(root, R.id.tvMyInfo).equals("traveller"), 10000);
        assertNotNull(shown(root, R.id.tv_myinfo_publish));
    }

    @Test
    public void anotherUsersProfile() throws Exception {
        // passer exists on the server before the app signs in. me is a second handle on the same
        // server user the app signs in as, used to read back what the app's taps did.
        Session.OtherUser other = Session.otherUser("passer").register();
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        // Both users check in at the same three stations. That produces the 3 encounters the
        // profile counts and the meet diary lists.
        for (double[] s : STATIONS) {
            other.checkIn(s[0], s[1]);
            me.checkIn(s[0], s[1]);
        }
        JSONObject question = ((JSONObject) other.call("/question/get", "token", other.token()))
                .getJSONObject("question");
        // Type 1 questions take free text; other types take the id of the first option. This
        // single answer becomes passer's one post.
        String answer = question.getInt("type") == 1 ? "有人在拉小提琴"
                : question.getJSONArray("options").getJSONObject(0).getString("id");
        other.call("/question/answer", "token", other.token(), "question_id", question.getString("id"), "content",
                answer);
        // The chat message is what places passer in the app's menu feed.
        other.chat(me.id(), "你好");

        // the menu's chat row leads to the sender's profile
        View root = menu(main);
        ListView feed = (ListView) shown(root, R.id.lvMenuList);
        View[] chat = new View[1];
        // tick counts polls. Every 25th poll (0, 25, 50, …) taps refresh again.
        int[] tick = {0};
        runner.runUntil(() -> {
            if (tick[0]++ % 25 == 0) { // again while an earlier refresh is still under way
                shown(root, R.id.im_refresh).performClick();
            }
            for (int i = 0; i < feed.getChildCount(); i++) {
                if (text(feed.getChildAt(i), R.id.tv_im_title).equals("passer")) {
                    chat[0] = feed.getChildAt(i);
                }
            }
            return chat[0] != null;
        }, 10000);
        // Event count before the avatar tap; only the events after it are compared below.
        int events = MobclickAgent.getEvents().size();
        chat[0].findViewById(R.id.iv_imAvatar).performClick();
        StationMyInfo info = (StationMyInfo) main.getCurrentFragment();
        runner.runUntil(() -> text(root, R.id.tvMyInfo).equals("passer"), 10000);
        assertEquals("3", text(root, R.id.tv_encounter_num));
        assertEquals("1", text(root, R.id.tv_post_num));

        shown(root, R.id.im_post).performClick();
        LinearLayoutForListView answers = info.getView().findViewById(R.id.lvQa);
        assertEquals(1, answers.getChildCount());

        // the meet diary, newest first; pulling for more finds no further page
        shown(root, R.id.im_encounter).performClick();
        LinearLayoutForListView diary = info.getView().findViewById(R.id.list_encounter);
        assertEquals(3, diary.getChildCount());
        // Dragging up 400 px on the scroll view asks for the next diary page. The server has none,
        // so the toast appears and the count stays 3.
        drag(info.getView().findViewById(R.id.sview_info), -400);
        toast(runner, R.string.nomoredata);
        assertEquals(3, diary.getChildCount());

        // follow, then unfollow after confirming
        shown(root, R.id.tv_follow).performClick();
        // The label changes at once on the tap, while the followings poll confirms the server
        // side.
        assertEquals("Cancel following 他", text(root, R.id.tv_follow));
        runner.runUntil(() -> followings(me).length() == 1, 10000);
        shown(root, R.id.tv_follow).performClick();
        confirm(runner);
        assertEquals("Follow 他", text(root, R.id.tv_follow));
        runner.runUntil(() -> followings(me).length() == 0, 10000);

        shown(root, R.id.tv_send_msg).performClick();
        runner.step();
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        runner.back();
        assertEquals(info, main.getCurrentFragment());
        // The taps reached the analytics stand-in
        assertEquals("[EnterOthersProfileViewController, ClickUserAvatarImage, ClickAttentionButton, "
                + "ClickCancelAttentionButton, ClickChatButton]",
                MobclickAgent.getEvents().subList(events, MobclickAgent.getEvents().size()).toString());

        // block after confirming
        shown(root, R.id.ivMyInfoEdit).performClick();
        confirm(runner);
        toast(runner, R.string.block_success);
        // The newest block comes first, so entry 0 is passer.
        JSONArray blocked = (JSONArray) me.call("/user/blocklist", "token", me.token(), "offset", "0", "limit", "20");
        assertEquals(other.id(), blocked.getJSONObject(0).getInt("id"));

        // blocking again with the server down: the progress dialog closes
        StubServer.stop();
        shown(root, R.id.ivMyInfoEdit).performClick();
        confirm(runner);
        Dialog blocking = ShadowDialog.getLatestDialog();
        runner.runUntil(() -> !blocking.isShowing(), 15000);
    }

    @Test
    public void blacklistPagesAndUnblocks() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        // 21 users are blocked, one more than the first page of 20 rows.
        for (int i = 1; i <= 21; i++) {
            Session.OtherUser u = Session.otherUser("blocked" + i).register();
            me.call("/user/block", "token", me.token(), "id", String.valueOf(u.id()));
        }
        View root = menu(main);
        shown(root, R.id.im_setting).performClick();
        runner.step();
        shown(root, R.id.llBlack).performClick();
        BlackFragment black = (BlackFragment) main.getCurrentFragment();
        ListView list = ((PullToRefreshListView) black.getView().findViewById(R.id.lvList)).getRefreshableView();
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20, 10000);
        // Subtracting header and footer views from the adapter count leaves the 20 data rows.
        assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // the last row in view loads the next page (the newest block comes first)
        list.setSelection(list.getAdapter().getCount() - 1);
        runner.runFor(100);
        drag(list, -200);
        runner.runUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 21, 10000);
        list.setSelection(0);
        runner.runFor(100);
        View first = list.getChildAt(0);
        // Blocks come newest first, so blocked21, blocked last, heads the list.
        assertEquals("blocked21", ((TextView) first.findViewById(R.id.tvName)).getText().toString());

        first.findViewById(R.id.btCancle).performClick();
        runner.runUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 20, 10000);
        runner.runFor(100);
        assertEquals("blocked20", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // A limit of 30 covers every remaining entry, so a length of 20 shows that the server
        // dropped one block.
        assertEquals(20, ((JSONArray) me.call("/user/blocklist", "token", me.token(), "offset", "0", "limit", "30"))
                .length());

        // with the server down an unblock's progress dialog closes, and so does the next page's footer
        StubServer.stop();
        list.getChildAt(0).findViewById(R.id.btCancle).performClick();
        Dialog unblocking = ShadowDialog.getLatestDialog();
        runner.runUntil(() -> !unblocking.isShowing(), 15000);
        // The last adapter position is the footer; its view is kept so its visibility can be
        // watched.
        View foot = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        list.setSelection(list.getAdapter().getCount() - 1);
        runner.runFor(100);
        drag(list, -200);
        // While the next page loads the footer must appear, and after the failed request it must
        // hide again.
        runner.runUntil(() -> foot.getVisibility() == View.VISIBLE, 5000);
        runner.runUntil(() -> foot.getVisibility() == View.GONE, 15000);
    }

    private static JSONArray followings(Session.OtherUser me) {
        // Wraps the checked exception so that this can be called inside runUntil lambdas.
        try {
            return ((JSONObject) me.call("/meet/followings", "token", me.token(), "offset", "0", "limit", "20"))
                    .getJSONArray("users");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the positive button of the dialog on top. */
    static void confirm(AppRunner runner) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the click run before the caller checks anything.
        runner.step();
    }

    /** Waits for this toast. */
    static void toast(AppRunner runner, int text) {
        // Resolves the string resource first, so the comparison is against the text of the latest
        // toast.
        String wanted = RuntimeEnvironment.getApplication().getString(text);
        runner.runUntil(() -> wanted.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Opens the side menu from the current screen's menu button; returns the window's root. */
    static View menu(StationMainActivity main) {
        View root = main.getWindow().getDecorView();
        // Uses the menu button of whichever screen is shown and returns the decor view, which
        // covers the menu too.
        shown(root, R.id.btn_to_home).performClick();
        return root;
    }

    /** The shown view with this id under root, or null. */
    static View shown(View root, int id) {
        // isShown is false when the view or any ancestor is hidden, so views with the same id in
        // hidden fragments are skipped. The search is depth-first in child order, and the first
        // match wins.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = shown(((ViewGroup) root).getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static String text(View root, int id) {
        View v = shown(root, id);
        // A missing view yields "", which keeps polled comparisons false instead of throwing.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /** Drags a finger dy pixels (up when negative) over the view. */
    static void drag(View view, int dy) {
        // All four events share down time t and are spaced 50 ms apart. For dy -200 on a view 800
        // px high, the finger goes down at y 400, moves to 300, then to 200, and lifts at 200.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
