/*
 * Exercises the main station screen against the local test server: tabs and overlays, post and
 * people lists for a station and the whole city, photo posts, a post's detail with comments and
 * reactions, moving across to another station, and location. Before each test the stub.location
 * property sets the position the app is given, 前门 unless a test overrides it; after each the
 * runner settles and the location and star-user properties are cleared. The other users act
 * directly on the server through Session.otherUser, while the app is signed in as alice; located
 * brings the app to a known station first. Shared helpers find pager pages by fragment tag and
 * send slow finger drags to pull a list for refresh or its next page.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miribex.station.activity.ShowPhotoActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.DongTaiInfo;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.mystation.StationMainFragment;
import com.miribex.station.views.mystation.detail.DongTaiDetailFragment;

import eu.janmuller.android.simplecropimage.CropImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/** The station screen, posts, people, photo posts, post detail, across, location. */
@RunWith(StationTestRunner.class)
public class StationJobsTest {

    /** 前门 (1007) and 王府井 (1002), as stations.json places them (BD-09). */
    static final double[] QIANMEN = { 39.907345, 116.410224 };
    /**
     * Each pair is latitude then longitude; tests write them into stub.location as "lat,lng" and
     * hand them to other users' check-ins.
     */
    static final double[] WANGFUJING = { 39.915607, 116.424261 };

    private final AppRunner runner = new AppRunner();
    /**
     * Set by each test before footer is used, since footer reads it.
     */
    private StationMainActivity main;

    @Before
    public void server() {
        AppRunner.startServer();
        // Every test starts at 前门; a test that needs another place sets the property again before
        // entering the main screen.
        System.setProperty("stub.location", QIANMEN[0] + "," + QIANMEN[1]);
    }

    @After
    public void clear() {
        runner.settle();
        System.clearProperty("stub.location");
        System.clearProperty("stub.star.users");
    }

    /**
     * Signs in and registers as {@code who}, opens the station tab and, once the location
     * stand-in's first fix is converted, presses the re-locate button of the "no location" layer.
     */
    static StationMainActivity located(AppRunner runner, String who) {
        // Several helpers are static so other test classes can reach a located main screen the
        // same way.
        StationMainActivity main = Session.enterMain(runner, who);
        View fresh = page(main, R.id.pager_mystation, 0).getView();
        main.findViewById(R.id.lv_news).performClick();
        // After opening the fresh page the test lets 1200 ms pass, then waits until
        // StationApplication.latitude is non-zero, which means a converted position exists before
        // re-locate is pressed.
        runner.runFor(1200);
        runner.runUntil(() -> StationApplication.latitude != 0, 10000);
        fresh.findViewById(R.id.btn_relocation).performClick();
        // The no-location layer going away marks that a station was found and shown.
        runner.runUntil(() -> fresh.findViewById(R.id.lv_null_position).getVisibility() == View.GONE, 10000);
        return main;
    }

    /** The page at that position of a ViewPager filled by TabFragmentPagerAdapter. */
    static Fragment page(StationMainActivity main, int pager, int position) {
        // The tag has the "android:switcher:<pager id>:<position>" form used by the support
        // FragmentPagerAdapter, so the page is found without the adapter; it is null for a page
        // never created.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
    }

    static PullToRefreshListView list(StationMainActivity main, int pager, int position, int id) {
        // Fails with a NullPointerException when the page or its view does not exist yet.
        return page(main, pager, position).getView().findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger drag on the view from fromY to toY, released slowly (no fling). */
    static void drag(View view, float fromY, float toY) {
        // All events share down time t; five moves 100 ms apart and an up at t + 1000 keep the
        // speed low, so the list sees a drag, not a fling, at the view's horizontal centre.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Moves go in five even steps: from 300 to 200 they reach 280, 260, 240, 220 and 200.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Scrolls the list to its last row and drags it up there: the list reports its end. */
    static void toEnd(AppRunner runner, PullToRefreshListView list) {
        ListView l = list.getRefreshableView();
        // Selecting the last row puts the list at its end, so the upward drag from 300 to 200
        // counts as pulling past the end.
        l.setSelection(l.getCount() - 1);
        runner.runFor(100);
        drag(list, 300, 200);
    }

    /** A pull down at the list's top. */
    static void pull(AppRunner runner, PullToRefreshListView list) {
        // Selecting row 0 puts the list at its top, so the downward drag from 100 to 300 starts a
        // pull to refresh.
        list.getRefreshableView().setSelection(0);
        runner.runFor(100);
        drag(list, 100, 300);
    }

    private View row(ListView list, int position) {
        // Lets 100 ms pass so layout catches up; getChildAt counts only visible rows, hence the
        // subtraction, and returns null for a row off screen.
        runner.runFor(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static DongTaiInfo post(ListView list, int position) {
        // The cast assumes the position holds a post, not the footer entry.
        return (DongTaiInfo) list.getAdapter().getItem(position);
    }

    private String footer(int pager, int position) {
        // Reads the load-more footer text of a pager page, through the main field set by the test.
        return text(page(main, pager, position).getView(), R.id.tv_load_more);
    }

    @Test
    public void stationScreenTabsAndSendOverlay() {
        main = Session.enterMain(runner, "alice");
        ViewPager pager = main.findViewById(R.id.pager_mystation);
        View overlay = main.findViewById(R.id.lv_parent_show);
        // the very first visit opens on the whole city
        assertEquals(StationMainFragment.TYPE_ALL_CITY, pager.getCurrentItem());
        assertEquals("全城", text(page(main, R.id.pager_mystation, 1).getView(), R.id.tv_my_station_cn));
        main.findViewById(R.id.lv_news).performClick();
        // The news tab shows the fresh page; with no station known its name is the huoxing_station
        // text.
        assertEquals(StationMainFragment.TYPE_FRESH, pager.getCurrentItem());
        assertEquals(main.getString(R.string.huoxing_station),
                text(page(main, R.id.pager_mystation, 0).getView(), R.id.tv_my_station_cn));

        // across: the mask shows on the first visit only, a tap closes it
        main.findViewById(R.id.lv_across).performClick();
        assertEquals(StationMainFragment.TYPE_ACROSS, pager.getCurrentItem());
        // The first visit to the across tab shows a mask dialog; a tap on the first child of its
        // content view dismisses it.
        Dialog mask = ShadowDialog.getLatestDialog();
        assertTrue(mask.isShowing());
        ((ViewGroup) mask.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The mask must be dismissed, not just covered by another dialog.
        assertFalse(mask.isShowing());
        main.findViewById(R.id.lv_same_city).performClick();
        assertEquals(StationMainFragment.TYPE_ALL_CITY, pager.getCurrentItem());
        main.findViewById(R.id.lv_across).performClick();
        // On the second visit the latest dialog is still the old, dismissed mask, so no new one
        // was shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the send tab opens and closes the overlay; any tab closes it too
        main.findViewById(R.id.lv_send).performClick();
        // The send tab toggles the overlay: the first tap shows it, the second hides it, and a tap
        // on any other tab also hides it.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        main.findViewById(R.id.lv_send).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        main.findViewById(R.id.lv_send).performClick();
        main.findViewById(R.id.lv_news).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(StationMainFragment.TYPE_FRESH, pager.getCurrentItem());
    }

    @Test
    public void postsOfStationAndCity() throws Exception {
        Session.OtherUser bob = Session.otherUser("bob").register();
        // A check-in at 前门 lets the other user post to station 1007.
        bob.checkIn(QIANMEN[0], QIANMEN[1]);
        main = located(runner, "alice");
        PullToRefreshListView station = list(main, R.id.pager_fresh_news, 0, R.id.list_dongtai);
        ListView posts = station.getRefreshableView();
        View tip = page(main, R.id.pager_fresh_news, 0).getView().findViewById(R.id.tv_empty_tip);
        // nothing posted at 前门 yet: the empty tip and "no more"
        runner.runUntil(() -> tip.getVisibility() == View.VISIBLE, 10000);
        // With nothing posted the footer already reads no_more_info.
        assertEquals(main.getString(R.string.no_more_info), footer(R.id.pager_fresh_news, 0));

        // 25 posts make two pages of 20 and 5.
        for (int i = 1; i <= 25; i++) {
            bob.post(1007, "post " + i);
        }
        pull(runner, station);
        runner.runUntil(() -> posts.getAdapter().getCount() == 21, 10000); // 20 posts and the footer
        assertEquals(View.GONE, tip.getVisibility());
        // Newest first: the last one posted, "post 25", heads the list.
        assertEquals("post 25", post(posts, 0).getContent());
        assertEquals(main.getString(R.string.load_more), footer(R.id.pager_fresh_news, 0));
        // the end of the list loads the next page; a page that adds nothing says "no more"
        toEnd(runner, station);
        // The second page adds 5: 25 posts plus the footer give 26 entries, with the oldest, "post
        // 1", at index 24.
        runner.runUntil(() -> posts.getAdapter().getCount() == 26, 10000);
        assertEquals("post 1", post(posts, 24).getContent());
        assertEquals(main.getString(R.string.load_more), footer(R.id.pager_fresh_news, 0));
        // A third page brings nothing, so the count stays 26 and the footer turns to no_more_info.
        toEnd(runner, station);
        runner.runUntil(() -> footer(R.id.pager_fresh_news, 0).equals(main.getString(R.string.no_more_info)), 10000);
        assertEquals(26, posts.getAdapter().getCount());

        // the whole city: the same posts, through /post/094_listbycity
        main.findViewById(R.id.lv_same_city).performClick();
        // The city page lists the same 25 posts, 20 and then 5 more.
        PullToRefreshListView city = list(main, R.id.pager_all_city, 0, R.id.list_dongtai);
        pull(runner, city);
        runner.runUntil(() -> city.getRefreshableView().getAdapter().getCount() == 21, 10000);
        assertEquals("post 25", post(city.getRefreshableView(), 0).getContent());
        toEnd(runner, city);
        runner.runUntil(() -> city.getRefreshableView().getAdapter().getCount() == 26, 10000);
    }

    @Test
    public void peopleOfStationAndCityWithMeetCounts() throws Exception {
        // The star-user property names weibo-carol; the star-mark checks below rely on it.
        System.setProperty("stub.star.users", "weibo-carol");
        Session.OtherUser bob = Session.otherUser("bob").register();
        bob.checkIn(QIANMEN[0], QIANMEN[1]);
        Session.OtherUser carol = Session.otherUser("carol").register("carol", "female", 1001, 1002);
        carol.checkIn(WANGFUJING[0], WANGFUJING[1]);
        main = located(runner, "alice"); // checks in at 前门 after bob: they meet
        ListView people = list(main, R.id.pager_fresh_news, 1, R.id.list_renhai).getRefreshableView();
        // Rows hold two people, left and right; with only one other user at 前门 the right half is
        // invisible.
        runner.runUntil(() -> "bob".equals(text(row(people, 0), R.id.tv_left_name)), 10000);
        assertEquals("Met 1 times", text(row(people, 0), R.id.tv_left_meetings));
        assertEquals(View.INVISIBLE, row(people, 0).findViewById(R.id.tv_right_name).getVisibility());

        // the whole city, latest check-in first, with alice's meets
        main.findViewById(R.id.lv_same_city).performClick();
        // The switch button on the city page turns it from posts to people.
        page(main, R.id.pager_mystation, 1).getView().findViewById(R.id.btn_dongtai_switch).performClick();
        PullToRefreshListView city = list(main, R.id.pager_all_city, 1, R.id.list_renhai);
        pull(runner, city);
        ListView cityPeople = city.getRefreshableView();
        // Latest check-in first: carol, at 王府井, on the left with no meets, and bob on the right
        // with one meet, at 前门 with alice; the wait is on his count.
        runner.runUntil(() -> "Met 1 times".equals(text(row(cityPeople, 0), R.id.tv_right_meetings)), 10000);
        assertEquals("carol", text(row(cityPeople, 0), R.id.tv_left_name));
        assertEquals("Met 0 times", text(row(cityPeople, 0), R.id.tv_left_meetings));
        assertEquals("bob", text(row(cityPeople, 0), R.id.tv_right_name));
        // carol is a star user: her face has the star mark, bob's has none
        assertEquals(View.VISIBLE, row(cityPeople, 0).findViewById(R.id.im_left_star).getVisibility());
        assertEquals(View.GONE, row(cityPeople, 0).findViewById(R.id.im_right_star).getVisibility());

        // a face opens that person's profile
        row(cityPeople, 0).findViewById(R.id.im_right_avatar).performClick();
        // Tapping a face opens the profile fragment, which fills in the name after loading.
        StationMyInfo profile = (StationMyInfo) main.getCurrentFragment();
        runner.runUntil(() -> "bob".equals(text(profile.getView(), R.id.tvMyInfo)), 10000);
    }

    @Test
    public void peopleRowsLeftWithoutAUserShowNobody() throws Exception {
        Session.OtherUser[] others = new Session.OtherUser[3];
        // Latest check-in first and two to a row: rider2 and rider1 fill row 0 and rider0 sits on
        // the left of row 1, which the wait below checks.
        for (int i = 0; i < 3; i++) {
            others[i] = Session.otherUser("rider" + i).register();
            others[i].checkIn(QIANMEN[0], QIANMEN[1]);
        }
        main = located(runner, "alice");
        PullToRefreshListView station = list(main, R.id.pager_fresh_news, 1, R.id.list_renhai);
        ListView people = station.getRefreshableView();
        runner.runUntil(() -> "rider0".equals(text(row(people, 1), R.id.tv_left_name)), 10000);

        // two of the three move on: a refresh leaves one face, in the first half of the first row
        others[1].checkIn(WANGFUJING[0], WANGFUJING[1]);
        others[2].checkIn(WANGFUJING[0], WANGFUJING[1]);
        pull(runner, station);
        runner.runUntil(() -> "rider0".equals(text(row(people, 0), R.id.tv_left_name)), 10000);
        // The row views held people before; the right half of row 0 and the left half of row 1
        // must now be hidden.
        assertFalse(row(people, 0).findViewById(R.id.im_right_avatar).isShown());
        assertFalse(row(people, 0).findViewById(R.id.tv_right_name).isShown());
        assertFalse(row(people, 1).findViewById(R.id.im_left_avatar).isShown());
        assertFalse(row(people, 1).findViewById(R.id.tv_left_name).isShown());
    }

    @Test
    public void refreshWhileLocatingNowhereShowsTheFailedLayerAgain() {
        System.setProperty("stub.location", "22.54,114.06"); // no station near
        main = Session.enterMain(runner, "alice");
        View fresh = page(main, R.id.pager_mystation, 0).getView();
        main.findViewById(R.id.lv_news).performClick();
        runner.runFor(1200);
        // Waits until the converted latitude is within 0.1 of 22.54; the tolerance allows for the
        // coordinate conversion.
        runner.runUntil(() -> Math.abs(StationApplication.latitude - 22.54) < 0.1, 10000);
        fresh.findViewById(R.id.btn_relocation).performClick();
        // With no station near, re-locating ends in the failure layer.
        runner.runFor(500);
        // a post's detail was left with a change meanwhile: it sends "dongtai_refresh"
        main.sendBroadcast(new Intent("dongtai_refresh"));
        runner.step();
        // After the broadcast the failure layer must come back: visible, no progress, and the
        // location_fail_tip text.
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.lv_null_position).getVisibility());
        assertEquals(View.GONE, fresh.findViewById(R.id.progress_location).getVisibility());
        assertEquals(main.getString(R.string.location_fail_tip), text(fresh, R.id.tv_location_tip));
    }

    @Test
    public void photoPostFromTheAlbumThenTheCamera() throws Exception {
        main = located(runner, "alice");
        main.findViewById(R.id.lv_send).performClick();
        // The photo entry of the send overlay opens a popup with camera and album choices.
        main.findViewById(R.id.lv_show_photo).performClick();
        PopupWindow choose = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(choose.isShowing());
        choose.getContentView().findViewById(R.id.camera_album_pw_album_btn).performClick();
        runner.step();
        // The most recent outside intent is the album request.
        Intent album = runner.external.get(runner.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // the device: a 640x480 picture picked in the album
        File picked = new File(main.getCacheDir(), "picked.jpg");
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3080D0);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is fed to main as if the album had returned the picked file.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShowPhotoActivity show = runner.waitFor(ShowPhotoActivity.class);
        // The picked picture goes through the crop activity before the show-photo screen opens.
        assertTrue(runner.opened.stream().anyMatch(a -> a instanceof CropImage));
        ImageView preview = show.findViewById(R.id.show_photo_pic_iv);
        View box = (View) preview.getParent(); // the preview fits the window, less its padding
        // The preview's width must equal its parent's width less the left and right padding.
        assertEquals(box.getWidth() - box.getPaddingLeft() - box.getPaddingRight(), preview.getWidth());

        // the preview retakes it with the camera; the device's camera writes a 300x400 shot
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        preview.performClick();
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.camera_album_pw_camera_btn).performClick();
        runner.step();
        Intent camera = runner.external.get(runner.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap shot = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // The camera intent names a uri in EXTRA_OUTPUT; the test writes the 300x400 JPEG there
        // itself.
        try (OutputStream out = main.getContentResolver().openOutputStream(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data because the picture is already at the EXTRA_OUTPUT uri.
        shadowOf(show).receiveResult(camera, Activity.RESULT_OK, null);
        runner.step();

        EditText words = show.findViewById(R.id.show_photo_comment_et);
        words.setText("站台上的晚霞");
        // The counter shows the characters left: the comment has 6 characters and it reads 94, so
        // 100 are allowed.
        assertEquals("94", text(show.getWindow().getDecorView(), R.id.show_photo_counter_tv));
        ToggleButton weibo = show.findViewById(R.id.show_photo_share_sina_icon);
        assertEquals(View.VISIBLE, weibo.getVisibility()); // a Weibo user shares to Weibo, on by default
        assertTrue(weibo.isChecked());
        weibo.performClick();
        assertFalse(weibo.isChecked());

        // offline: the tip only, nothing is sent
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept and restored after the offline check, so the next send goes
        // out.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the app treats the device as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        show.findViewById(R.id.show_photo_send_iv).performClick();
        runner.runFor(1000);
        assertEquals(main.getString(R.string.nonetworkhint), ShadowToast.getTextOfLatestToast());
        assertTrue(runner.current() == show);
        shadowOf(network).setActiveNetworkInfo(online);

        show.findViewById(R.id.show_photo_send_iv).performClick();
        // A successful send closes the show-photo screen and main becomes current again.
        runner.runUntil(() -> runner.current() == main, 10000);
        ListView posts = list(main, R.id.pager_fresh_news, 0, R.id.list_dongtai).getRefreshableView();
        // Two entries: alice's new post and the footer.
        runner.runUntil(() -> posts.getAdapter().getCount() == 2, 10000);
        DongTaiInfo mine = post(posts, 0);
        assertEquals("站台上的晚霞", mine.getContent());
        assertEquals("前门", mine.getGroupName());
        assertEquals(300, mine.getPhotoInfos().get(0).getWidth()); // the shot, cropped 1:1
        assertEquals(300, mine.getPhotoInfos().get(0).getHeight());
    }

    @Test
    public void albumPictureReachesAStationScreenBuiltAnew() {
        main = Session.enterMain(runner, "alice");
        main.findViewById(R.id.lv_send).performClick();
        main.findViewById(R.id.lv_show_photo).performClick();
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.camera_album_pw_album_btn).performClick();
        runner.step();
        Intent album = runner.external.get(runner.external.size() - 1);
        // the system drops the app while the album is open; the picture comes to a new screen
        StationMainActivity again = Robolectric.buildActivity(StationMainActivity.class).setup().get();
        // The result reaches a main activity that never sent the request; it must still start the
        // crop activity.
        shadowOf(again).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "picked.jpg"))));
        // The next started activity is read from the new activity's shadow, since it is not the
        // one the runner tracks.
        Intent crop = shadowOf(again).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
    }

    @Test
    public void attitudeOnAPostAndItsViewers() throws Exception {
        Session.OtherUser bob = Session.otherUser("bob").register();
        bob.checkIn(QIANMEN[0], QIANMEN[1]);
        // post returns the created post as JSON; its id becomes the post_id string.
        String postId = String.valueOf(bob.post(1007, "今天人真多").getInt("id"));
        Session.OtherUser carol = Session.otherUser("carol").register();
        // A reaction with attitude 2 is sent straight to the server, so the post starts with one
        // viewer.
        carol.call("/post/attitude", "token", carol.token(), "post_id", postId, "attitude", "2");
        main = located(runner, "alice");
        View page = page(main, R.id.pager_fresh_news, 0).getView();
        ListView posts = ((PullToRefreshListView) page.findViewById(R.id.list_dongtai)).getRefreshableView();
        // One post plus the footer.
        runner.runUntil(() -> posts.getAdapter().getCount() == 2, 10000);
        assertEquals("1", text(row(posts, 0), R.id.tv_view_num));
        assertEquals(1, ((GridView) row(posts, 0).findViewById(R.id.gview_views)).getAdapter().getCount());

        // the count opens the faces and the viewers; face 5 reacts
        View faces = page.findViewById(R.id.lv_comment);
        // Tapping the count opens the face panel, which shows the number of people who reacted.
        row(posts, 0).findViewById(R.id.tv_view_num).performClick();
        assertEquals(View.VISIBLE, faces.getVisibility());
        assertEquals("1 people reacted", text(faces, R.id.tv_view_num));
        // Choosing face 5 closes the panel and sends alice's attitude; the count goes from 1 to 2
        // and the grid gains her face.
        faces.findViewById(R.id.im_face5).performClick();
        assertEquals(View.GONE, faces.getVisibility());
        runner.runUntil(() -> "2".equals(text(row(posts, 0), R.id.tv_view_num)), 10000);
        assertEquals(2, ((GridView) row(posts, 0).findViewById(R.id.gview_views)).getAdapter().getCount());
        JSONObject views = views(bob);
        // The server lists the newest reaction first, alice's, with attitude 5.
        assertEquals(5, views.getJSONArray("views").getJSONObject(0).getInt("attitude"));

        // face 1 changes alice's attitude, not the count
        row(posts, 0).findViewById(R.id.tv_view_num).performClick();
        faces.findViewById(R.id.im_face1).performClick();
        runner.runFor(1000);
        assertEquals(1, views(bob).getJSONArray("views").getJSONObject(0).getInt("attitude"));
        // The viewer count stays 2, so a changed attitude is not counted again.
        assertEquals(2, views(bob).getInt("views_count"));

        // a viewer's face opens their profile (newest first: alice, carol)
        row(posts, 0).findViewById(R.id.tv_view_num).performClick();
        // Reopened, the panel shows 2 people; position 1 in the visitors grid is carol, since
        // alice's reaction is newer.
        assertEquals("2 people reacted", text(faces, R.id.tv_view_num));
        ((GridView) faces.findViewById(R.id.gview_visitors)).performItemClick(null, 1, 0);
        StationMyInfo profile = (StationMyInfo) main.getCurrentFragment();
        runner.runUntil(() -> "carol".equals(text(profile.getView(), R.id.tvMyInfo)), 10000);
    }

    /** The first post of 前门 as the server gives it to bob. */
    private static JSONObject views(Session.OtherUser bob) throws Exception {
        // Only one post comes back, offset 0 and limit 1, so callers rely on a single post at 前门.
        JSONObject data = (JSONObject) bob.call("/post/094_listbygroup", "token", bob.token(), "group_id", "1007",
                "offset", "0", "limit", "1");
        return data.getJSONArray("post").getJSONObject(0);
    }

    @Test
    public void postDetailCommentsRepliesAndActions() throws Exception {
        Session.OtherUser bob = Session.otherUser("bob").register();
        bob.checkIn(QIANMEN[0], QIANMEN[1]);
        // Posting order gives the list newest first: second, first, third; the 12 comments go on
        // "first".
        bob.post(1007, "third");
        String first = String.valueOf(bob.post(1007, "first").getInt("id"));
        for (int i = 1; i <= 12; i++) {
            bob.call("/post/addcomment", "token", bob.token(), "post_id", first, "content", "c" + i);
        }
        String second = String.valueOf(bob.post(1007, "second").getInt("id"));
        main = located(runner, "alice");
        PullToRefreshListView station = list(main, R.id.pager_fresh_news, 0, R.id.list_dongtai);
        ListView posts = station.getRefreshableView();
        // Three posts plus the footer.
        runner.runUntil(() -> posts.getAdapter().getCount() == 4, 10000);

        // a post deleted since the list loaded: the detail says so and goes back after 3 s
        bob.call("/post/delete", "token", bob.token(), "post_id", second);
        row(posts, 0).performClick();
        runner.runUntil(() -> ShadowToast.showedToast(main.getString(R.string.post_deleted)), 10000);
        // Advancing the main looper by 3 s lets the delayed return run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        runner.step();
        assertTrue(main.getCurrentFragment() instanceof StationMainFragment);

        // comments, ten at a time
        row(posts, 1).performClick();
        View detail = ((DongTaiDetailFragment) main.getCurrentFragment()).getView();
        ListView comments = detail.findViewById(R.id.list_comment);
        runner.runUntil(() -> comments.getAdapter().getCount() == 12, 10000); // the post, 10, the footer
        // Selecting entry 11 brings the list end into view, which loads the last 2 comments: 1
        // post + 12 comments + footer = 14.
        comments.setSelection(11);
        runner.runUntil(() -> comments.getAdapter().getCount() == 14, 10000);
        runner.runFor(200);
        assertEquals(main.getString(R.string.no_more_info), text(detail, R.id.tv_load_more));

        // a comment, then a reply to bob's newest comment
        EditText input = detail.findViewById(R.id.edit_content);
        input.requestFocus();
        input.setText("nice");
        detail.findViewById(R.id.btn_send).performClick();
        // After alice's comment: 15 entries and a count of 13.
        runner.runUntil(() -> comments.getAdapter().getCount() == 15, 10000);
        assertEquals("13", text(detail, R.id.tv_commemt_num));
        // Newest first, entry 1 is alice's "nice", so entry 2 is c12; tapping it sets the hint to
        // a reply to its author.
        comments.performItemClick(null, 2, 0);
        assertEquals("回复bob", input.getHint().toString());
        input.setText("me too");
        detail.findViewById(R.id.btn_send).performClick();
        runner.runUntil(() -> comments.getAdapter().getCount() == 16, 10000);
        // The newest comment on the server is the reply, linked to c12 as its parent.
        JSONObject reply = ((JSONArray) bob.call("/post/comments", "token", bob.token(), "post_id", first, "offset",
                "0", "limit", "1")).getJSONObject(0);
        assertEquals("me too", reply.getString("content"));
        assertEquals("c12", reply.getJSONObject("parent").getString("content"));

        // report; then, with the post gone, a comment fails and the author is blocked
        chooseOption(detail, 1);
        runner.runUntil(() -> ShadowToast.showedToast(main.getString(R.string.post_report_success)), 10000);
        // With "first" deleted, sending a comment must fail with the server's deleted message.
        bob.call("/post/delete", "token", bob.token(), "post_id", first);
        input.setText("still there?");
        detail.findViewById(R.id.btn_send).performClick();
        runner.runUntil(() -> "动态已被删除".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Blocking the author also hides his remaining post when the list reloads.
        chooseOption(detail, 0);
        runner.runUntil(() -> main.getString(R.string.block_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
        detail.findViewById(R.id.im_back).performClick();
        runner.runUntil(() -> posts.getAdapter().getCount() == 1, 10000); // bob's "third" is hidden now

        // one's own post: "My post", deleted after the confirmation
        Session.otherUser("alice").signIn().post(1007, "mine");
        pull(runner, station);
        runner.runUntil(() -> posts.getAdapter().getCount() == 2, 10000);
        row(posts, 0).performClick();
        View mine = ((DongTaiDetailFragment) main.getCurrentFragment()).getView();
        // A post of one's own has the my_dynamic title in its detail.
        runner.runUntil(() -> main.getString(R.string.my_dynamic).equals(text(mine, R.id.tv_title)), 10000);
        // On one's own post the more button asks for confirmation, and the positive button deletes
        // it.
        mine.findViewById(R.id.im_detail_more).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runner.runUntil(() -> main.getCurrentFragment() instanceof StationMainFragment, 10000);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.post_delete_success)));
        runner.runUntil(() -> posts.getAdapter().getCount() == 1, 10000);
    }

    /** The detail's "more" menu on another user's post: 0 blocks the author, 1 reports. */
    private static void chooseOption(View detail, int option) {
        // position and id both get option.
        detail.findViewById(R.id.im_detail_more).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    @Test
    public void aRefusedCommentLeavesSendWorking() throws Exception {
        Session.OtherUser bob = Session.otherUser("bob").register();
        bob.checkIn(QIANMEN[0], QIANMEN[1]);
        bob.post(1007, "first");
        main = located(runner, "alice");
        ListView posts = list(main, R.id.pager_fresh_news, 0, R.id.list_dongtai).getRefreshableView();
        runner.runUntil(() -> posts.getAdapter().getCount() == 2, 10000);
        row(posts, 0).performClick();
        View detail = ((DongTaiDetailFragment) main.getCurrentFragment()).getView();
        // The footer is the parent of the load-more text; it is hidden while there are no
        // comments.
        View footer = (View) detail.findViewById(R.id.tv_load_more).getParent();
        runner.runUntil(() -> footer.getVisibility() == View.GONE, 10000); // no comments yet
        // only spaces: the server refuses the comment; the next one is still sent
        EditText input = detail.findViewById(R.id.edit_content);
        input.setText("  ");
        detail.findViewById(R.id.btn_send).performClick();
        runner.runUntil(() -> "评论不能为空".equals(ShadowToast.getTextOfLatestToast()), 10000);
        input.setText("nice");
        detail.findViewById(R.id.btn_send).performClick();
        // A count of 1 shows the second comment went through after the refused one.
        runner.runUntil(() -> "1".equals(text(detail, R.id.tv_commemt_num)), 10000);
    }

    @Test
    public void acrossToAnotherStationsPostsAndPeople() throws Exception {
        Session.OtherUser bob = Session.otherUser("bob").register();
        bob.checkIn(WANGFUJING[0], WANGFUJING[1]);
        bob.post(1002, "王府井见");
        main = located(runner, "alice");
        main.findViewById(R.id.lv_across).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The across page starts on the lines of the city stored at registration.
        View across = page(main, R.id.pager_mystation, 2).getView();
        ListView choices = across.findViewById(R.id.lvLocation);
        // the city's lines and their stations, from the /group/getcitygroup data stored at registration
        assertEquals("Lines in 北京", text(across, R.id.tvLocationName));
        // The city has two lines; entry 1 opens 2号线, and back returns to the line list.
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 1);
        assertEquals("2号线", text(across, R.id.tvLocationName));
        across.findViewById(R.id.ivMyInfoLocationBack).performClick();
        choices.performItemClick(null, 0, 0);
        assertEquals("1号线", text(across, R.id.tvLocationName));
        // 1号线 has 6 stations; entry 1 is 王府井, chosen next.
        assertEquals(6, choices.getAdapter().getCount());
        choices.performItemClick(null, 1, 1); // 王府井

        View fresh = page(main, R.id.pager_mystation, 0).getView();
        // Choosing a station moves to the fresh page under that station's name.
        runner.runUntil(() -> "王府井".equals(text(fresh, R.id.tv_my_station_cn)), 10000);
        assertEquals(StationMainFragment.TYPE_FRESH, ((ViewPager) main.findViewById(R.id.pager_mystation)).getCurrentItem());
        ListView posts = list(main, R.id.pager_fresh_news, 0, R.id.list_dongtai).getRefreshableView();
        ListView people = list(main, R.id.pager_fresh_news, 1, R.id.list_renhai).getRefreshableView();
        // The lists reload for 王府井: the other user's post there and his face in the people list.
        runner.runUntil(() -> posts.getAdapter().getCount() == 2 && "王府井见".equals(post(posts, 0).getContent()), 10000);
        runner.runUntil(() -> "bob".equals(text(row(people, 0), R.id.tv_left_name)), 10000);
    }

    @Test
    public void locationStoresTheStationAndOffersTheNextOne() {
        main = Session.enterMain(runner, "alice");
        AccountPreference account = new AccountPreference(main);
        View fresh = page(main, R.id.pager_mystation, 0).getView();
        main.findViewById(R.id.lv_news).performClick();
        // Before any re-locate, the no-location layer and the default huoxing_station name show.
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.lv_null_position).getVisibility());
        assertEquals(main.getString(R.string.huoxing_station), text(fresh, R.id.tv_my_station_cn));
        // fixes come and are converted, but without a current station nothing is sent
        runner.runFor(1200);
        runner.runUntil(() -> StationApplication.latitude != 0, 10000);
        runner.runFor(500);
        // A position was converted, yet no current station id is stored.
        assertNull(account.getCurrentStationId());

        // re-locate sends the point: the nearest station is stored and shown
        fresh.findViewById(R.id.btn_relocation).performClick();
        // Re-locate shows the locationing text while the request runs.
        assertEquals(main.getString(R.string.locationing), text(fresh, R.id.tv_location_tip));
        runner.runUntil(() -> fresh.findViewById(R.id.lv_null_position).getVisibility() == View.GONE, 10000);
        assertEquals("1007", account.getCurrentStationId());
        assertEquals("前门", text(fresh, R.id.tv_my_station_cn));
        assertEquals("Qianmen", text(fresh, R.id.tv_my_station_en));

        // on the move: the next fix checks in at 王府井 and the screen offers it
        System.setProperty("stub.location", WANGFUJING[0] + "," + WANGFUJING[1]);
        // Advancing the main looper by 20 s lets the location work run again with the new
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        TextView offer = fresh.findViewById(R.id.tv_current_station);
        runner.runUntil(() -> offer.getVisibility() == View.VISIBLE, 10000);
        assertEquals("You are now at 王府井", offer.getText().toString());
        // The stored station turns to 1002 at once, but the screen keeps 前门 until the offer is
        // tapped.
        assertEquals("1002", account.getCurrentStationId());
        assertEquals("前门", text(fresh, R.id.tv_my_station_cn));
        offer.performClick();
        assertEquals("王府井", text(fresh, R.id.tv_my_station_cn));
        assertEquals(View.GONE, offer.getVisibility());
    }
}
