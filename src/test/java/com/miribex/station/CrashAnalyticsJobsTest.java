/*
 * Checks crash handling and analytics by running each case in a child JVM started by child, with
 * -Dchild.out as the one directory both sides share. The crash case runs JUnitCore on CrashRun.
 * CrashRun starts the app with its external card at that directory, lets a worker thread die, and
 * a shutdown hook writes the next scheduled alarm to alarm.txt. The parent then reads the crash
 * log and that line. The analytics case runs Events twice, the second time with a directory
 * holding a dev config placed first on the class path, and compares the events.txt each run
 * leaves.
 */
package com.miribex.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Environment;

import com.miribex.station.utils.UmengUtils;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The crash log and restart, and analytics. The crash handler ends its process, and
 * HOST_TYPE is read from the class path once per process, so those runs happen in a child JVM
 * (a nested class run by JUnitCore; surefire leaves nested classes alone).
 */
@RunWith(StationTestRunner.class)
public class CrashAnalyticsJobsTest {

    /**
     * A fresh folder per test, so each child writes into an empty directory and the log count
     * below sees only this run's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void server() {
        AppRunner.startServer();
    }

    @Test
    public void aCrashIsLoggedAndTheAppRestarts() throws Exception {
        File card = tmp.newFolder("sdcard");
        // Exit code 2 is neither of JUnitCore's own codes (0 or 1), so the child must have been
        // ended by the crash handler rather than by finishing its test run.
        child(2, card, null, "org.junit.runner.JUnitCore", CrashRun.class.getName());

        // The crash handler's log directory on the card; exactly one file must be there, and
        // listFiles gives null (and an exception here) if the directory was never made.
        File[] logs = new File(card, "ubox/error").listFiles();
        assertEquals(1, logs.length);
        // The digits captured from the file name are used below as the log's time in milliseconds.
        Matcher name = Pattern.compile("crash-(\\d+)\\.txt").matcher(logs[0].getName());
        assertTrue(logs[0].getName(), name.matches());
        String text = read(logs[0]);
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom on a worker"));
        assertTrue(text.contains("PACKAGENAME:com.miribex.station"));

        // the restart: StationMainActivity, by the alarm clock, about 3 s after the 3 s wait
        String[] alarm = read(new File(card, "alarm.txt")).split(" ");
        assertEquals(AlarmManager.RTC_WAKEUP, Integer.parseInt(alarm[0]));
        // Trigger time minus log time: a log named crash-1000.txt with an alarm at 7500 gives
        // 6500, inside the accepted 6000 to 8999 range.
        long after = Long.parseLong(alarm[1]) - Long.parseLong(name.group(1));
        assertTrue("alarm " + after + " ms after the log", after >= 6000 && after < 9000);
        // flattenToShortString gives the package, a slash and the class relative to it; the child
        // writes "activity" before it, so fields 2 and 3 are joined to compare.
        assertEquals("activity com.miribex.station/.activity.StationMainActivity", alarm[2] + " " + alarm[3]);
    }

    /** Runs the app with an SD card at -Dchild.out; a worker thread dies; the alarm is reported on exit. */
    @RunWith(StationTestRunner.class)
    @Config(application = CrashRun.CardApp.class)
    public static class CrashRun {

        /**
         * Marks the card mounted at child.out before super.onCreate, so the app's startup already
         * sees it there.
         */
        public static class CardApp extends TestStationApplication {
            @Override
            public void onCreate() {
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("child.out")));
                super.onCreate();
            }
        }

        @Test
        public void crash() throws Exception {
            AppRunner runner = new AppRunner();
            runner.launch();
            // Lets the app run its startup for 300 ms before the crash.
            runner.runFor(300);
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.ALARM_SERVICE);
            // The crash handler ends the process and this test never returns normally, so a
            // shutdown hook is the only place to record the alarm that was set by then.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                ScheduledAlarm a = shadowOf(alarms).peekNextScheduledAlarm();
                String line = a.getType() + " " + a.getTriggerAtMs() + " "
                        + (shadowOf(a.operation).isActivityIntent() ? "activity " : "other ")
                        + shadowOf(a.operation).getSavedIntent().getComponent().flattenToShortString();
                try {
                    // One space-separated line of type, trigger time in ms, kind and component, in
                    // the order the parent splits it.
                    Files.write(Paths.get(System.getProperty("child.out"), "alarm.txt"), line.getBytes());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }));
            // The exception is not caught on the worker, so it reaches the uncaught-exception
            // handling; join keeps the test method from returning before that happens.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom on a worker");
            });
            worker.start();
            worker.join();
        }
    }

    /**
     * UmengUtils passes every event on (the app's own events are checked in ProfileJobsTest),
     * and none with HOST_TYPE dev: a class path entry before the app's holds a dev config.
     */
    @Test
    public void analyticsAreSilentInDev() throws Exception {
        File online = tmp.newFolder("online");
        // No extra class path entry, so the app's own config is read; the child must exit 0.
        child(0, online, null, Events.class.getName());
        // Each call shows up by its id, with the label or a begin/end suffix; onResume and onPause
        // add nothing to the list.
        assertEquals("[id, id:label, id:begin, id:end, ClickChatButton]", read(new File(online, "events.txt")));

        File dev = tmp.newFolder("dev");
        // Placed first on the child's class path, so this assets/config.properties is found before
        // the app's own.
        new File(dev, "assets").mkdir();
        Files.write(Paths.get(dev.getPath(), "assets", "config.properties"), "HOST_TYPE=dev\nBUILD_ID=1\n".getBytes());
        child(0, dev, dev, Events.class.getName());
        assertEquals("[]", read(new File(dev, "events.txt")));
    }

    /** Sends one event of each kind through UmengUtils and writes what the stand-in got to -Dchild.out. */
    public static class Events {
        public static void main(String[] args) throws IOException {
            // Every call passes a null context and goes through UmengUtils only.
            UmengUtils.initUmeng(null);
            UmengUtils.onResume(null);
            UmengUtils.onEvent(null, "id");
            UmengUtils.onEvent(null, "id", "label");
            UmengUtils.onEventBegin(null, "id");
            UmengUtils.onEventEnd(null, "id");
            UmengUtils.onEvent(null, UmengUtils.UMENG_EVENT_ID.ClickChatButton);
            UmengUtils.onPause(null);
            // Writes what MobclickAgent.getEvents recorded, as text, for the parent to compare.
            Files.write(Paths.get(System.getProperty("child.out"), "events.txt"),
                    MobclickAgent.getEvents().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs a main class in a JVM of its own on this class path (after firstOnPath), expecting this exit code. */
    static void child(int exit, File out, File firstOnPath, String... main) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The child uses the java binary of the same java.home as this JVM.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        // Only Robolectric, TLS, stub.* and host-file settings are carried over, so the child runs
        // with the same values of these as this JVM.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("robolectric.") || key.startsWith("javax.net.ssl.") || key.startsWith("stub.")
                    || key.equals("jdk.net.hosts.file")) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.add("-Dchild.out=" + out);
        cmd.add("-cp");
        // firstOnPath, when given, comes before this JVM's class path, so its resources win over
        // the app's entries of the same name.
        cmd.add((firstOnPath == null ? "" : firstOnPath + File.pathSeparator) + System.getProperty("java.class.path"));
        cmd.addAll(Arrays.asList(main));
        // Output and errors go together into child.log in the output directory.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(out, "child.log")).start();
        // waitFor returns false if the child is still running after 180 s, which fails the test.
        assertTrue("child still running", p.waitFor(180, TimeUnit.SECONDS));
        String log = read(new File(out, "child.log"));
        // On a wrong exit code, the message shows the last 4000 characters of the log; Math.max
        // keeps a shorter log whole.
        assertEquals(log.substring(Math.max(0, log.length() - 4000)), exit, p.exitValue());
    }
}
