// Stand-in for the map service's coordinate converter (api.map.baidu.com/ag/coord/convert).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the map service's coordinate converter (https://api.map.baidu.com/ag/coord/convert):
 * converts a WGS-84 point to BD-09 (WGS-84 -> GCJ-02 -> BD-09, the usual published formulas) and
 * answers in the JSONP form SubmitLocationService cuts: it drops the first 49 characters and the
 * last one, then reads {"x": base64(lng), "y": base64(lat)}.
 */
public class CoordConverter {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /** The callback the app asks for; "cb&&cb(" is then exactly 49 characters. */
    static final String DEFAULT_CALLBACK = "BMap.Convertor.callback";

    /** {lat, lng} in GCJ-02 for a WGS-84 point; points outside China are returned unchanged. */
    public static double[] wgsToGcj(double lat, double lng) {
        if (outOfChina(lat, lng)) {
            return new double[] { lat, lng };
        }
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] { lat + dLat, lng + dLng };
    }

    /** {lat, lng} in BD-09 for a GCJ-02 point. */
    public static double[] gcjToBd(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
    }

    /** {lat, lng} in BD-09 for a WGS-84 point. */
    public static double[] wgsToBd(double lat, double lng) {
        double[] gcj = wgsToGcj(lat, lng);
        return gcjToBd(gcj[0], gcj[1]);
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * The converter's reply body for the query parameters x (lng), y (lat), from, to and callback.
     * Only from=0 (WGS-84) to=4 (BD-09) is served; anything else gets {"error":1}. The JSON object
     * is wrapped as callback + "&&" + callback + "(" ... ")", which for the app's callback puts
     * the object at character 49 with one character after it.
     */
    public static String answer(String x, String y, String from, String to, String callback) {
        if (callback == null || callback.length() == 0) {
            callback = DEFAULT_CALLBACK;
        }
        String json;
        try {
            // The service also accepts from=2 (GCJ-02); here every pair but from=0, to=4 gets the
            // error reply.
            if (!"0".equals(from) || !"4".equals(to)) {
                throw new IllegalArgumentException("unsupported conversion");
            }
            double lng = Double.parseDouble(x);
            double lat = Double.parseDouble(y);
            double[] bd = wgsToBd(lat, lng);
            json = "{\"error\":0,\"x\":\"" + b64(String.valueOf(bd[1])) + "\",\"y\":\""
                    + b64(String.valueOf(bd[0])) + "\"}";
        } catch (RuntimeException e) {
            json = "{\"error\":1}";
        }
        return callback + "&&" + callback + "(" + json + ")";
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
    }
}
