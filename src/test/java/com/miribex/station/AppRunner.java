/*
 * Hosts the app's activities and services the way the system would, so tests can tap through whole
 * flows. step() does the work: it idles the main looper, then turns each activity or service start
 * and stop the app recorded into controllers. It also closes finished activities and resumes the
 * one beneath, and it repeats until a pass finds nothing new. runUntil, waitFor and runFor wrap
 * step() with real-time waits for the server's answers. open() and close() keep the stack, the
 * forResult map and the callers map in step, so a closing activity hands its result back to the
 * one that started it.
 */
package com.miribex.station;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric the way Android would: starts the manifest's launcher
 * activity, then hosts each activity and service the app starts (with their lifecycles, back
 * stack, singleTask and results for activities started for a result), while the main looper runs
 * and the stand-in server answers. Intents that no component of the app resolves (camera,
 * album, installer) are kept in {@link #external} for the caller to play the device; the device's
 * media provider is played by {@link MediaProvider}.
 */
public class AppRunner {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The back stack, with the top last; each entry stays a live controller until close() removes
     * it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The for-result request that started each activity, kept until that activity closes so that
     * its result can be handed back.
     */
    private final Map<Activity, IntentForResult> forResult = new HashMap<>();
    /**
     * The activity that started each one, which receives its result.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * Services are keyed by class name, with one controller per class however often that service
     * is started.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<Intent> external = new ArrayList<>();
    /**
     * Every activity ever opened, in order and never trimmed, so tests can find screens that have
     * already closed.
     */
    public final List<Activity> opened = new ArrayList<>();

    public AppRunner() {
        // Each runner registers the media provider under the MediaStore authority, so that
        // scanFile calls reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Starts the stand-in server (once per JVM) and clears its state. */
    public static void startServer() {
        StubServer.start();
        StubServer.reset();
    }

    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first activity that answers MAIN/LAUNCHER in the app's package is the start screen,
        // and it opens with no caller.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(app, info.activityInfo.name);
        return open(main, null);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity a = current();
        return type.isInstance(a) ? (T) a : null;
    }

    /** Runs the looper and the app's starts and finishes until nothing is left to do now. */
    public void step() {
        // The loop repeats because each pass can cause more work: opening an activity runs its
        // creation, which may post messages or start further activities and services.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Activity caller = current();
                // The for-result record is taken only when it is the very same Intent object as
                // the start being handled; otherwise it stays in place and the start is handled as
                // a plain one.
                IntentForResult fr = caller == null ? null
                        : shadowOf(caller).peekNextStartedActivityForResult();
                if (fr != null && fr.intent == next) {
                    shadowOf(caller).getNextStartedActivityForResult();
                } else {
                    fr = null;
                }
                // Starts that no app component resolves go to external and do not count as
                // progress.
                if (resolve(next) == null) {
                    external.add(next);
                    continue;
                }
                Activity opened = open(next, caller);
                if (fr != null && opened != null) {
                    forResult.put(opened, fr);
                }
                busy = true;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
                busy = true;
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                // A stop for a service that was never hosted is ignored.
                ServiceController<? extends Service> c = services.remove(service.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
                busy = true;
            }
            // Closing finished activities also counts as progress, since resuming the one beneath
            // can cause new work.
            busy |= closeFinished();
        }
    }

    /** Steps the app, with short real-time pauses for the network, until the condition holds. */
    public void runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is real time, not looper time, because server answers come in on other
        // threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; current screen: " + current());
            }
            try {
                // A short pause lets the network threads post their answers.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the given activity is on top and returns it. */
    public <T extends Activity> T waitFor(Class<T> type) {
        runUntil(() -> type.isInstance(current()), 15000);
        return current(type);
    }

    /** Steps for the given real time (timers, network) and the same looper time. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            // Each 20 ms of real sleep also moves the looper clock 20 ms, so delayed messages fall
            // due alongside real time; the final step handles whatever the last advance made due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        step();
    }

    /** Whether a service of this class has been started and not stopped since. */
    public boolean isRunning(Class<? extends Service> type) {
        return services.containsKey(type.getName());
    }

    /**
     * Lets requests still under way answer before the test ends: Robolectric keeps the app's
     * statics (such as a request's in-flight flag) for the next test, but drops the looper's
     * queue, where the answer that clears them would arrive.
     */
    public void settle() {
        runFor(1000);
    }

    /** Presses the back key on the current activity. */
    public void back() {
        current().onBackPressed();
        step();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent, Activity caller) {
        ActivityInfo info = resolve(intent);
        // An existing instance is reused only for a singleTask activity or a
        // FLAG_ACTIVITY_CLEAR_TOP intent, and only when it is of the same class and not finishing.
        for (int i = 0; i < stack.size(); i++) {
            Activity a = stack.get(i).get();
            boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (single && a.getClass().getName().equals(info.name) && !a.isFinishing()) {
                ActivityController<? extends Activity> c = stack.get(i);
                // An instance already on top only receives the new intent, between pause and
                // resume.
                if (i == stack.size() - 1) {
                    c.pause().newIntent(intent).resume().postResume();
                    return a;
                }
                // For an instance deeper in the stack, everything above it is closed top first,
                // each handing back its result, and then it restarts with the new intent.
                while (stack.size() > i + 1) {
                    close(stack.get(stack.size() - 1));
                }
                c.newIntent(intent).restart().resume().postResume();
                return a;
            }
        }
        Activity top = current();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            intent.setComponent(new ComponentName(app, info.name));
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            // The old top is paused and stopped only while alive; a finishing one is torn down
            // later by closeFinished.
            if (top != null && !top.isFinishing()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(c);
            opened.add(c.get());
            if (caller != null) {
                callers.put(c.get(), caller);
            }
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private ActivityInfo resolve(Intent intent) {
        ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
        // A resolution to another package's activity counts as no resolution, so that start ends
        // up in external.
        return r == null || !app.getPackageName().equals(r.activityInfo.packageName) ? null : r.activityInfo;
    }

    private boolean closeFinished() {
        boolean any = false;
        // Walking from the top down means that removing entry i leaves the indexes still to visit
        // unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                close(c);
                // Only the new top is resumed, and only when it is not finishing; otherwise a
                // later pass of the loop closes it and resumes what lies below.
                if (wasTop && !stack.isEmpty() && !current().isFinishing()) {
                    stack.get(stack.size() - 1).restart().resume().postResume();
                }
                any = true;
            }
        }
        return any;
    }

    private void close(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        stack.remove(c);
        IntentForResult fr = forResult.remove(a);
        Activity caller = callers.remove(a);
        // The result is delivered before teardown, and only to a caller that is still alive.
        if (fr != null && caller != null && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(fr.intent, shadowOf(a).getResultCode(),
                    shadowOf(a).getResultIntent());
        }
        c.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                // A service is created once per class; later starts of the same class only deliver
                // another start command.
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            // The start id is the number of hosted services: with two services hosted, any start
            // passes 2, and repeated starts of a lone service all pass 1.
            c.startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The device's media provider, as far as MediaStore.scanFile uses it (Android 11+ turns the
     * file:// output of a camera intent into a media entry with it): "scan_file" enters a file and
     * gives its content uri, through which the camera app then writes the file.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Scanned paths are kept by position, and a file's id is its position plus one, so the
         * first scanned file gets id 1.
         */
        private final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method)) {
                return null;
            }
            // Every call enters the path again, even one already entered, and so gives it a new
            // id.
            files.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to its path (id 1 is index 0) and opens that file in the requested
            // mode, so writes through the content uri land in the real file.
            return ParcelFileDescriptor.open(new File(files.get((int) ContentUris.parseId(uri) - 1)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
