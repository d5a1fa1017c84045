package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A helper class for gathering information about the device and current application setup.
 */
public class DeviceAndApplicationInfoHelper {

    /**
     * Log tag for error reporting.
     */
    private final static String logTag = "DeviceAndApplicationInfoHelper";

    /**
     * Static hash map for caching most deviceInfo map.
     */
    private static Map<String, String> deviceInfo = null;

    /**
     * Accessor for 2 digit language code. This method pulls the language code from a local object.
     *
     * @param locale an object containing the locale to be used.
     * @return 2 digit language code or empty string if locale is missing. Null will not be returned.
     */
    private static String getLanguageCode(Locale locale) {
        final String emptyStr = "";

        if (locale == null) return emptyStr;

        return locale.getLanguage().toLowerCase();
    }

    /**
     * Builds a map containing minimal information about the device and application.
     *
     * @return a map containing core device information.
     */
    public static Map<String, String> buildDeviceInfo(Context context) {
        // The static part is built once per process and reused afterwards. If the first call had a
        // null context, the carrier and display keys stay absent for the life of the process.
        if (deviceInfo == null) {
            deviceInfo = new HashMap<>();
            SLog.i(logTag, "SDK Version: %s", "1.75.0");
            deviceInfo.put("mobile_sdk_version", "1.75.0");
            deviceInfo.put("mobile_platform", "Android");
            deviceInfo.put("mobile_platform_version", Build.VERSION.RELEASE);
            deviceInfo.put("mobile_device_model", Build.MODEL);
            deviceInfo.put("mobile_device_mfg", Build.MANUFACTURER);

            // Don't pull carrier info and minimal device values if context is null.
            if (context != null) {
                // Grab carrier info.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {

                    String operatorName = tm.getNetworkOperatorName();
                    if (operatorName != null && operatorName.length() > 0) {
                        deviceInfo.put("mobile_carrier_name", tm.getNetworkOperatorName());
                    }

                    // The operator string is read as the mobile country code followed by the
                    // network code. For example, "310260" gives country "310" and network "260".
                    String networkOperator = tm.getNetworkOperator();
                    if (networkOperator != null) {
                        // A string shorter than three characters makes substring throw. The
                        // problem is logged and neither code is stored.
                        try {
                            String country = networkOperator.substring(0, 3);
                            String carrier = networkOperator.substring(3);
                            if (country != null && country.length() > 0) {
                                deviceInfo.put("mobile_country_code", country);
                            }
                            if (carrier != null && carrier.length() > 0) {
                                deviceInfo.put("mobile_network_code", carrier);
                            }
                        } catch (Exception e) {
                            SLog.w(logTag, "Invalid network operator: " + networkOperator);
                        }
                    }
                }

                // Grab device dimensions.
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                // compute screen size.
                float screenInchesWidth = ((float) metrics.heightPixels / metrics.ydpi);
                float screenInchesHeight = ((float) metrics.widthPixels / metrics.xdpi);
                double diag = Math.sqrt(Math.pow(screenInchesWidth, 2) + Math.pow(screenInchesHeight, 2));

                String deviceType = "phone";
                // A diagonal of 6.5 inches or more is reported as a tablet.
                if (diag >= 6.5) {
                    deviceType = "tablet";
                }
                deviceInfo.put("mobile_device_type", deviceType);

                // Store screen dimensions.
                deviceInfo.put("mobile_screen_height", Integer.toString(size.y));
                deviceInfo.put("mobile_screen_width", Integer.toString(size.x));

            } else {
                SLog.w(logTag, "Context is null, unable to determine carrier or display data.");
            }

        }

        // Per-call keys go into a copy, so the cached base map never picks up language, version or
        // visitor state.
        Map<String, String> d = new HashMap<String, String>();
        // Take base map.
        d.putAll(deviceInfo);

        // Now, language and app version.
        String deviceLang = null;

        if ((context != null) && (context.getResources() != null) && (context.getResources().getConfiguration() != null)) {
            LocaleList list = context.getResources().getConfiguration().getLocales();
            Locale locale = null;
            if(list != null && list.size() > 0){
                locale = list.get(0);
            }
            if ( locale != null ) {
                deviceLang = DeviceAndApplicationInfoHelper.getLanguageCode(context.getResources().getConfiguration().locale);
            }
            // App language and device language always receive the same code.
            if ( deviceLang != null ) {
                d.put("mobile_app_language", deviceLang);
                d.put("mobile_device_language", deviceLang);
            } else {
                SLog.w(logTag, "Unable to determine current locale.");
            }
        } else {
            SLog.w(logTag, "Unable to determine language from available context data.");
        }

        d.put("mobile_app_version", SASCollector.getInstance().getApplicationVersion());
        // Only the first call in a first session reports "new". The flag is cleared immediately,
        // so every later call reports "returning".
        if (InternalSingleton.get().getSessionData().isFirstSession()) {
            d.put("visitor_state", "new");
            InternalSingleton.get().getSessionData().setFirstSession(false);
        } else {
            d.put("visitor_state", "returning");
        }

        return d;
    }

}
