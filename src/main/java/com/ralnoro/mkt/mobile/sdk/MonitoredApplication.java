package com.ralnoro.mkt.mobile.sdk;

import android.app.Application;
import android.content.res.Configuration;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * An Application extension that is focus and visibility aware. Use this class as the default base for
 * your Android application.
 * <pre>
 *     {@code
 *     public class MyApplication extends MonitoredApplication{
 *         ...
 *     }
 *     }
 * </pre>
 */
public class MonitoredApplication extends Application {

    /**
     * Tag used in logging calls.
     */
    private final String logTag = MonitoredApplication.class.getSimpleName();


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Platform handling runs first, then the new configuration is forwarded to the collector.
        super.onConfigurationChanged(newConfig);
        SASCollector.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SLog.d(logTag, "Created "+MonitoredApplication.class.getSimpleName()+" "+this.getClass().getName());
        // Application.onCreate runs before any activity is created, so the collector is
        // initialized before the first activity callbacks.
        SASCollector.getInstance().initialize(this);
    }
}
