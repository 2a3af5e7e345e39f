package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.miribex.station.activity.LoginActivity;
import com.miribex.station.activity.NavigationActivity;
import com.miribex.station.activity.SplashActivity;
import com.miribex.station.preference.GlobalPreference;
import com.miribex.station.service.SubmitLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** J1-J3: the launch, the first launch and the login screen's user count. */
@RunWith(StationTestRunner.class)
public class StartJobsTest {

    private final AppRunner runner = new AppRunner();

    @Before
    public void server() {
        AppRunner.startServer();
    }

    @Test
    public void firstLaunchGoesThroughNavigationToLogin() {
        assertTrue(runner.launch() instanceof SplashActivity);
        runner.step();
        assertTrue(SubmitLocationService.getInstance() != null);
        NavigationActivity nav = runner.waitFor(NavigationActivity.class);

        nav.findViewById(R.id.navigation_enter).performClick();
        runner.waitFor(LoginActivity.class);
        assertFalse(new GlobalPreference(nav).isFirstLauncher());

        // the next launch, still without a token, goes straight to the login screen
        runner.launch();
        runner.waitFor(LoginActivity.class);
        assertEquals(2, runner.opened.stream().filter(a -> a instanceof LoginActivity).count());
        assertEquals(1, runner.opened.stream().filter(a -> a instanceof NavigationActivity).count());
    }

    @Test
    public void loginScreenShowsTheUserCount() {
        new GlobalPreference(org.robolectric.RuntimeEnvironment.getApplication()).setFirstLauncher(false);
        runner.launch();
        LoginActivity login = runner.waitFor(LoginActivity.class);
        TextView count = login.findViewById(R.id.online_numbers);
        runner.runUntil(() -> count.getText().length() > 0, 10000);
        // a fresh server has no users yet: the screen shows the default count
        assertTrue(count.getText().toString(),
                count.getText().toString().startsWith(login.getString(R.string.default_num)));
    }
}
