/*
 * Drives the settings screen end to end against the local test server: each test enters the main
 * screen as a signed-in user, opens settings from the menu, taps views and checks dialogs, toasts,
 * outside intents, notifications and what the server still accepts. The one AppRunner field
 * advances the app and records opened activities and outside intents; the server is started before
 * each test, and afterwards the runner settles and the two version properties are cleared. Logout
 * is checked both ways: a confirmed logout the server receives ends the session, and one whose
 * connection is dropped leaves it as it was. The update test steers the server's version answer
 * through system properties between checks.
 */
package com.miribex.station;

import static com.miribex.station.ProfileJobsTest.confirm;
import static com.miribex.station.ProfileJobsTest.menu;
import static com.miribex.station.ProfileJobsTest.shown;
import static com.miribex.station.ProfileJobsTest.text;
import static com.miribex.station.ProfileJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.miribex.station.activity.LoginActivity;
import com.miribex.station.activity.StationMainActivity;
import com.miribex.station.preference.AccountPreference;
import com.miribex.station.service.SubmitLocationService;
import com.miribex.station.service.UpdateService;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MD5Transfer;
import com.miribex.station.utils.Utils;
import com.miribex.station.views.setting.SetCommonDialog;
import com.miribex.station.views.utils.StationAlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubserver.StubServer;

/** Settings and the update. */
@RunWith(StationTestRunner.class)
public class SettingJobsTest {

    /**
     * JUnit builds a new test instance for every test method, so each test gets its own runner and
     * no recorded activities or intents carry over.
     */
    private final AppRunner runner = new AppRunner();

    @Before
    public void server() {
        // Some tests here call StubServer.stop, so the server is started again before every test
        // rather than once per class.
        AppRunner.startServer();
    }

    @After
    public void clear() {
        // The version properties are system-wide; a test that fails midway never reaches its own
        // clearing, so they are cleared here to keep them out of later tests.
        runner.settle();
        System.clearProperty("stub.version.build");
        System.clearProperty("stub.version.deprecated");
    }

    /**
     * Opens the menu, taps the settings entry and advances one step so the settings views are in
     * place; callers then look up settings controls by id in the returned menu root.
     */
    private View settings(StationMainActivity main) {
        View root = menu(main);
        shown(root, R.id.im_setting).performClick();
        runner.step();
        return root;
    }

    @Test
    public void settingsPagesFeedbackAndLogout() throws Exception {
        // The location service must already run after sign-in, so the logout below can be shown to
        // stop it.
        StationMainActivity main = Session.enterMain(runner, "traveller");
        assertTrue(runner.isRunning(SubmitLocationService.class));
        View root = settings(main);
        // The info line joins the app name and its version name; the expected text holds only
        // while the build under test has that version.
        assertEquals("Station 1.0.1", text(root, R.id.tvInfo));

        // the recommended apps and the terms open as pages of the site
        shown(root, R.id.llRecommond).performClick();
        // assertPage checks the page's title and loaded URL, then closes it with its back button
        // so the next tap starts again from the settings view.
        assertPage("Recommended apps", "https://www.stationapp.example/recapp");
        shown(root, R.id.llService).performClick();
        assertPage("Terms of service", "https://www.stationapp.example/eula.html");

        // feedback: an empty one is refused, a written one is sent and acknowledged
        shown(root, R.id.llRefeed).performClick();
        // Kept so the wait below can tell when a newer dialog, the acknowledgement, has replaced
        // this one as the latest.
        Dialog feedback = ShadowDialog.getLatestDialog();
        // OK with an empty text field must only raise the refusal toast; the dialog stays open for
        // the text typed next.
        feedback.findViewById(R.id.ivOkk).performClick();
        assertEquals(main.getString(R.string.nullfeed), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.etFeed)).setText("希望增加夜间模式");
        // The written feedback is sent to the server; the acknowledgement comes after the answer,
        // so the test waits up to 10 s for a new latest dialog.
        feedback.findViewById(R.id.ivOkk).performClick();
        // The lambda compares by identity: any dialog other than the feedback one ends the wait.
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != feedback, 10000);
        assertEquals(main.getString(R.string.remaininfo),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Once the acknowledgement is confirmed, the feedback dialog must be closed too, not just
        // left behind the alert.
        confirm(runner);
        assertFalse(feedback.isShowing());

        // logout, after confirming: back to the login screen, the token dropped, locating stopped
        AccountPreference account = new AccountPreference(main);
        // The token is read before logout so the server can later be shown to refuse it, not only
        // the app to forget it.
        String token = account.getToken();
        shown(root, R.id.btLogOut).performClick();
        confirm(runner);
        // A confirmed logout must open the login activity, finish the main one, clear the stored
        // token and stop the location service.
        runner.waitFor(LoginActivity.class);
        assertTrue(main.isDestroyed());
        assertTrue(Utils.isEmpty(account.getToken()));
        assertFalse(runner.isRunning(SubmitLocationService.class));
        // The old token is used by a separate client; the call is expected to throw
        // IllegalStateException, so reaching fail means the server still accepts it.
        try {
            Session.otherUser("traveller").call("/meet/followings", "token", token);
            fail("the server still takes the token");
        } catch (IllegalStateException expected) {
        }
    }

    private void assertPage(String title, String url) {
        // The cast fails the test with ClassCastException if the latest dialog is not a
        // SetCommonDialog page.
        SetCommonDialog page = (SetCommonDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) page.findViewById(R.id.tvCommonText)).getText().toString());
        // The URL is read through the Robolectric shadow of the page's WebView, as the last one it
        // was asked to load.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        page.findViewById(R.id.ivSetCommonBack).performClick();
        assertFalse(page.isShowing());
    }

    @Test
    public void logoutOnADroppedConnectionKeepsTheUser() throws Exception {
        StationMainActivity main = Session.enterMain(runner, "traveller");
        View root = settings(main);
        AccountPreference account = new AccountPreference(main);
        String token = account.getToken();
        // The test server is stopped and a plain socket on loopback port 443 listens in its place,
        // so the logout request is accepted and read but never answered.
        StubServer.stop();
        // Leaving the try block closes the port, which makes accept throw and lets dropEach end
        // its thread; the backlog of 50 lets further attempts queue while one is being read.
        try (ServerSocket port = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            // The dropping loop needs its own thread because the test thread must keep driving the
            // UI.
            new Thread(() -> dropEach(port)).start();
            shown(root, R.id.btLogOut).performClick();
            confirm(runner);
            // A request that gets no answer must end in the connection-timeout toast.
            toast(runner, R.string.network_connect_timeout);
        }
        // The token and the current activity must be unchanged: a logout that did not reach the
        // server keeps the user signed in on the main screen.
        assertEquals(token, account.getToken());
        assertTrue(runner.current() == main);
    }

    /** Takes each connection and its request, then closes it without an answer. */
    private static void dropEach(ServerSocket port) {
        // Runs until the port is closed; each pass serves one connection.
        while (true) {
            try (Socket s = port.accept()) {
                // With a 300 ms read timeout a client that sends nothing cannot hold the loop; the
                // timeout surfaces as an IOException that the catch passes over.
                s.setSoTimeout(300);
                // Two reads take a request whose head and body may come in separate parts; each
                // takes up to 65536 bytes, which are discarded, and closing the socket then drops
                // the client unanswered.
                s.getInputStream().read(new byte[65536]);
                s.getInputStream().read(new byte[65536]);
            } catch (IOException e) {
                // Only a closed port ends the thread; any other IOException, such as a read
                // timeout or a reset, only ends that one connection.
                if (port.isClosed()) {
                    return;
                }
            }
        }
    }

    @Test
    public void updateCheckWithTheServerDownClosesItsDialog() {
        View root = settings(Session.enterMain(runner, "traveller"));
        // With the server down the check must close its own progress dialog and report the timeout
        // instead of leaving the dialog up.
        StubServer.stop();
        shown(root, R.id.llCheckNew).performClick();
        // Taken right after the tap, so this is the dialog shown while the check runs.
        Dialog checking = ShadowDialog.getLatestDialog();
        runner.runUntil(() -> !checking.isShowing(), 10000);
        toast(runner, R.string.network_connect_timeout);
    }

    @Test
    public void updateDownloadsChecksAndInstalls() throws Exception {
        File apk = new File(GlobalData.FILE_PATH, "station-2.apk");
        // A package left on the card would open the installer at once; deleting it first makes the
        // first offer download.
        apk.delete();
        StationMainActivity main = Session.enterMain(runner, "traveller");
        View root = settings(main);

        // Passing null as the earlier dialog lets offer accept any version offer that comes up.
        StationAlertDialog offer = offer(root, null);
        assertEquals("版本 2.0：改进了站台的稳定性。", shadowOf(offer).getMessage().toString());
        // The negative button is the update action in these dialogs, as its update_now text in the
        // forced case shows.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The download runs in UpdateService; the test waits up to 20 s for the install intent to
        // appear among the outside intents.
        runner.runUntil(() -> !runner.external.isEmpty(), 20000);
        Intent install = runner.external.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The server's published MD5 for the new version must equal the downloaded file's, so the
        // whole file arrived intact.
        JSONObject published = (JSONObject) Session.otherUser("traveller").call("/version/new");
        assertEquals(published.getString("sign"), MD5Transfer.fileMD5(apk.getPath()));
        // When the download is done the service has stopped and notification 0 carries the
        // finished text.
        assertFalse(runner.isRunning(UpdateService.class));
        Notification done = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("下载完成。", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the package is on the card now: its MD5 matches, so the installer opens at once
        offer(root, offer).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runner.step();
        // A second install intent with the same file and no service started: with a matching MD5
        // nothing is downloaded again.
        assertEquals(2, runner.external.size());
        assertEquals(Uri.fromFile(apk), runner.external.get(1).getData());
        assertFalse(runner.isRunning(UpdateService.class));

        // nothing newer on the server
        System.setProperty("stub.version.build", String.valueOf(StationApplication.SOFTWARE_CODE));
        shown(root, R.id.llCheckNew).performClick();
        toast(runner, R.string.alreadynew);
        // The package is removed so the forced case starts without one on the card.
        apk.delete();

        // this build is deprecated: the offer is forced, only "update now", no "later"
        System.clearProperty("stub.version.build");
        // Marking this build's code as deprecated makes the next offer forced.
        System.setProperty("stub.version.deprecated", String.valueOf(StationApplication.SOFTWARE_CODE));
        // The previous latest dialog is passed so offer returns only a newer one.
        StationAlertDialog forced = offer(root, ShadowDialog.getLatestDialog());
        // In the forced offer the positive button, the one for later, is hidden and only the
        // negative button, labelled update_now, stays.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(main.getString(R.string.update_now),
                forced.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /** Taps "check for updates" and returns the offer that comes up (not the earlier one). */
    private StationAlertDialog offer(View root, Dialog earlier) {
        shown(root, R.id.llCheckNew).performClick();
        // Waits up to 10 s for a StationAlertDialog that is not the earlier one; the title check
        // then confirms it is the offer for version 2.0.
        runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof StationAlertDialog
                && ShadowDialog.getLatestDialog() != earlier, 10000);
        StationAlertDialog offer = (StationAlertDialog) ShadowDialog.getLatestDialog();
        // Repeats the wait's condition as an assertion so a timeout that returned the old dialog
        // fails here with a clear message.
        assertNotSame(earlier, offer);
        assertEquals("New version 2.0", shadowOf(offer).getTitle().toString());
        return offer;
    }
}
