/*
 * Installs itself as the process-wide uncaught exception handler. When a thread dies, it writes a
 * crash report to a text file named by timestamp, schedules the main activity to relaunch, and
 * kills the process. getInstance must be followed by init before any crash, because init stores
 * the context and the report directory that the crash path uses. On a crash, uncaughtException
 * calls handleException. That calls collectCrashDeviceInfo to append package, device and Build
 * details to the shared result string, then saveCrashInfoToFile to append the stack traces and
 * write it all out.
 */
package com.miribex.station.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.miribex.station.StationApplication;
import com.miribex.station.activity.StationMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * <p>Title:异常捕获并自动重启程序</p>
 */
public class LogHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "Crash";

    public static final boolean DEBUG = true;

    private static final String VERSION_NAME = "versionName";

    private static final String VERSION_CODE = "versionCode";

    private static final String STACK_TRACE = "STACK_TRACE";

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Keyed copy of the report: version name and code, package name, every readable Build field,
     * and the accumulated text under STACK_TRACE.
     */
    private Properties mDeviceCrashInfo = new Properties();

    /** * 定义变量result，用于写log日志 */
    private String result = "";

    /**
     * Report directory, set by init from GlobalData.TRACK_ERROR; every crash file is created
     * inside it.
     */
    File realPath = null;

    /**
     * Created lazily by getInstance on its first call and reused afterwards.
     */
    private static LogHandler INSTANCE;

    private Context mContext;

    /**
     * The default handler that was in place before init replaced it, kept so uncaughtException can
     * pass a crash back to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private LogHandler() {
    }

    public static LogHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LogHandler();
        }
        return INSTANCE;
    }

    /**
     * <p> last initial step for LogHandler</p>
     *
     * @param ctx
     */
    public void init(Context ctx) {
        // Kept for the crash path: package lookup, system services, the toast and the restart
        // alarm all use it.
        mContext = ctx;
        // Creates the report directory ahead of time, so a crash only has to create a file; any
        // failure is logged and installation still goes on.
        try {
            realPath = new File(GlobalData.TRACK_ERROR);
            if (realPath == null || !realPath.exists()) {
                realPath.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error : ", e);
        }
        // The previous handler is read before this instance replaces it; reversing the two calls
        // would store this instance as its own fallback.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        Log.i("info", "uncaughtException");
        mContext.getApplicationContext().stopService(new Intent(mContext, StationMainActivity.class));
        // Hands the crash to the saved handler only when handleException reports it unhandled and
        // a saved handler exists; otherwise the app restarts itself.
        if (!handleException(ex) && mDefaultHandler != null) {
            Log.i("info", "handleException(ex)");
            mDefaultHandler.uncaughtException(thread, ex);
        } else {

            try {
                Thread.sleep(3000L);// 延迟3秒杀死进程
            } catch (InterruptedException e1) {
                Log.e(TAG, "Error : ", e1);
            }
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent();
            // Explicit component, so the alarm can start the main activity after this process is
            // gone.
            intent.setComponent(new ComponentName("com.miribex.station","com.miribex.station.activity.StationMainActivity"));
            // FLAG_CANCEL_CURRENT replaces any pending intent with request code 0 left from an
            // earlier crash, so only one restart is queued.
            PendingIntent restartIntent = PendingIntent.getActivity(mContext.getApplicationContext(),
                    0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC_WAKEUP fires 3000 ms after the current wall-clock time and wakes the device if
            // needed; the process is killed well before that.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, restartIntent);
            // Kills the process at once; System.exit after it is a second stop in case killProcess
            // returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(2);
        }
    }

    /**
     * @param ex
     * @return true if handle exception otherwise return false
     */
    private boolean handleException(Throwable ex) {
        Log.i("info", "handleException");
        // A null throwable counts as handled and writes no report, so the restart still happens.
        if (ex == null) {
            Log.i(TAG, "Throwable is null, return");
            return true;
        }
        // Device details are appended to result first, so the written file opens with that header
        // block and the traces follow.
        collectCrashDeviceInfo(mContext);
        try {
            File file = new File(GlobalData.FILE_PATH);
            String status = Environment.getExternalStorageState();
            // Either an existing GlobalData.FILE_PATH directory or mounted external storage is
            // enough to write the report; with neither, only a toast is shown.
            if (file.isDirectory() || status.equals(Environment.MEDIA_MOUNTED)) {
                saveCrashInfoToFile(ex);
            } else {
                Toast.makeText(mContext, "sd卡不存在", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * <p>store crash details info to file</p>
     *
     * @param ex
     * @return
     */
    private String saveCrashInfoToFile(Throwable ex) {
        Writer info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        // printStackTrace on ex already prints its Caused by sections; the loop then prints each
        // cause's own trace after it, so an exception with two nested causes yields three trace
        // blocks.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        // The trace is appended to the same result string that collectCrashDeviceInfo filled,
        // followed by a blank line; line ends are CRLF.
        result = result + info.toString() + "\r\n";
        result = result + "\r\n";
        printWriter.close();
        mDeviceCrashInfo.put(STACK_TRACE, result);
        try {
            long timestamp = System.currentTimeMillis();
            String fileName = "crash-" + timestamp + ".txt";
            File file = new File(realPath, fileName);
            // Append mode, so a second report in the same millisecond adds to that file instead of
            // overwriting it.
            FileOutputStream trace = new FileOutputStream(file, true);
            // The file holds the report, a CRLF, then its own file name; getBytes uses the
            // platform default charset.
            trace.write(result.getBytes());
            trace.write("\r\n".getBytes());
            trace.write(fileName.getBytes());
            trace.close();
            // Returns the file name on success and null when any write fails; handleException
            // ignores the value.
            return fileName;
        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing report file...", e);
        }
        return null;
    }

    /**
     * <p>collect crash device info</p>
     *
     * @param ctx
     */
    public void collectCrashDeviceInfo(Context ctx) {
        // A failed package lookup skips this whole section, including the crash time, but the
        // Build fields below are still collected.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                mDeviceCrashInfo.put(VERSION_NAME,
                        pi.versionName == null ? "not set" : pi.versionName);
                mDeviceCrashInfo.put(VERSION_CODE, pi.versionCode);
                mDeviceCrashInfo.put("PACKAGENAME", ctx.getPackageName());
                this.result = this.result + "SYSTEMVERIOSN:" + StationApplication.systemVersion
                        + "\r\n";
                this.result = this.result + "VERSIONNAME:" + pi.versionName + "\r\n"
                        + "BUILDID" +SystemConfig.getInstance().getBUILD_ID() + "\r\n";

                this.result = this.result + "VERSIONCODE:" + pi.versionCode + "\r\n";
                this.result = this.result + "IMEI:" + StationApplication.imei + "\r\n";
                this.result = this.result + "PACKAGENAME:" + ctx.getPackageName() + "\r\n";
                Date date = new Date(System.currentTimeMillis());
                // Uses the device's default time zone, with a four-digit year and a 24-hour clock.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");// 设置日期格式
                String uploadtime = dateFormat.format(date);
                this.result = this.result + "CRASHTIME:" + uploadtime + "\r\n";
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error while collect package info", e);
        }
        // Reads every field declared on Build with get(null), which works for static fields. A
        // field that throws is logged and skipped without ending the loop. A field whose value is
        // null makes Properties.put throw first, so it is left out of both the map and result.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                // setAccessible lets private static fields be read as well.
                field.setAccessible(true);
                mDeviceCrashInfo.put(field.getName(), field.get(null));
                this.result = this.result + field.getName() + ":" + field.get(null) + "\r\n";
                Log.d(TAG, field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e(TAG, "Error while collect crash info", e);
            }
        }
    }

}
