/*
 * Exercises the app's update and city line-data code against the test server that AppRunner starts
 * before each test, with the base address taken from SystemConfig. Version checks go through
 * CheckUpdateHttpClient, with a handler that copies each reply. The JVM property
 * stub.version.build sets the build that the server's reply carries, as the download address in
 * the newer case shows, and it is cleared after every test. Package handling is checked through
 * the activities and services that UpdateManager starts, read from Robolectric's shadow of the
 * application. The downloader and the line preferences are called directly, and each test deletes
 * the files it writes.
 */
package com.miribex.station;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.miribex.station.base.http.CheckUpdateHttpClient;
import com.miribex.station.bean.NewVersionVO;
import com.miribex.station.preference.CityStationInfoPreference;
import com.miribex.station.service.UpdateService;
import com.miribex.station.update.SmartFileDownloader;
import com.miribex.station.update.UpdateManager;
import com.miribex.station.utils.GlobalData;
import com.miribex.station.utils.MD5Transfer;
import com.miribex.station.utils.StationHandler;
import com.miribex.station.utils.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules under the update and the city line data: the newer build, the MD5 of a package on the card, ranged download, line versions. */
@RunWith(StationTestRunner.class)
public class UpdateRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppRunner runner = new AppRunner();
    /**
     * The expected download addresses are built from this. JUnit makes a new instance for every
     * test, so it is read once per test.
     */
    private final String host = SystemConfig.getInstance().getHostUrl();

    @Before
    public void server() {
        // Runs before every test, so even the tests that only touch preferences have the server
        // available.
        AppRunner.startServer();
    }

    @After
    public void clear() {
        // A system property is shared by the whole JVM, so it is removed here to keep one test's
        // build from reaching the next.
        System.clearProperty("stub.version.build");
    }

    /**
     * Sets the build the server answers with, then lets AppRunner run the app until the handler
     * holds a reply, with a limit of 10000. Message.obtain(msg) copies the reply, so it survives
     * after the dispatched message is recycled. Exactly one reply per check is required.
     */
    private Message checkVersion(int build) {
        System.setProperty("stub.version.build", String.valueOf(build));
        List<Message> got = new ArrayList<>();
        CheckUpdateHttpClient.checkVersionNew(app, new StationHandler(app) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        });
        runner.runUntil(() -> !got.isEmpty(), 10000);
        assertEquals(1, got.size());
        return got.get(0);
    }

    @Test
    public void onlyALargerBuildIsANewVersion() {
        int mine = StationApplication.SOFTWARE_CODE;
        // The flag is static and keeps its value from earlier tests in the same class loader, so
        // it is reset before asserting that it stays false.
        StationApplication.isHasNewVersion = false;
        assertEquals(2, checkVersion(mine).what);
        assertEquals(2, checkVersion(mine - 1).what);
        assertFalse(StationApplication.isHasNewVersion);

        Message newer = checkVersion(mine + 1);
        assertEquals(0, newer.what);
        assertEquals(host + "/download/station-" + (mine + 1) + ".apk", ((NewVersionVO) newer.obj).getUrl());
        assertTrue(StationApplication.isHasNewVersion);
    }

    @Test
    public void anExistingPackageInstallsOnlyWhenItsMd5Matches() throws Exception {
        byte[] bytes = fetch(host + "/download/station-5.apk");
        // The local name equals the last segment of the address, which is what the filename extra
        // must carry later.
        File apk = new File(GlobalData.FILE_PATH, "station-5.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), bytes);
        NewVersionVO vo = new NewVersionVO();
        vo.setUrl(host + "/download/station-5.apk");
        vo.setVersion("5.0");
        vo.setSignMd5(MD5Transfer.fileMD5(apk.getPath()));

        // the package on the card is the published one: straight to the installer
        UpdateManager.updateNow(app, vo);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNull(shadowOf(app).getNextStartedService());

        // a partial one is downloaded again
        Files.write(apk.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        UpdateManager.updateNow(app, vo);
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so null
        // here means this call started no installer.
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals(vo.getUrl(), service.getStringExtra("url"));
        assertEquals("station-5.apk", service.getStringExtra("filename"));
        // a reply without a sign: the package is fetched again; without an address: nothing at all
        vo.setSignMd5(null);
        UpdateManager.updateNow(app, vo);
        assertEquals(vo.getUrl(), shadowOf(app).getNextStartedService().getStringExtra("url"));
        vo.setUrl(null);
        UpdateManager.updateNow(app, vo);
        assertNull(shadowOf(app).getNextStartedService());
        // Removed so that no later test finds a package already on the card.
        apk.delete();
    }

    @Test
    public void aStartWithoutAFileDoesNotBlockTheNextAndAFailureIsNotified() {
        // The first start carries an empty intent with no extras. The second start, with startId
        // 2, must still be handled and must end in the failure notice, because no package is
        // served at that address.
        UpdateService service = Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 1).get();
        service.onStartCommand(new Intent(app, UpdateService.class).putExtra("title", "Station")
                .putExtra("filename", "station-3.apk").putExtra("url", host + "/download/none.apk"), 0, 2);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until a notification with id 0 exists. Its text must then be the failure prompt,
        // not a progress line.
        runner.runUntil(() -> shadowOf(notices).getNotification(0) != null, 10000);
        assertEquals("下载失败，点击重试。",
                shadowOf(notices).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theDownloaderFetchesRangesInParallelAndReportsProgress() throws Exception {
        String url = host + "/download/station-9.apk";
        byte[] whole = fetch(url);
        File file = File.createTempFile("part", ".apk");
        // The size is known from construction, before download runs, and must equal the length of
        // a plain fetch. Three threads each fetch a range of the file.
        SmartFileDownloader downloader = new SmartFileDownloader(url, file.getPath(), 3);
        assertEquals(whole.length, downloader.getFileSize());
        List<Integer> sizes = new ArrayList<>();
        downloader.download(sizes::add);
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        // Each reported total must be strictly greater than the one before. A callback that
        // reports no new bytes fails this check, and the last total must be the full length.
        for (int i = 1; i < sizes.size(); i++) {
            assertTrue(sizes.get(i) > sizes.get(i - 1));
        }
        assertEquals(whole.length, (int) sizes.get(sizes.size() - 1));

        // a server that ignores Range serves only a one-part download
        String page = host + "/eula.html";
        try {
            new SmartFileDownloader(page, file.getPath(), 2).download(size -> { });
            fail("a whole file for a part must fail");
        } catch (IOException expected) {
            // The exception text must contain the status 200 that the server sent instead of a
            // partial reply.
            assertTrue(expected.getMessage(), expected.getMessage().contains("200"));
        }
        // With one thread the whole file is requested, so a plain 200 reply is accepted. The temp
        // file must then hold exactly the page, with nothing left of the package written there
        // before.
        new SmartFileDownloader(page, file.getPath(), 1).download(size -> { });
        assertArrayEquals(fetch(page), Files.readAllBytes(file.toPath()));
        file.delete();
    }

    @Test
    public void lineDataIsKeptPerCityWithItsVersion() {
        CityStationInfoPreference pref = new CityStationInfoPreference(app);
        // 0 is the version of a city that has never been written. Versions are kept per city id,
        // so writing city 1 leaves city 2 at 0.
        assertEquals(0, pref.getCityStationInfoVersion(1));
        assertTrue(pref.updateLineStationInfo(1, "{\"version\":\"3\",\"lines\":[{\"id\":2,\"name\":\"L2\","
                + "\"groups\":[{\"id\":7,\"name\":\"S7\"}]}]}"));
        assertEquals(3, pref.getCityStationInfoVersion(1));
        assertEquals(0, pref.getCityStationInfoVersion(2));
        assertEquals("[{\"id\":7,\"name\":\"S7\"}]", pref.getStationListOfLineInCity(1, 2));

        // only a newer version is written
        assertFalse(pref.updateCityStationInfoVersion(3, 1));
        assertTrue(pref.updateCityStationInfoVersion(4, 1));
        assertEquals(4, pref.getCityStationInfoVersion(1));

        // no lines, or a version that is no number: nothing is stored
        assertFalse(pref.updateLineStationInfo(1, "{\"version\":\"5\"}"));
        assertFalse(pref.updateLineStationInfo(1, "{\"version\":\"x\",\"lines\":[]}"));
        assertEquals(4, pref.getCityStationInfoVersion(1));
        // an empty line list moves the version on and keeps the lines
        assertTrue(pref.updateLineStationInfo(1, "{\"version\":\"6\",\"lines\":[]}"));
        assertEquals(6, pref.getCityStationInfoVersion(1));
        // Still true, because the lines stored under version 3 were not replaced by the empty
        // list.
        assertTrue(pref.hasLineListInCity(1));
    }

    private static byte[] fetch(String url) throws IOException {
        // Reads the whole body through a plain URL stream, apart from the app's code, to give the
        // reference bytes the tests compare against.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
