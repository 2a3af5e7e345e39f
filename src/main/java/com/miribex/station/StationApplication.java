/*
 * Sets up process-wide state when the app starts and keeps it in static fields: the instance,
 * device and system details, the last good location and the update flag. onCreate records the
 * instance, then runs Utils.initSystemInfo, the logger and the image loader, in that order.
 * setCurrentLocation feeds the static latitude and longitude. The start and stop methods drive
 * SubmitLocationService through an Intent.
 */
package com.miribex.station;

import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.miribex.station.service.SubmitLocationService;
import com.miribex.station.utils.LogHandler;
import com.miribex.station.utils.Utils;

public class StationApplication extends FrontiaApplication {

    public static String SOFTWARE_VERSION;
    public static int SOFTWARE_CODE = 0;

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static StationApplication mInstance = null;

    public static String systemVersion = null;
    public static String imei = null;

    /**
     * Last accepted fix; it stays 0 until setCurrentLocation gets a valid location.
     */
    public static double latitude = 0;
    public static double longitude = 0;
    public static boolean isHasNewVersion = false;

    public static StationApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        mInstance = this;
        Utils.initSystemInfo();
        initLogger();
        initImageLoader(getApplicationContext());

    }

    // init log
    private void initLogger() {
        // A logger failure is caught and printed so that it cannot stop the image loader setup
        // that follows in onCreate.
        try {
            LogHandler.getInstance().init(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTerminate() {
        // The service is stopped first because System.exit ends the process straight afterwards.
        stopSubmitLocationService();
        System.exit(0);
    }
    /**
     * 初始化图片加载
     */
    public static void initImageLoader(Context context) {
        // Worked numbers: priority is NORM_PRIORITY minus 2, which is 3. On a 4-core device the
        // pool has 5 threads. The memory cache is 3 MB held through weak references, and the disc
        // cache is 50 MB and 200 files named by MD5. LIFO loads the most recently requested image
        // first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).enableLogging()
                .threadPoolSize(Runtime.getRuntime().availableProcessors() + 1)
                .memoryCache(new WeakMemoryCache()).memoryCacheSize(3 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024).discCacheFileCount(200).build();
        ImageLoader.getInstance().init(config);

    }

    public void setCurrentLocation(BDLocation lc) {
        if (lc == null) {
            return;
        }
        // A fix is dropped when both coordinates are 0 or when either one equals Double.MIN_VALUE,
        // so the static pair keeps the previous good values.
        if ((lc.getLatitude() == 0 && lc.getLongitude() == 0)
                || (lc.getLatitude() == Double.MIN_VALUE || lc.getLongitude() == Double.MIN_VALUE)) {
            // invalid location, keep the last known one
        } else {
            latitude = lc.getLatitude();
            longitude = lc.getLongitude();
        }

    }

    public void startSubmitLocationService() {
        try {
            startService(new Intent(this, SubmitLocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopSubmitLocationService() {
        try {
            stopService(new Intent(this, SubmitLocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
