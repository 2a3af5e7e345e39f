/*
 * Drives the app's message screens end to end under Robolectric against the stub server. Each test
 * signs in through Session, seeds other users' chats, follows, posts, check-ins and visits with
 * direct server calls, then opens a screen and waits on its list. Every wait goes through the
 * shared AppRunner's runUntil with a timeout, and settle runs after each test. Helpers bring rows
 * into view, flatten visible text, synthesize pull gestures and add the caller's token to server
 * calls. System properties set around a call (stub.clock.offset, stub.token.ttl) are cleared in
 * finally blocks, so later calls and tests start without them.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.base.http.message.ImageDialog;
import com.miribex.station.bean.EncounterDetails;
import com.miribex.station.bean.menu.MenuMsg;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.encounter.DisappearDialog;
import com.miribex.station.views.message.ChatFragment;
import com.miribex.station.views.message.MyDynamicFragment;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** Chat, the no-miss lists, recent comments, the system feed, visitors, encounters, my posts. */
@RunWith(StationTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageJobsTest {

    private final AppRunner runner = new AppRunner();

    @Before
    public void server() {
        AppRunner.startServer();
    }

    @After
    public void settle() {
        // An @After method runs whether the test passed or failed, so settle is reached after
        // every test.
        runner.settle();
    }

    @Test
    public void chat() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its SD card in
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        Session.OtherUser bob = Session.otherUser("bobby").register();
        // Twenty-five messages is one more page than the first load shows, leaving five older ones
        // for the pull below.
        for (int i = 0; i < 25; i++) {
            bob.chat(me.id(), "msg " + i);
        }
        menuRow(main, 3).performClick();
        runner.step();
        ChatFragment chat = (ChatFragment) main.getCurrentFragment();
        PullToRefreshListView pull = chat.getView().findViewById(R.id.pull_refresh_view);
        ListView list = pull.getRefreshableView();
        // The first load holds the newest twenty, oldest at the top: of msg 0 to msg 24, rows 0 to
        // 19 are msg 5 to msg 24.
        runner.runUntil(() -> list.getCount() == 20, 10000);
        assertEquals("msg 24", text(row(list, 19)));
        assertEquals("msg 5", text(row(list, 0)));

        // older messages on a pull, new ones within 5 s
        pull(pull, true);
        // Pulling down adds the five older messages above, so msg 0 becomes row 0 and the count
        // goes from 20 to 25.
        runner.runUntil(() -> list.getCount() == 25, 10000);
        assertEquals("msg 0", text(row(list, 0)));
        bob.chat(me.id(), "are you there");
        // Nothing in the UI is touched here; the 8 s budget gives the periodic check for new
        // messages time to run once and append the row.
        runner.runUntil(() -> list.getCount() == 26, 8000);
        assertEquals("are you there", text(row(list, 25)));

        // a text with a face: the face goes out as its code and comes back as its picture
        View content = chat.getView();
        EditText input = content.findViewById(R.id.edit_content);
        content.findViewById(R.id.btn_add_face).performClick();
        GridView faces = content.findViewById(R.id.grid_face);
        // Clicking the first cell of the face grid inserts that face's bracketed code into the
        // input at the cursor, before the typed text.
        faces.performItemClick(faces.getChildAt(0), 0, 0);
        input.append("你好");
        // The input shows the bracketed form, while the server check below expects a different
        // form of the same face to have been sent.
        assertEquals("[smile]你好", input.getText().toString());
        content.findViewById(R.id.btn_send).performClick();
        runner.runUntil(() -> list.getCount() == 27, 10000);
        TextView sent = row(list, 26).findViewById(R.id.tv_content);
        // Exactly one ImageSpan in the sent row shows that the face code coming back from the
        // server was drawn as a picture, with the text after it kept as text.
        assertEquals(1, ((Spanned) sent.getText()).getSpans(0, sent.length(), ImageSpan.class).length);
        assertTrue(sent.getText().toString().endsWith("你好"));
        // A successful send empties the input.
        assertEquals("", input.getText().toString());
        // Reads the newest entry of the chat with me from bob's side (limit 1), which is the
        // message just sent.
        JSONArray last = (JSONArray) data(bob, "/chat/detail", "uid", String.valueOf(me.id()), "limit", "1");
        assertEquals("face_001你好", last.getJSONObject(0).getString("content"));

        // an image picked from the album, then shown large
        content.findViewById(R.id.btn_add_file).performClick();
        // The attach button opens a PopupWindow rather than a dialog, so it is found through the
        // application shadow's latest popup.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ivAlbum).performClick();
        runner.step();
        // runner.external collects the intents the app started toward other apps; the newest one
        // is the album pick.
        Intent pick = runner.external.get(runner.external.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(main.getCacheDir(), "photo.jpg");
        // Writes a real JPEG into the cache directory so the Uri returned below points at
        // decodable image data.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3080D0);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the picker's result to the activity as if the album had returned the file's
        // Uri, which starts the image send.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The image message becomes row 27, making 28 rows.
        runner.runUntil(() -> list.getCount() == 28, 10000);
        View image = row(list, 27).findViewById(R.id.lv_content_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // an over-long text is refused with the server's message
        String longText = "这是一条很长的消息".repeat(16);
        input.setText(longText);
        content.findViewById(R.id.btn_send).performClick();
        // The text is 9 characters repeated 16 times, 144 in all, above the 140 named in the
        // expected toast.
        runner.runUntil(() -> "消息不能超过140个字".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A refused send leaves the list at 28 rows and keeps the text in the input, so nothing
        // typed is lost.
        assertEquals(28, list.getCount());
        assertEquals(longText, input.getText().toString());

        // the other user's profile
        content.findViewById(R.id.im_operate).performClick();
        runner.step();
        // The button in the chat's title opens the other user's profile as a StationMyInfo screen.
        assertTrue(main.getCurrentFragment() instanceof StationMyInfo);
        // Opening that profile adds me to bob's visitor list on the server, which is why this
        // waits on server data rather than on the screen.
        runner.runUntil(() -> visitors(bob).length() == 1, 10000);
        assertEquals(me.id(), visitors(bob).getJSONObject(0).getInt("id"));
    }

    @Test
    public void chatSendsAgainAfterAFailedSend() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        // One message is enough to open the chat; the list then shows a single row.
        chatWithBob(main, 1);
        View content = main.getCurrentFragment().getView();
        ((EditText) content.findViewById(R.id.edit_content)).setText("hello");
        // With the server stopped, the send fails at the connection, not with a server status.
        StubServer.stop();
        try {
            content.findViewById(R.id.btn_send).performClick();
            String failed = main.getString(R.string.message_send_fail);
            // The longer 15 s budget allows for the failed connection to give up before the
            // failure toast appears.
            runner.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 15000);
        } finally {
            // Restarting in finally keeps the server up for the rest of this test and for later
            // tests even when the wait times out.
            StubServer.start();
        }
        // the restarted server knows no token: the second tap is sent and refused
        content.findViewById(R.id.btn_send).performClick();
        // Getting the server's refusal proves the second tap was actually sent, so the button
        // works again after a failed send.
        runner.runUntil(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void chatKeepsAnOlderPageLoadedDuringAPoll() throws Exception {
        // Twenty-five messages leave the list at 20 rows with five older ones still on the server.
        PullToRefreshListView pull = chatWithBob(Session.enterMain(runner, "traveller"), 25);
        // Starts the pull-down load of the older page programmatically, without a gesture.
        pull.setRefreshing();
        Thread.sleep(5500); // the 5 s check for new messages runs before the older page is handled
        // The count must reach 25: a poll result arriving while the older page is pending must not
        // replace or drop it.
        runner.runUntil(() -> pull.getRefreshableView().getCount() == 25, 10000);
    }

    @Test
    public void followingsAndFollowers() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        for (int i = 0; i < 17; i++) {
            Session.OtherUser u = Session.otherUser("rider" + i).register();
            // Every rider follows me, but only riders 0 to 15 are followed back, giving 16
            // followings and 17 followers.
            u.follow(me.id());
            if (i < 16) {
                me.follow(u.id());
            }
        }
        // followings, from the menu's "no miss" entry: a page of 15, then the 16th on a pull up
        StationMainActivity.sm.showMenu();
        main.findViewById(R.id.station_menu_frame).findViewById(R.id.lv_no_miss).performClick();
        runner.step();
        // Newest follow first: rider15 heads the 15-row page, and rider0, the 16th, arrives on the
        // pull up.
        checkNoMissList(main, "16 people you don't want to miss", "rider15", "rider0");

        // followers, from the menu feed's row of new followers
        menuRow(main, 1).performClick();
        runner.step();
        // Seventeen followers: rider16 first, then rider1 and rider0 on the second page.
        checkNoMissList(main, "17 people don't want to miss you", "rider16", "rider1", "rider0");
    }

    @Test
    public void recentComments() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        // Posts are made as me through the server; 1001 is passed as given, and the post's id is
        // kept for the comments below.
        int first = me.post(1001, "第一条动态").getInt("id");
        int second = me.post(1001, "第二条动态").getInt("id");
        Session.OtherUser bob = Session.otherUser("bobby").register();
        for (int i = 1; i <= 12; i++) {
            // Twelve comments c1 to c12 on the first post, c12 the newest.
            bob.call("/post/addcomment", "token", bob.token(), "post_id", String.valueOf(first), "content", "c" + i);
        }
        Session.OtherUser carol = Session.otherUser("carol").register();
        // A single attitude on the second post, later than every comment, so it sorts first.
        carol.call("/post/attitude", "token", carol.token(), "post_id", String.valueOf(second), "attitude", "3");

        menuRow(main, 5).performClick();
        runner.step();
        BaseFragment comments = main.getCurrentFragment();
        ListView list = ((PullToRefreshListView) comments.getView()
                .findViewById(R.id.comment_pulltorefresh_listview)).getRefreshableView();
        // Thirteen entries: the attitude plus twelve comments; the check is at least 13 so any
        // extra row does not stall the wait.
        runner.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 13, 10000);
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).startsWith("carol: "));
        // The trailing space added by texts keeps "c1 " from also matching c10, c11 or c12, so row
        // 12 is the oldest comment.
        assertTrue(texts(row(list, 12)), texts(row(list, 12)).startsWith("bobby: c1 "));

        // the oldest comment opens its post scrolled down to that comment, with a reply to it begun
        row(list, 12).performClick();
        runner.step();
        View screen = main.getCurrentFragment().getView();
        ListView detail = screen.findViewById(R.id.list_comment);
        // Waiting for a first visible position above 0 shows the post view scrolled itself rather
        // than opening at its top.
        runner.runUntil(() -> detail.getCount() == 14 && detail.getFirstVisiblePosition() > 0, 15000);
        assertTrue(detail.getLastVisiblePosition() >= 12);
        // In the post's own list, row 0 is the post and row 12 holds bobby's c1.
        assertTrue(texts(row(detail, 12)), texts(row(detail, 12)).startsWith("bobby c1 "));
        assertTrue(texts(row(detail, 0)).contains("第一条动态"));
        // The reply hint names the author of the tapped comment, showing a reply to it was begun.
        assertEquals("回复bobby:", ((EditText) screen.findViewById(R.id.edit_content)).getHint().toString());

        // back in the list, the attitude opens the post it was left on
        runner.back();
        // Going back returns the same fragment instance, so the list and its rows are still the
        // ones held here.
        assertEquals(comments, main.getCurrentFragment());
        row(list, 0).performClick();
        runner.step();
        ListView detail2 = main.getCurrentFragment().getView().findViewById(R.id.list_comment);
        // Row 0, the attitude, opens the second post rather than the first.
        runner.runUntil(() -> detail2.getAdapter() != null && texts(row(detail2, 0)).contains("第二条动态"), 10000);
    }

    @Test
    public void systemFeed() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        Session.OtherUser bob = Session.otherUser("bobby").register();
        me.checkIn(39.915423, 116.413925); // 天安门东
        bob.checkIn(39.915423, 116.413925);

        menuRow(main, 4).performClick();
        runner.step();
        // The feed fragment is kept so the later back press can be checked to return to this same
        // instance.
        BaseFragment feed = main.getCurrentFragment();
        ListView list = feed.getView().findViewById(R.id.lvFeedList);
        // both notices show, the newest first
        runner.runUntil(() -> list.getChildCount() == 2, 10000);
        // The meeting notice is newer than the welcome notice, so it is child 0.
        assertTrue(texts(list.getChildAt(0)).contains("你和bobby在天安门东相遇了"));

        // the meeting notice opens the user met
        list.getChildAt(0).findViewById(R.id.lvSystemFeedLayout).performClick();
        // The notice's layout, not the row, carries the click handler.
        runner.step();
        assertTrue(main.getCurrentFragment() instanceof StationMyInfo);
        // Opening the met user's profile records a visit on bob's side, proving the notice opened
        // bob and not someone else.
        runner.runUntil(() -> visitors(bob).length() == 1, 10000);

        // back in the feed, the welcome notice opens its picture
        runner.back();
        // Back returns to the same feed, whose children are still laid out, so child 1 is the
        // welcome notice.
        assertEquals(feed, main.getCurrentFragment());
        View welcome = list.getChildAt(1);
        // Only the welcome notice has a visible photo, and tapping it shows the image in an
        // ImageDialog instead of opening a screen.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.im_photo).getVisibility());
        welcome.findViewById(R.id.lvSystemFeedLayout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void systemFeedPagesPastTheFollowingsCount() throws Exception {
        // Registered and seeded before the app signs in, so the feed already holds every notice on
        // its first load.
        Session.OtherUser me = Session.otherUser("traveller").register();
        me.checkIn(39.915423, 116.413925); // 天安门东
        for (int i = 0; i < 16; i++) {
            Session.OtherUser u = Session.otherUser("rider" + i).register();
            u.checkIn(39.915423, 116.413925);
            if (i < 15) {
                // Rider15 checks in but is not followed, so notices (17) outnumber followings
                // (15).
                me.follow(u.id());
            }
        }
        // 15 followings and 17 notices (the welcome and 16 meetings): a page of 15, then 2 more
        StationMainActivity main = Session.enterMain(runner, "traveller");
        menuRow(main, 4).performClick();
        runner.step();
        View feed = main.getCurrentFragment().getView();
        ListView list = feed.findViewById(R.id.lvFeedList);
        // The first page stops at 15 even though 17 notices exist.
        runner.runUntil(() -> list.getCount() == 15, 10000);
        pullUpAtEnd(feed.findViewById(R.id.pull_refresh_scrollview));
        // The pull up must fetch the remaining 2 notices, showing paging is not capped at the
        // followings count.
        runner.runUntil(() -> list.getCount() == 17, 10000);
    }

    @Test
    public void visitors() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        Session.OtherUser bob = Session.otherUser("bobby").register();
        Session.OtherUser carol = Session.otherUser("carol").register();
        bob.visit(me.id());
        // Carol visits last, so she heads the grid.
        carol.visit(me.id());

        menuRow(main, 2).performClick();
        runner.step();
        BaseFragment screen = main.getCurrentFragment();
        GridView grid = ((PullToRefreshGridView) screen.getView().findViewById(R.id.pull_refresh_grid))
                .getRefreshableView();
        runner.runUntil(() -> grid.getChildCount() == 2, 10000);
        assertTrue(texts(grid.getChildAt(0)), texts(grid.getChildAt(0)).contains("carol"));
        assertTrue(texts(grid.getChildAt(1)), texts(grid.getChildAt(1)).contains("bobby"));

        // each visitor opens that visitor's profile (the profile's visit shows on the visitor's side)
        Session.OtherUser[] shown = { carol, bob };
        for (int i = 0; i < 2; i++) {
            // performItemClick with the visible child stands in for a tap on that grid cell.
            grid.performItemClick(grid.getChildAt(i), i, i);
            runner.step();
            assertTrue(main.getCurrentFragment() instanceof StationMyInfo);
            Session.OtherUser visited = shown[i];
            // The profile screen records my visit on the visited user's side; each visited user
            // starts with no visitors, so exactly one is expected.
            runner.runUntil(() -> visitors(visited).length() == 1, 10000);
            assertEquals(me.id(), visitors(visited).getJSONObject(0).getInt("id"));
            // Back must return to the same visitors screen before the next cell is tapped.
            runner.back();
            assertEquals(screen, main.getCurrentFragment());
        }
    }

    @Test
    public void encounters() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        // Ages are in seconds: bobby 10 s ago, carol 20 s, dave three days, erin seven days and
        // one second.
        Session.OtherUser bob = meet(me, "bobby", TIANANMEN_DONG, 10);
        meet(me, "carol", WANGFUJING, 20);
        meet(me, "dave", WANGFUJING, 3 * DAY);
        meet(me, "erin", WANGFUJING, 7 * DAY + 1); // over just now: erin disappears

        StationMainActivity.sm.showMenu();
        main.findViewById(R.id.station_menu_frame).findViewById(R.id.lv_encounter).performClick();
        runner.step();
        View screen = main.getCurrentFragment().getView();
        ListView groups = ((PullToRefreshListView) screen.findViewById(R.id.lvEncounter)).getRefreshableView();
        runner.runUntil(() -> groups.getAdapter() != null && groups.getCount() == 4, 10000); // 3 groups, footer
        // Labels follow the day a group was met: 0, 3 and 6 days ago show 7, 4 and 1; carol shares
        // bobby's day, so her group has no label.
        assertEquals("7天后消失 天安门东 遇见1人 bobby", group(groups, 0));
        assertEquals("王府井 遇见1人 carol", group(groups, 1));
        assertEquals("4天后消失 王府井 遇见1人 dave", group(groups, 2));

        // the one who disappeared, in its dialog, and the count of those still met
        runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DisappearDialog, 10000);
        DisappearDialog gone = (DisappearDialog) ShadowDialog.getLatestDialog();
        assertTrue(gone.isShowing());
        assertEquals(1, ((GridView) gone.findViewById(R.id.gvDis)).getCount());
        // The counter shows 3, the people still met without erin.
        assertEquals("3人", ((TextView) screen.findViewById(R.id.btEncoo)).getText().toString());
        // The dialog closes itself; the wait lets the pop card below be reached without it in
        // front.
        runner.runUntil(() -> !gone.isShowing(), 8000);

        // bob's pop card, and a follow from it
        GridView bobs = row(groups, 0).findViewById(R.id.sgGridView);
        // Cell 0 of a group's grid is its header (see group), so bob's cell is 1.
        bobs.getChildAt(1).findViewById(R.id.llAll).performClick();
        View pop = screen.findViewById(R.id.lv_encounter);
        assertEquals(View.VISIBLE, pop.getVisibility());
        assertEquals("bobby", ((TextView) pop.findViewById(R.id.tvAvarName)).getText().toString());
        // Tapping the pop card's avatar follows the shown user and marks it followed at once.
        pop.findViewById(R.id.ivFAvarTouch).performClick();
        assertEquals(View.VISIBLE, pop.findViewById(R.id.ivFAvarFocus).getVisibility());
        // The follow is confirmed from the server's followings list, not only from the mark on
        // screen.
        runner.runUntil(() -> data(me, "/meet/followings", "offset", "0", "limit", "20").toString()
                .contains("\"screen_name\":\"bobby\""), 10000);
        // A short run lets the group grid redraw so bob's cell shows its own followed mark.
        runner.runFor(100);
        assertEquals(View.VISIBLE, ((GridView) row(groups, 0).findViewById(R.id.sgGridView)).getChildAt(1)
                .findViewById(R.id.ivAvarFocus).getVisibility());
    }

    /** Rule: a day's label shows on the first group of that day only, on every showing. */
    @Test
    public void encounterGroupsByDaysLeft() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        // Day 0: hank (10 s) and bobby (30 s) at one station share a group, led by its latest
        // meet, with carol (20 s) at the other station between.
        meet(me, "bobby", TIANANMEN_DONG, 30);
        meet(me, "carol", WANGFUJING, 20);
        meet(me, "hank", TIANANMEN_DONG, 10);
        // Day 3: frank (10 s later) leads dave, each in its own station's group, and only frank's
        // group has the day label.
        meet(me, "dave", WANGFUJING, 3 * DAY + 20);
        meet(me, "frank", TIANANMEN_DONG, 3 * DAY + 10);
        // Day 6: gina alone; six rows are five groups plus the footer.
        meet(me, "gina", TIANANMEN_DONG, 6 * DAY);
        View menu = main.findViewById(R.id.station_menu_frame);
        // Two showings, with a screen change in between, check that the labels are computed again
        // the same way rather than carried over.
        for (int showing = 0; showing < 2; showing++) {
            StationMainActivity.sm.showMenu();
            menu.findViewById(R.id.lv_encounter).performClick();
            runner.step();
            ListView groups = ((PullToRefreshListView) main.getCurrentFragment().getView()
                    .findViewById(R.id.lvEncounter)).getRefreshableView();
            runner.runUntil(() -> groups.getAdapter() != null && groups.getCount() == 6, 10000);
            assertEquals("showing " + showing, "7天后消失 天安门东 遇见2人 hank bobby", group(groups, 0));
            assertEquals("showing " + showing, "王府井 遇见1人 carol", group(groups, 1));
            assertEquals("showing " + showing, "4天后消失 天安门东 遇见1人 frank", group(groups, 2));
            assertEquals("showing " + showing, "王府井 遇见1人 dave", group(groups, 3));
            assertEquals("showing " + showing, "1天后消失 天安门东 遇见1人 gina", group(groups, 4));
            // away and back
            StationMainActivity.sm.showMenu();
            // Opening another screen from the menu leaves the encounter screen so the next showing
            // builds it afresh.
            menu.findViewById(R.id.lv_my_station).performClick();
            runner.step();
        }
    }

    /** Reaching the end again while the next page loads asks for that page once. */
    @Test
    public void encounterEndReachedTwiceLoadsOnce() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        meet(Session.otherUser("traveller").signIn(), "bobby", TIANANMEN_DONG, 10);
        StationMainActivity.sm.showMenu();
        main.findViewById(R.id.station_menu_frame).findViewById(R.id.lv_encounter).performClick();
        runner.step();
        ListView groups = ((PullToRefreshListView) main.getCurrentFragment().getView()
                .findViewById(R.id.lvEncounter)).getRefreshableView();
        // One group plus the footer.
        runner.runUntil(() -> groups.getAdapter() != null && groups.getCount() == 2, 10000);
        // Lets the first load and any follow-up settle, so the toast count below includes only
        // what the two scroll events cause.
        runner.runFor(500);
        int toasts = ShadowToast.shownToastCount();
        // The list's scroll listener is a private field of AbsListView; it is read by reflection
        // so end-of-list events can be sent without scrolling.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(groups, "mOnScrollListener");
        // Two idle events back to back, the second while the load from the first is still pending;
        // a second request would show a second toast.
        scroll.onScrollStateChanged(groups, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(groups, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        runner.runFor(1000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount()); // one "no more data"
    }

    @Test
    public void myPosts() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        me.post(1001, "早上的地铁很挤");
        me.post(1002, "晚上的地铁很空");
        Session.otherUser("bobby").register().post(1001, "别人的动态");

        // nothing opens this older screen; shown as the app shows any screen, it lists my posts
        main.showNewContent(main.getCurrentFragment(), new MyDynamicFragment());
        // Lets the new fragment attach and start its load.
        runner.step();
        ListView list = ((PullToRefreshListView) main.getCurrentFragment().getView().findViewById(R.id.list_dongtai))
                .getRefreshableView();
        // The other user's post is left out, and the newer of my two posts comes first.
        runner.runUntil(() -> list.getAdapter() != null && list.getCount() == 3, 10000); // 2 posts, footer
        assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("晚上的地铁很空"));
        assertTrue(texts(row(list, 1)), texts(row(list, 1)).contains("早上的地铁很挤"));
    }

    @Test
    public void myPostsRefreshRefusedEnds() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.otherUser("traveller").signIn().post(1001, "早上的地铁很挤");
        // Two rows: the one post and the footer.
        PullToRefreshListView pull = openMyPosts(main, 2);
        System.setProperty("stub.token.ttl", "0"); // the server refuses the refresh (status 3)
        try {
            pull(pull, true);
            // The refusal must still end the refresh indicator; the wait fails if it keeps
            // spinning.
            runner.runUntil(() -> !pull.isRefreshing(), 10000);
        } finally {
            // Cleared in finally so the refusal does not carry into later calls or tests.
            System.clearProperty("stub.token.ttl");
        }
    }

    @Test
    public void myPostsLoadAPageOnceOnARepeatedEnd() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        for (int i = 0; i < 25; i++) {
            me.post(1001, "动态" + i);
        }
        // Twenty posts and the footer on the first page, with five left on the server.
        PullToRefreshListView pull = openMyPosts(main, 21);
        // Position 20 is the footer, putting the list at its end before the drags.
        pull.getRefreshableView().setSelection(20);
        runner.runFor(100);
        // Two drags at the end in a row, the second while the next page is still loading.
        StationJobsTest.drag(pull, 300, 200);
        StationJobsTest.drag(pull, 300, 200);
        runner.runUntil(() -> pull.getRefreshableView().getCount() >= 26, 10000);
        runner.runFor(1000);
        // Waiting a further second and still seeing exactly 26 (25 posts, footer) shows the second
        // drag did not fetch the page again.
        assertEquals(26, pull.getRefreshableView().getCount());
    }

    /** Opens MyDynamicFragment and waits for that many rows (the footer included). */
    private PullToRefreshListView openMyPosts(StationMainActivity main, int rows) {
        // Shown through showNewContent, the same way the app switches its screens.
        main.showNewContent(main.getCurrentFragment(), new MyDynamicFragment());
        runner.step();
        PullToRefreshListView pull = main.getCurrentFragment().getView().findViewById(R.id.list_dongtai);
        // The adapter check comes first because the count is only meaningful once the fragment has
        // set it.
        runner.runUntil(() -> pull.getRefreshableView().getAdapter() != null
                && pull.getRefreshableView().getCount() == rows, 10000);
        return pull;
    }

    /** bobby sends that many messages; the chat with him opens from the menu, the last 20 shown. */
    private PullToRefreshListView chatWithBob(StationMainActivity main, int messages) throws Exception {
        Session.OtherUser me = Session.otherUser("traveller").signIn();
        Session.OtherUser bob = Session.otherUser("bobby").register();
        for (int i = 0; i < messages; i++) {
            bob.chat(me.id(), "msg " + i);
        }
        menuRow(main, 3).performClick();
        runner.step();
        PullToRefreshListView pull = main.getCurrentFragment().getView().findViewById(R.id.pull_refresh_view);
        // The first load shows at most twenty: 1 message gives 1 row, 25 give 20.
        runner.runUntil(() -> pull.getRefreshableView().getCount() == Math.min(messages, 20), 10000);
        return pull;
    }

    /**
     * Latitude, longitude pairs passed to checkIn; meet reads index 0 then 1.
     */
    private static final double[] TIANANMEN_DONG = { 39.915423, 116.413925 };
    private static final double[] WANGFUJING = { 39.915607, 116.424261 };
    /**
     * Seconds in a day, matching meet's ago parameter, which is in seconds.
     */
    private static final long DAY = 86400;

    /**
     * The user checks in at the station, then a new user there, that many seconds ago: they meet
     * (groups come latest meet first).
     */
    private static Session.OtherUser meet(Session.OtherUser me, String name, double[] station, long ago)
            throws Exception {
        Session.OtherUser other = Session.otherUser(name).register();
        // My check-in comes first, at the current time, so the other user's later check-in at the
        // same station meets it.
        me.checkIn(station[0], station[1]);
        // A negative clock offset makes the other user's check-in happen ago seconds in the past.
        System.setProperty("stub.clock.offset", String.valueOf(-ago));
        try {
            other.checkIn(station[0], station[1]);
        } finally {
            // Cleared at once so my next check-in in a later meet call is at the real time again.
            System.clearProperty("stub.clock.offset");
        }
        return other;
    }

    /** A group row: its day label, station, count and the names met. */
    private String group(ListView groups, int position) {
        View row = row(groups, position);
        GridView grid = row.findViewById(R.id.sgGridView);
        View header = grid.getChildAt(0);
        // For bobby's group this builds "7天后消失 天安门东 遇见1人": texts adds a space after each TextView,
        // trim drops the last, and a hidden day label adds nothing.
        StringBuilder s = new StringBuilder(texts(row.findViewById(R.id.lv_time)) + texts(header.findViewById(
                R.id.tvAddress)) + texts(header.findViewById(R.id.tvMeetPople)).trim());
        for (int i = 1; i < grid.getCount(); i++) {
            // Names come from the adapter items after the header, so every person met is listed
            // whether or not the cell is laid out.
            s.append(" ").append(((EncounterDetails) grid.getAdapter().getItem(i)).getScreen_name());
        }
        return s.toString();
    }

    /** The list shows a page of 15 under its count, then the rest (1 or 2) on a pull up, then no more. */
    private void checkNoMissList(StationMainActivity main, String count, String first, String... rest) {
        View screen = main.getCurrentFragment().getView();
        ListView list = screen.findViewById(R.id.lvFollowList);
        TextView numbers = screen.findViewById(R.id.tvNumbers);
        // The count text is filled by a separate result, so both it and the 15 rows are waited on.
        runner.runUntil(() -> list.getCount() == 15 && numbers.length() > 0, 10000);
        assertEquals(count, numbers.getText().toString());
        assertEquals(first, ((TextView) row(list, 0).findViewById(R.id.tvUsername)).getText().toString());
        PullToRefreshScrollView pull = screen.findViewById(R.id.pull_refresh_scrollview);
        pullUpAtEnd(pull);
        runner.runUntil(() -> list.getCount() == 15 + rest.length, 10000);
        for (int i = 0; i < rest.length; i++) {
            assertEquals(rest[i], ((TextView) row(list, 15 + i).findViewById(R.id.tvUsername)).getText().toString());
        }
        // Loading the second page must not change the count text.
        assertEquals(count, numbers.getText().toString());
        pullUpAtEnd(pull);
        // A third pull past the last page gets the toast and adds no rows.
        assertEquals("Nothing more to load", ShadowToast.getTextOfLatestToast());
        assertEquals(15 + rest.length, list.getCount());
    }

    private static JSONArray visitors(Session.OtherUser user) {
        // The visitors of that user, read with that user's own token.
        return (JSONArray) data(user, "/user/visitors", "id", String.valueOf(user.id()), "offset", "0", "limit", "20");
    }

    /** The data of a call by that user (with its token), for a condition to wait on. */
    private static Object data(Session.OtherUser user, String path, String... pairs) {
        // Builds the call's arguments with the token pair first, then the caller's pairs in order.
        String[] all = new String[pairs.length + 2];
        all[0] = "token";
        all[1] = user.token();
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        try {
            return user.call(path, all);
        } catch (Exception e) {
            // Rethrown unchecked so data can be called from the lambdas passed to runUntil, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Opens the side menu and refreshes its feed (again while a load already running drops the
     * tap) until it has a row of the given type; returns that row.
     */
    private View menuRow(StationMainActivity main, int type) {
        StationMainActivity.sm.showMenu();
        View menu = main.findViewById(R.id.station_menu_frame);
        ListView list = menu.findViewById(R.id.lvMenuList);
        // At most 20 refreshes of 500 ms each, about 10 s, before failing.
        for (int tries = 0; tries < 20; tries++) {
            menu.findViewById(R.id.im_refresh).performClick();
            runner.runFor(500);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Rows are matched on their item's int type, not on their position, since the
                // feed's order depends on what arrived.
                if (((MenuMsg) list.getAdapter().getItem(i)).getInt_type() == type) {
                    return row(list, i);
                }
            }
        }
        throw new AssertionError("no menu row of type " + type);
    }

    /** Shows the row at this position and returns its view. */
    private View row(AbsListView list, int position) {
        list.setSelection(position);
        runner.runFor(100);
        // Children are indexed from the first visible row: position 19 with first visible 12 is
        // child 7.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Flings the scroll view to its end, then pulls up. */
    private void pullUpAtEnd(PullToRefreshScrollView pull) {
        ScrollView scroll = pull.getRefreshableView();
        // Scrolls to the largest offset, content height minus viewport height, so the pull up
        // starts at the bottom edge.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        runner.runFor(100);
        pull(pull, false);
    }

    /** Drags the view down (from its start) or up (from its end) as a finger does. */
    private void pull(PullToRefreshBase<?> view, boolean down) {
        // All events share this down time so the view treats them as one gesture.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // A 300 px drag from the view's centre, downward to pull from the start and upward to pull
        // from the end.
        float d = down ? 300 : -300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two moves, halfway then all the way, give the view a drag in progress before the
        // release.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + d / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + d, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + d, 0));
        runner.step();
    }

    private static String text(View row) {
        // Reads the message text of a chat row.
        return ((TextView) row.findViewById(R.id.tv_content)).getText().toString();
    }

    private static String texts(View v) {
        // Hidden views give nothing, so a hidden label such as a group's day label drops out of
        // the text.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // Each TextView is followed by one space, so joined texts keep their words apart, such
            // as "bobby c1 ".
            return ((TextView) v).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            // Children are read depth first in child order, so the result follows the layout's
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                s.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
