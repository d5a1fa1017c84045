package com.ralnoro.mkt.mobile.sdk;

import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * A MultiDexApplication extension that is focus and visibility aware. Use this class as the default base for
 * your Android application.
 * <pre>
 *     {@code
 *     public class MyApplication extends MonitoredMultiDexApplication{
 *         ...
 *     }
 *     }
 * </pre>
 */
public class MonitoredMultiDexApplication extends MultiDexApplication{
    /**
     * Tag used in logging calls.
     */
    private final String logTag = MonitoredMultiDexApplication.class.getSimpleName();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SASCollector.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        // MultiDexApplication installs secondary dex files in attachBaseContext, which runs before
        // onCreate. Collector classes are therefore loadable by the time they are used here.
        super.onCreate();
        SLog.d(logTag, "Created "+MonitoredMultiDexApplication.class.getSimpleName()+" "+this.getClass().getName());
        // Initialization happens after super.onCreate and before any activity is created.
        SASCollector.getInstance().initialize(this);
    }
}
