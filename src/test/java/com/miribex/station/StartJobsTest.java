/*
 * Checks where a launch leads: through the navigation pages on a first launch, straight to login
 * on later launches without a token, straight to the question screen with a valid token, and back
 * through login when the token has expired. relaunch launches again and returns the screen opened
 * right after the splash, by indexing the runner's list of opened activities; userCount waits for
 * the login screen's count and strips the formatted string's fixed tail. The server is started
 * before each test; after each the runner settles and the token lifetime property is cleared.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.miribex.station.activity.InterlocutionActivity;
import com.miribex.station.activity.LoginActivity;
import com.miribex.station.activity.NavigationActivity;
import com.miribex.station.activity.SplashActivity;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.preference.GlobalPreference;
import com.miribex.station.service.SubmitLocationService;
import com.miribex.station.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The launch, the first launch and the login screen's user count. */
@RunWith(StationTestRunner.class)
public class StartJobsTest {

    private final AppRunner runner = new AppRunner();

    @Before
    public void server() {
        AppRunner.startServer();
    }

    @After
    public void clear() {
        runner.settle();
        // The shortened token lifetime would otherwise leak into later tests through the
        // system-wide property.
        System.clearProperty("stub.token.ttl");
    }

    @Test
    public void firstLaunchGoesThroughNavigationToLogin() {
        assertTrue(runner.launch() instanceof SplashActivity);
        // One step after launching is enough for the location service instance to exist.
        runner.step();
        assertTrue(SubmitLocationService.getInstance() != null);
        NavigationActivity nav = runner.waitFor(NavigationActivity.class);

        nav.findViewById(R.id.navigation_enter).performClick();
        runner.waitFor(LoginActivity.class);
        // Leaving the navigation pages clears the first-launch flag, so they are shown only once.
        assertFalse(new GlobalPreference(nav).isFirstLauncher());

        // the next launch, still without a token, goes straight to the login screen
        assertTrue(relaunch() instanceof LoginActivity);
        // Across both launches the navigation activity opened exactly once.
        assertEquals(1, runner.opened.stream().filter(a -> a instanceof NavigationActivity).count());
    }

    @Test
    public void tokenRoutesTheRelaunch() throws Exception {
        Session.OtherUser alice = Session.otherUser("alice").register();
        // A short token lifetime lets the token expire within the 10 s wait below.
        System.setProperty("stub.token.ttl", "10");
        assertTrue(Session.signIn(runner, "alice") instanceof InterlocutionActivity);
        AccountPreference pref = new AccountPreference(runner.current());

        // an unexpired token of a registered user: straight to the question
        assertTrue(relaunch() instanceof InterlocutionActivity);

        // once it has expired: the login screen, which signs in again with the stored Weibo grant
        runner.runUntil(() -> Utils.getTimestamp() > pref.getTokenExpires(), 10000);
        assertTrue(relaunch() instanceof LoginActivity);
        // The login screen signs in again by itself; the same user id and an expiry not yet past
        // show the account was renewed.
        runner.waitFor(InterlocutionActivity.class);
        assertEquals(alice.id(), pref.getUserID());
        assertTrue(pref.getTokenExpires() >= Utils.getTimestamp());
    }

    @Test
    public void loginScreenShowsTheUserCount() throws Exception {
        runner.launch();
        runner.waitFor(NavigationActivity.class).findViewById(R.id.navigation_enter).performClick();
        // before any user: the default count
        assertEquals(userCount(runner.waitFor(LoginActivity.class)), "1000");

        Session.otherUser("bob").signIn();
        Session.otherUser("carol").signIn();
        // Two users signed in through the server turn the count from the default into 2; the
        // relaunch reads the new figure.
        assertEquals(userCount((LoginActivity) relaunch()), "2");
    }

    private String userCount(LoginActivity login) {
        TextView count = login.findViewById(R.id.online_numbers);
        // The count is filled in later, so the test waits up to 10 s for any text.
        runner.runUntil(() -> count.getText().length() > 0, 10000);
        String shown = count.getText().toString();
        // Formatting the string with an empty argument leaves its fixed tail; the count is
        // whatever precedes it, so "2" plus the tail gives back "2", and a text without that tail
        // fails the assertion.
        String tail = login.getString(R.string.online_numbers, "");
        assertTrue(shown, shown.endsWith(tail));
        return shown.substring(0, shown.length() - tail.length());
    }

    /** Launches from the launcher again and returns the screen the splash opens. */
    private Activity relaunch() {
        // n is the count before launching: the new splash lands at index n and the screen it opens
        // at n + 1, hence the wait for more than n + 1 entries.
        int n = runner.opened.size();
        runner.launch();
        runner.runUntil(() -> runner.opened.size() > n + 1, 10000);
        return runner.opened.get(n + 1);
    }
}
