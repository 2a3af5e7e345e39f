/*
 * Drives the main activity, its side menu, the menu's message feed, the advert banner and push
 * broadcasts under Robolectric against the test server started before each test. Other users act
 * through Session.OtherUser calls to the API, then the tests pull the menu until the feed shows
 * their effect. The helpers tap, pull and openRow each step the runner so the app answers before
 * the next check. Checks read static state: StationMainActivity.sm for the menu,
 * StationMenuFragment.NEWSCOUNT and menuItemFeed for the feed, and FreshFragment.newsBadge. The
 * advert's time window is set through stub.advert.* system properties, which clearAdvertWindow
 * removes after every test. feedMergesItemsByType checks MenuMsgFeed alone, on pages built by item
 * and user.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.miribex.station.activity.SplashActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.bean.menu.MenuMsg;
import com.miribex.station.bean.menu.MenuMsgExtra_FriendVisitor;
import com.miribex.station.bean.menu.MenuMsgFeed;
import com.miribex.station.utils.SystemConfig;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.BaseFragment;
import com.miribex.station.views.account.StationMyInfo;
import com.miribex.station.views.encounter.EncounterFragment;
import com.miribex.station.views.menu.StationMenuFragment;
import com.miribex.station.views.message.ChatFragment;
import com.miribex.station.views.message.NoMissFragment;
import com.miribex.station.views.message.RecentCommentFragment;
import com.miribex.station.views.message.SystemFeedFragment;
import com.miribex.station.views.message.VisitorsUserFragment;
import com.miribex.station.views.mystation.StationMainFragment;
import com.miribex.station.views.mystation.fresh.FreshFragment;
import com.miribex.station.views.setting.BlackFragment;
import com.miribex.station.views.setting.StationSetting;
import com.miribex.station.views.utils.AdvertiseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The main screen with its side menu, the menu's message feed, the advert, push. */
@RunWith(StationTestRunner.class)
public class MainMenuJobsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets a runner of its own.
     */
    private final AppRunner runner = new AppRunner();

    @Before
    public void server() {
        AppRunner.startServer();
    }

    @After
    public void clearAdvertWindow() {
        // Pending work finishes first, while the advert window it may use is still set, before the
        // properties are removed.
        runner.settle();
        System.clearProperty("stub.advert.start");
        System.clearProperty("stub.advert.end");
    }

    /** The main screen, the side menu's entries, pushed screens and the back key. */
    @Test
    public void mainScreenAndMenuEntries() {
        // Returns the main activity signed in as alice; its first screen is the station fragment,
        // and the menu starts closed.
        StationMainActivity main = Session.enterMain(runner, "alice");
        StationMainFragment station = (StationMainFragment) main.getCurrentFragment();
        assertFalse(StationMainActivity.sm.isMenuShowing());
        tap(station.getView(), R.id.btn_to_home);
        assertTrue(StationMainActivity.sm.isMenuShowing());

        // A menu entry closes the menu and puts its screen in front.
        tap(menu(main), R.id.lv_account);
        assertFalse(StationMainActivity.sm.isMenuShowing());
        assertTrue(main.getCurrentFragment() instanceof StationMyInfo);
        runner.back(); // the account screen goes back to the menu, the next back closes it
        assertTrue(StationMainActivity.sm.isMenuShowing());
        runner.back();
        assertFalse(StationMainActivity.sm.isMenuShowing());

        openMenu(main, R.id.im_setting);
        BaseFragment setting = main.getCurrentFragment();
        assertTrue(setting instanceof StationSetting);
        // The black-list screen is pushed over the setting screen, which is hidden and not
        // replaced, so back brings the same instance again.
        tap(setting.getView(), R.id.llBlack);
        assertTrue(main.getCurrentFragment() instanceof BlackFragment);
        assertTrue(setting.isHidden());
        runner.back();
        assertSame(setting, main.getCurrentFragment());
        assertTrue(setting.isVisible());

        openMenu(main, R.id.lv_encounter);
        assertTrue(main.getCurrentFragment() instanceof EncounterFragment);
        openMenu(main, R.id.lv_no_miss);
        assertTrue(main.getCurrentFragment() instanceof NoMissFragment);
        assertEquals(main.getString(R.string.message_dont_want_miss), text(main.getCurrentFragment().getView(),
                R.id.tvMessageTitle));
        openMenu(main, R.id.lv_my_station);
        // The station screen is the same instance as at the start, not a new one.
        assertSame(station, main.getCurrentFragment());
        assertTrue(station.isVisible() && setting.isHidden());

        // the station screen has no step back of its own: back leaves the app
        runner.back();
        // Either finishing or already destroyed counts as having left the app.
        assertTrue(main.isFinishing() || main.isDestroyed());
    }

    /** The menu's message feed: rows with badges, refresh, more, each type's screen. */
    @Test
    public void menuFeedRowsOpenTheirScreens() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "alice");
        // A second sign-in as alice, used to act as her from outside the app and to get her id.
        Session.OtherUser aliceElsewhere = Session.otherUser("alice").signIn();
        int alice = aliceElsewhere.id();
        int post = aliceElsewhere.post(1001, "早上好").getInt("id");
        Session.OtherUser bob = Session.otherUser("bob").register();
        // carol and bob both follow alice, giving two follow events.
        Session.otherUser("carol").register().follow(alice);
        bob.follow(alice);
        tap(main.getCurrentFragment().getView(), R.id.btn_to_home);
        PullToRefreshScrollView pull = menu(main).findViewById(R.id.menu_pull_refresh_scrollview);
        ListView rows = menu(main).findViewById(R.id.lvMenuList);
        // Pulls down until the menu list shows two rows.
        pullUntil(pull, 200, () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        runner.runFor(1100); // a second later bob's visit tops the followers: its row takes theirs
        get(bob, "/user/detail", "id", String.valueOf(alice));
        pullUntil(pull, 200, () -> rows.getAdapter().getCount() == 3);
        // The top row now shows the "seen me" text of the visitor row.
        assertEquals(main.getString(R.string.seenme), text(rows.getChildAt(0), R.id.acquaintance_text));
        rows.getChildAt(0).findViewById(R.id.acquaintance_img2).performClick(); // no second visitor
        runner.step();
        assertTrue(StationMainActivity.sm.isMenuShowing());
        assertTrue(main.getCurrentFragment() instanceof StationMainFragment);

        bob.call("/post/addcomment", "token", bob.token(), "post_id", String.valueOf(post), "content", "拍得真好");
        // Twelve riders and then bob each send one chat, 13 chats, and the feed keeps a row for
        // every chat.
        for (int i = 0; i < 12; i++) {
            Session.otherUser("rider" + i).signIn().chat(alice, "你好" + i);
        }
        bob.chat(alice, "一起坐车吗");
        pullUntil(pull, 200, () -> rows.getAdapter().getCount() == 15);
        assertEquals(15, StationMenuFragment.NEWSCOUNT); // 13 chats, a visit, a comment
        // The fresh screen's badge shows the same count as NEWSCOUNT, as text, and is visible.
        assertEquals("15", FreshFragment.newsBadge.getText().toString());
        assertEquals(View.VISIBLE, FreshFragment.newsBadge.getVisibility());

        runner.step(); // laid out anew
        // Scrolled to the bottom, an upward drag (negative dy) loads the next page instead of
        // refreshing.
        pull.getRefreshableView().scrollTo(0, 100000);
        // the next page: the followers and the welcome notice
        pullUntil(pull, -200, () -> rows.getAdapter().getCount() == 17);
        // Two followers in one Friend row plus the welcome notice add 3: 15 + 3 = 18.
        assertEquals(18, StationMenuFragment.NEWSCOUNT);
        assertEquals("18", FreshFragment.newsBadge.getText().toString());

        // Opening the Friend row clears its badge of 2: 18 − 2 = 16.
        openRow(main, rows, "Friend", 2);
        assertTrue(main.getCurrentFragment() instanceof NoMissFragment);
        assertEquals(main.getString(R.string.message_followers), text(main.getCurrentFragment().getView(),
                R.id.tvMessageTitle));
        assertEquals(16, StationMenuFragment.NEWSCOUNT);
        // The visitor, system, comment and chat rows each carry a badge of 1, so opening the four
        // leaves 16 − 4 = 12.
        openRow(main, rows, "Visitor", 1);
        assertTrue(main.getCurrentFragment() instanceof VisitorsUserFragment);
        openRow(main, rows, "System", 1);
        assertTrue(main.getCurrentFragment() instanceof SystemFeedFragment);
        openRow(main, rows, "Comment", 1);
        assertTrue(main.getCurrentFragment() instanceof RecentCommentFragment);
        openRow(main, rows, "Chat", 1);
        assertTrue(main.getCurrentFragment() instanceof ChatFragment);
        // The first chat row is bob's, his chat being the newest.
        assertEquals(bob.id(), main.getCurrentFragment().getArguments().getInt("user_id"));
        assertEquals(12, StationMenuFragment.NEWSCOUNT);
        // a row read once counts no more
        openRow(main, rows, "Chat", 0);
        openRow(main, rows, "Friend", 0);
        assertEquals(12, StationMenuFragment.NEWSCOUNT);
    }

    /** A comment row that takes over a chat row's view: its avatar no longer opens the chat partner. */
    @Test
    public void menuRowTakenOverDropsTheAvatarTap() throws Exception {
        // Everything here happens before alice enters the app, so the first load of the menu
        // already holds the comment and the chat.
        Session.OtherUser alice = Session.otherUser("alice").register();
        int post = alice.post(1001, "早上好").getInt("id");
        Session.OtherUser bob = Session.otherUser("bob").register();
        bob.call("/post/addcomment", "token", bob.token(), "post_id", String.valueOf(post), "content", "拍得真好");
        // A second's wait gives the chat a later timestamp than the comment, so the chat row comes
        // first.
        Thread.sleep(1100);
        bob.chat(alice.id(), "你好");
        StationMainActivity main = Session.enterMain(runner, "alice");
        tap(main.getCurrentFragment().getView(), R.id.btn_to_home);
        PullToRefreshScrollView pull = menu(main).findViewById(R.id.menu_pull_refresh_scrollview);
        ListView rows = menu(main).findViewById(R.id.lvMenuList);
        // Waits up to 10 s for the first load to show three rows.
        runner.runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3, 10000);
        assertEquals("Chat", ((MenuMsg) rows.getAdapter().getItem(0)).getType());
        runner.runFor(1100); // a second later a new comment tops the chat: its row takes the chat's
        bob.call("/post/addcomment", "token", bob.token(), "post_id", String.valueOf(post), "content", "真好");
        // Pulls until the top row is a Comment, drawn in the view that had shown the chat.
        pullUntil(pull, 200, () -> ((MenuMsg) rows.getAdapter().getItem(0)).getType().equals("Comment"));
        // The avatar of the row taken over must not open an account screen.
        rows.getChildAt(0).findViewById(R.id.iv_imAvatar).performClick();
        runner.step();
        assertFalse(main.getCurrentFragment() instanceof StationMyInfo);
    }

    /** Opens the menu from the current screen and taps the first row of that type, which shows the badge. */
    private void openRow(StationMainActivity main, ListView rows, String type, int badge) {
        // Message screens have their own back button that leads to the menu; other screens get the
        // menu opened directly.
        View back = main.getCurrentFragment().getView().findViewById(R.id.ivMessageBack);
        if (back != null) {
            back.performClick();
        } else {
            StationMainActivity.sm.showMenu();
        }
        runner.step();
        assertTrue(StationMainActivity.sm.isMenuShowing());
        // Finds the first row of the type in the static feed list; a type that is absent runs past
        // the end and throws.
        List<MenuMsg> feed = StationMenuFragment.menuItemFeed.getMsgList();
        int position = 0;
        while (!feed.get(position).getType().equals(type)) {
            position++;
        }
        // A ListView holds children only for visible rows, so the child index is the position
        // minus the first visible position.
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        // Friend and Visitor rows show their badge in acquaintance_badge, every other row in
        // tv_im_badge.
        TextView shown = row.findViewById(type.equals("Friend") || type.equals("Visitor") ? R.id.acquaintance_badge
                : R.id.tv_im_badge);
        // A badge of 0 means the badge view must not be visible; otherwise it must show that
        // number.
        assertEquals(type, badge > 0, shown.getVisibility() == View.VISIBLE);
        if (badge > 0) {
            assertEquals(type, String.valueOf(badge), shown.getText().toString());
        }
        row.performClick();
        runner.step();
        assertFalse(StationMainActivity.sm.isMenuShowing());
    }

    /** The advert banner (within its time window by default); a tap opens its page. */
    @Test
    public void advertBannerOpensItsPage() {
        StationMainActivity main = Session.enterMain(runner, "alice");
        tap(main.getCurrentFragment().getView(), R.id.btn_to_home);
        ImageView banner = menu(main).findViewById(R.id.iv_leftmenu_ad);
        // With no window set, the advert is expected within its time, so the banner shows within
        // 10 s.
        runner.runUntil(() -> banner.getVisibility() == View.VISIBLE, 10000);
        tap(menu(main), R.id.iv_leftmenu_ad);
        View page = main.getCurrentFragment().getView();
        assertTrue(main.getCurrentFragment() instanceof AdvertiseFragment);
        assertEquals("站台新版上线", text(page, R.id.advertise_title));
        // The page loaded into the advert's web view.
        assertEquals("http://www.stationapp.example/advert/1.html",
                shadowOf((WebView) page.findViewById(R.id.advertise_webview)).getLastLoadedUrl());
        // Back from the advert page goes to the open menu.
        runner.back();
        assertTrue(StationMainActivity.sm.isMenuShowing());
    }

    /** A menu refresh: an unchanged feed is not shown again; the advert only within its window. */
    @Test
    public void menuRefreshRules() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "alice");
        tap(main.getCurrentFragment().getView(), R.id.btn_to_home);
        PullToRefreshScrollView pull = menu(main).findViewById(R.id.menu_pull_refresh_scrollview);
        ListView rows = menu(main).findViewById(R.id.lvMenuList);
        ImageView banner = menu(main).findViewById(R.id.iv_leftmenu_ad);
        runner.runUntil(() -> rows.getAdapter() != null && banner.getVisibility() == View.VISIBLE, 10000);
        String noMore = main.getString(R.string.no_more_msg);
        // The feed has not changed, so pulling goes on until the refresh answers with the
        // no-more-messages toast instead of showing the list again.
        pullUntil(pull, 200, () -> noMore.equals(ShadowToast.getTextOfLatestToast()));
        // bob's chat to alice makes a new feed row, two rows in all.
        Session.otherUser("bob").register().chat(Session.otherUser("alice").signIn().id(), "你好");
        pullUntil(pull, 200, () -> rows.getAdapter().getCount() == 2);

        // The window is given in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        // Start a minute ahead: not yet open, so the banner must go. The next window holds now,
        // and the last one has ended.
        advertWindow(now + 60, now + 3600); // not yet
        pullUntil(pull, 200, () -> banner.getVisibility() == View.GONE);
        advertWindow(now - 60, now + 60);
        pullUntil(pull, 200, () -> banner.getVisibility() == View.VISIBLE);
        advertWindow(now - 3600, now - 60); // over
        pullUntil(pull, 200, () -> banner.getVisibility() == View.GONE);
    }

    /** Pulls again, as a user would, while an earlier refresh of the menu is still under way. */
    private void pullUntil(PullToRefreshScrollView pull, int dy, java.util.function.BooleanSupplier done) {
        // Pulls only while the condition is false and no refresh is running, so refreshes never
        // overlap; it checks again after each pull and gives up after 15 s.
        runner.runUntil(() -> {
            if (!done.getAsBoolean() && !pull.isRefreshing()) {
                pull(pull, dy);
            }
            return done.getAsBoolean();
        }, 15000);
    }

    /**
     * Both values are in seconds; clearAdvertWindow removes them after each test.
     */
    private static void advertWindow(long start, long end) {
        System.setProperty("stub.advert.start", String.valueOf(start));
        System.setProperty("stub.advert.end", String.valueOf(end));
    }

    /** Baidu push: entering binds and the bind is reported, a message refreshes the menu, a notification opens the app. */
    @Test
    public void pushBindsRefreshesTheMenuAndOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A bind broadcast carrying an error code, sent before sign-in, must leave no bind stored.
        app.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_BIND)
                .putExtra(FrontiaPushMessageReceiver.EXTRA_ERROR_CODE, 30607));
        runner.step();
        assertFalse(Utils.hasBind(app)); // a failed bind is not kept
        StationMainActivity main = Session.enterMain(runner, "alice");
        Session.OtherUser aliceElsewhere = Session.otherUser("alice").signIn();
        // The channel id comes from the first sent broadcast that carries one, the bind sent when
        // alice entered.
        String channel = shadowOf(app).getBroadcastIntents().stream()
                .map(i -> i.getStringExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID))
                .filter(c -> c != null).findFirst().get();
        assertTrue(Utils.hasBind(app));
        // Polls the server until alice's detail holds that channel, showing the bind was reported;
        // any request failure fails the test.
        runner.runUntil(() -> {
            try {
                return channel.equals(((JSONObject) get(aliceElsewhere, "/user/detail")).optString(
                        "push_channel_id"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);

        ListView rows = menu(main).findViewById(R.id.lvMenuList);
        // The row count before the pushed message; the refresh it starts must add exactly one row.
        int before = rows.getAdapter().getCount();
        Session.otherUser("bob").register().chat(aliceElsewhere.id(), "下一站见");
        app.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE)
                .putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE, "bob: 下一站见"));
        runner.runUntil(() -> rows.getAdapter().getCount() == before + 1, 10000);
        assertTrue(StationMenuFragment.menuItemFeed.getMsgList().stream()
                .anyMatch(m -> m.getType().equals("Chat") && m.getTitle().equals("bob")));
        assertEquals(2, StationMenuFragment.NEWSCOUNT); // the chat and the welcome notice

        // A notification tap starts the splash screen, which must bring back the existing main
        // activity, not open a second.
        app.sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_NOTIFICATION_CLICKED)
                .putExtra(FrontiaPushMessageReceiver.EXTRA_TITLE, "bob")
                .putExtra(FrontiaPushMessageReceiver.EXTRA_DESCRIPTION, "下一站见"));
        runner.step();
        assertTrue(runner.current() instanceof SplashActivity);
        assertSame(main, runner.waitFor(StationMainActivity.class)); // not a second one
        assertEquals(1, runner.opened.stream().filter(a -> a instanceof StationMainActivity).count());
    }

    /** MenuMsgFeed: one Friend/Visitor/System/Comment row each, every Chat, badges of kept rows. */
    @Test
    public void feedMergesItemsByType() throws Exception {
        // From the expected lists, getInt_type gives 1 for Friend, 2 for Visitor, 3 for Chat, 4
        // for System and 5 for Comment. Card and Attitude items keep no row, and only Chat keeps
        // every item.
        MenuMsgFeed feed = new MenuMsgFeed();
        JSONArray page = new JSONArray()
                .put(item(1, "Friend", 2, new JSONArray().put(user(7)).put(user(8))))
                .put(item(2, "Friend", 5, new JSONArray().put(user(9))))
                .put(item(3, "Chat", 1, null))
                .put(item(4, "Chat", 3, null))
                .put(item(5, "System", 4, null))
                .put(item(6, "System", 9, null))
                .put(item(7, "Comment", 2, null))
                .put(item(8, "Comment", 7, null))
                .put(item(9, "Card", 8, new JSONArray()))
                .put(item(10, "Attitude", 6, null));
        assertTrue(feed.createMenuMsgFeedFromJson(page.toString()));
        assertEquals("[1, 3, 3, 4, 5]", types(feed));
        assertEquals(12, feed.getBadges());
        // The message count counts every item of the page, the ten dropped and merged ones
        // included.
        assertEquals(10, feed.getMsgCount());
        MenuMsg friend = feed.getMsgList().get(0);
        // The one Friend row holds the later item's id (2) and its extra list, whose first user is
        // 9.
        assertEquals(2, friend.getId());
        assertEquals(9, ((MenuMsgExtra_FriendVisitor) friend.getExtra()).getExtraList().get(0).getId());

        // the next page appends chats and merges into the kept rows
        feed.createMenuMsgFeedFromJson(new JSONArray().put(item(11, "Chat", 1, null))
                .put(item(12, "Visitor", 3, new JSONArray())).put(item(13, "System", 1, null)).toString());
        // The new Chat and the new Visitor row are added at the end; the System item is merged
        // into the row already kept.
        assertEquals("[1, 3, 3, 4, 5, 3, 2]", types(feed));
        assertEquals(16, feed.getBadges());
        // Three more items: 10 + 3 = 13.
        assertEquals(13, feed.getMsgCount());

        feed.clear();
        assertEquals(0, feed.getMsgList().size());
        assertEquals(0, feed.getBadges());
        assertEquals(0, feed.getMsgCount());
    }

    /** Drags the view by dy pixels (down when positive) as a finger does, and lets the app answer. */
    private void pull(View view, int dy) {
        // A drag from the middle of the view: down, two moves to half and then all of dy, and up,
        // 50 ms apart from the current uptime.
        long t = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
        runner.step();
    }

    /** A signed GET of the API as the given user; returns the reply's data. */
    private static Object get(Session.OtherUser who, String path, String... pairs) throws Exception {
        // A LinkedHashMap keeps the token first and the pairs in the given order for both the
        // signature and the query; pairs must come as key, value.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("token", who.token());
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        // getSign is given the host URL, path and "?" together with the parameters, and its result
        // begins the URL; each parameter is then added URL-encoded after an "&".
        StringBuilder url = new StringBuilder(Utils.getSign(SystemConfig.getInstance().getHostUrl() + path + "?",
                params));
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            JSONObject envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A status other than 0 fails the test, with the whole reply as the message.
            assertEquals(envelope.toString(), 0, envelope.getInt("status"));
            return envelope.get("data");
        }
    }

    /**
     * Opens the menu and taps an entry, which must close the menu again.
     */
    private void openMenu(StationMainActivity main, int entry) {
        StationMainActivity.sm.showMenu();
        tap(menu(main), entry);
        assertFalse(StationMainActivity.sm.isMenuShowing());
    }

    private static View menu(StationMainActivity main) {
        return main.findViewById(R.id.station_menu_frame);
    }

    private void tap(View root, int id) {
        root.findViewById(id).performClick();
        runner.step();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String types(MenuMsgFeed feed) {
        StringBuilder s = new StringBuilder();
        for (MenuMsg m : feed.getMsgList()) {
            // Joins each row's numeric type with ", ", in list order.
            s.append(s.length() == 0 ? "" : ", ").append(m.getInt_type());
        }
        return "[" + s + "]";
    }

    private static JSONObject user(int id) throws Exception {
        return new JSONObject().put("id", id).put("thumb", "").put("sex", "male").put("is_star", false);
    }

    private static JSONObject item(int id, String type, int badge, JSONArray extra) throws Exception {
        // The timestamp is 1000 − id, so later items in a page are older; every item has user_id 1
        // and target_id equal to its id.
        JSONObject o = new JSONObject().put("id", id).put("user_id", 1).put("timestamp", 1000 - id)
                .put("badge", badge).put("title", "t" + id).put("content", "c" + id).put("type", type)
                .put("target_id", id).put("timestamp_str", "now").put("image", "");
        // Without extra the item has no "extra" key at all.
        if (extra != null) {
            o.put("extra", extra);
        }
        return o;
    }
}
