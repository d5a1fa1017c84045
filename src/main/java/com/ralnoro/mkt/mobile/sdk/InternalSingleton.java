/*
 * Implements the collector's public interface as one process-wide instance that holds
 * configuration, device and session identity, and the Android application handle, and hands its
 * background work to one shared executor. initialize must succeed before most calls act. It picks
 * the Application, loads SASCollector.properties, restores or creates the device ID, starts the
 * offline event thread and registers an activity lifecycle listener, while shutdown clears the
 * flag again. Public event calls, mobile messages, identityWithType, page loads and beacon
 * sightings all funnel into addAppEventInternal, which queues a QueueEventTask. Flags and settings
 * persist in a private SharedPreferences file, and the beacon scan is a repeating task whose
 * handle is kept in a static field.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.ralnoro.mkt.mobile.sdk.beacon.Beacon;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScan;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanFactory;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanListener;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.iam.MobileMessageHelper;
import com.ralnoro.mkt.mobile.sdk.iam.PushData;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.id.IDProvider;
import com.ralnoro.mkt.mobile.sdk.id.UUIDProvider;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.loc.LocationHelper;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.mkt.mobile.sdk.tasks.BaseSASCollectorTask;
import com.ralnoro.mkt.mobile.sdk.tasks.CleanRemoteImagesTask;
import com.ralnoro.mkt.mobile.sdk.tasks.DetachIdentity;
import com.ralnoro.mkt.mobile.sdk.tasks.IdentityTask;
import com.ralnoro.mkt.mobile.sdk.tasks.QueueEventTask;
import com.ralnoro.mkt.mobile.sdk.tasks.SASCollectorExecutor;
import com.ralnoro.mkt.mobile.sdk.tasks.UpdateToken;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also receives beacon sightings, as the BeaconScanListener passed to each BeaconScan it creates;
 * see newBeaconInRange.
 */
public class InternalSingleton extends SASCollector implements BeaconScanListener {

	// value of 23 == android.os.Build.VERSION_CODES.M
	public static final int RUNTIME_VERSION_MIN = 23;

	// Always reports the runtime version as supported.
	public static boolean checkVersion() {
		return true;
	}




	public static final String PROPERTY_KEY_GEOFENCE_RESPONSIVENESS	= "geofence.responsiveness";

	/**
	 * Static, so every instance of this class shares one scan handle. Null means no scan is
	 * scheduled, and enableBeaconScan and disableBeaconScan both rely on that to avoid scheduling
	 * twice.
	 */
	private static ScheduledFuture beaconScanFuture;

	private EventCallback eventCallback;
	private GeofenceCallback geofenceCallback;
	private JsonHandler jsonHandler;
	private SASMobileMessagingDelegate2 mobileMessagingDelegate2;
	private MobileMessageHelper mobileMessageHelper;

    /**
     * Checked by the public methods before they touch preferences, the application or the helpers.
     * It is set true only near the end of a successful initialize, and set false again on an
     * initialize failure or on shutdown.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
	private Application application = null;
	private ActivityLifecycleListener activityLifecycleListener = null;

	/**
	 * Cached device ID, read from the device.id preference or the static.device.id option, or
	 * newly generated; null until initialize reaches that step.
	 */
	private String deviceID = null;
	private IDProvider idProvider = null;		// Used to create random ID
	private SessionData sessionData = null;		// Session ID data

	/**
	 * Set during initialize; shutdown consults it to decide whether geofences can be cleared.
	 */
	private AppEnvironment appEnvironment = null;
	private LocationHelper locationHelper;
	private SharedPreferences preferences = null;
	/**
	 * Last identity pair handled; identity and identityWithType compare against it to drop
	 * repeats, and detachIdentity, shutdownAndDetachIdentity and resetDeviceID clear it.
	 */
	private String logonType = null;
	private String logonValue = null;
	/**
	 * Stays null until initialize gets past the lifecycle setup.
	 */
	private File remoteFilesDir = null;

	/**
	 * Executor shared by event, identity, token, detach and cleanup tasks and by the repeating
	 * beacon scan; setCommonExecutor can replace it.
	 */
	private SASCollectorExecutor commonExecutor = new SASCollectorExecutor();
	/**
	 * Holds every configuration key. Setters and loadConfigurationOptions write to the same
	 * Properties, so the last write to a key wins.
	 */
	private Properties configuration;

	/**
	 * The default constructor.
	 */
	InternalSingleton() {
		// Session data, the ID provider and configuration exist from construction, so setters such
		// as setTenantID work before initialize is called.
		sessionData = new SessionData();
		idProvider = new UUIDProvider();
		configuration = new Properties();
	}

	/**
	 * Builds deviceIdWithoutDashes*sessionId*0*currentMillis, or returns null if the device ID,
	 * the session data or the current session ID is missing. For device ID ab-12-cd and session S7
	 * it yields ab12cd*S7*0*<millis>. Both getDecoratedWebSessionURL and
	 * getSessionBindingParameter use it.
	 */
	private String createSessionBindingParameter() {
		String deviceId = getDeviceID();
		if (deviceId == null) {
			SLog.w(TAG, "No device ID available, unable to create session binding parameter.");
			return null;
		}
		String cnkDeviceId = deviceId.replace("-", "");
		SessionData session = getSessionData();
		if (session == null) {
			SLog.w(TAG, "No session available, unable to create session binding parameter.");
			return null;
		}
		String sessionId = session.getCurrentSessionId();
		if (sessionId == null) {
			SLog.w(TAG, "No session ID available, unable to create session binding parameter.");
			return null;
		}
		String mobId = "0";
		long epochTime = System.currentTimeMillis();
		return String.format("%s*%s*%s*%s", cnkDeviceId, sessionId, mobId, epochTime);
	}

	/**
	 * Queue an event to be processed and sent to the collector. Do not use this directly, use the
	 * SASCollector methods instead.
	 *
	 * @param events A list of events to add, should be validated in SASCollector methods.
	 * @param sessionIndicatorOverride Specifies which, if any, event should trigger creation of a
	 *                                 new session.
	 */
	public void addAppEventInternal(List<SASCollectorEvent> events,
									MobileEvent.SessionIndicator sessionIndicatorOverride) {

		// A null list and an uninitialized SDK both end in the same warning, and the events are
		// dropped.
		if (!isInitialized() || events == null) {
            SLog.w(TAG, "SASCollector is not initialized, discarding events");
		    return;
		}
		// The task runs on the shared executor, so this method returns without waiting for the
		// events to be stored.
		exec(new QueueEventTask(events, sessionIndicatorOverride));
    }

	public void addAppEventInternal(SASCollectorEvent event,
									MobileEvent.SessionIndicator sessionIndicatorOverride) {

		// Wraps the single event in a fixed-size one-element list, so the list overload handles
		// every single-event path.
		addAppEventInternal(Arrays.asList(event), sessionIndicatorOverride);
	}

	public void addAppEventInternal(String eventName, Map<String, String> attributes) {
		// Events built from a name and attributes always carry SessionIndicator.NONE.
		addAppEventInternal(new SASCollectorEvent(eventName, attributes),
				MobileEvent.SessionIndicator.NONE);
	}

	public void addAppEventInternal(SASCollectorEvent event) {
		addAppEventInternal(event, MobileEvent.SessionIndicator.NONE);
	}

	/**
	 * Each public entry point logs the call, then takes the same path as the internal overloads.
	 */
	@Override
	public void addAppEvent(SASCollectorEvent event) {
        SLog.api("addAppEvent", event);
		addAppEventInternal(event, MobileEvent.SessionIndicator.NONE);
	}

	@Override
	public void addAppEvent(String eventName, Map<String, String> attributes) {
        SLog.api("addAppEvent", eventName, attributes);
		addAppEventInternal(eventName, attributes);
	}

	@Override
	public void addAppEvents(List<SASCollectorEvent> events) {
        SLog.api("addAppEvents", events);
		addAppEventInternal(events, MobileEvent.SessionIndicator.NONE);
	}

	@Override
	public boolean handleMobileMessage(Bundle bundleData) {
		SLog.api("handleMobileMessage", bundleData);
		// Only the MobileMessage extra is carried over and other bundle keys are ignored. A
		// missing extra becomes a null map value, which the map overload reports as unrecognized.
		String bundledPushData = bundleData.getString("MobileMessage");
		return handleMobileMessage(Collections.singletonMap("MobileMessage", bundledPushData));
	}

	@Override
	public boolean handleMobileMessage(Map<String, String> pushDataMap) {
		SLog.api("handleMobileMessage", pushDataMap);
		if (! InternalSingleton.checkVersion()) {
			return false;
		}
		// The method returns false when the SDK is not initialized, when the MobileMessage entry
		// is absent, when parsing yields null, or on any exception. It returns true once a message
		// parses, even if its template is missing or unrecognized.
		try {
			if (!isInitialized()) {
				SLog.w(TAG, "SASCollector is not initialized, unable to process mobile message.");
				return false;
			}

			String jsonPushData = pushDataMap.get("MobileMessage");
			if (jsonPushData != null) {
				SLog.d(TAG, "Push data: " + jsonPushData);

				PushData pushData = new JsonHandler().fromJson(jsonPushData, PushData.class);

				if (pushData == null) {
					SLog.w(TAG, "Failed to parse PushData from mobile message.");
					return false;
				}

		        // A parsed message without a template still counts as handled: it returns true
		        // without queuing an event.
		        if (pushData.template == null) {
		            SLog.e(TAG, "No template specified on message.");
		            return true;
		        }

				SLog.d(TAG, "Processing mobile message with template " + pushData.template);
				// The spot ID joins the application ID and the template. For example, app A1 with
				// template creative.pushNotification gives A1_creative.pushNotification, and a
				// missing application ID gives null_creative.pushNotification.
				String spotId = String.format("%s_%s", SASCollector.getInstance().getApplicationID(), pushData.template);
				Map<String, String> attributes = new HashMap<>();
				if (pushData.creativeId != null) {
					attributes.put("creative_id", pushData.creativeId);
				}
				if (pushData.taskId != null) {
					attributes.put("task_id", pushData.taskId);
				}
				attributes.put("spot_id", spotId);

				// The two in-app templates are matched case-sensitively: spot_change is queued
				// with no session indicator and the raw JSON goes to the helper. The push template
				// is matched ignoring case: spot_change is queued with NO_NEW_SESSION and the
				// notification is built from the parsed data and the same attributes.
				if ("creative.mobileInAppMessage.large".equals(pushData.template)
						|| "creative.mobileInAppMessage.small".equals(pushData.template)) {

					get().addAppEventInternal("spot_change", attributes);
					get().getMobileMessageHelper().handleInAppMessage(application, pushData, jsonPushData);

				} else if ("creative.pushNotification".equalsIgnoreCase(pushData.template)) {

					get().addAppEventInternal(new SASCollectorEvent("spot_change", attributes),
							MobileEvent.SessionIndicator.NO_NEW_SESSION);
					get().getMobileMessageHelper().handlePushNotification(application, pushData, attributes);

				} else {
					SLog.w(TAG, "Unrecognized message template %s", pushData.template);
				}
                return true;
			} else {
				SLog.d(TAG, "Unrecognized bundle data for mobile message.");
                return false;
			}
		} catch (Exception e) {
            // Any exception from parsing or from the helpers is logged and reported as false
            // instead of reaching the caller.
            SLog.w(TAG, "Unexpected exception processing mobile message: " + e.getClass().getSimpleName() + " " + e.getMessage());

            return false;
		}
	}

	/**
	 * Execute a BaseSASCollectorTask on the common executor.
	 */
	public static void exec(BaseSASCollectorTask task) {
		get().getCommonExecutor().execute(task);
	}

	/**
	 * Convenience Method to return the Singleton cast to an InternalSingleton.
	 * @return the Singleton or null if not initialized.
	 */
	public static InternalSingleton get() {
		// Returns null, with an error log, both when no instance exists and when the instance is
		// some other SASCollector subclass.
		SASCollector instance = SASCollector.getInstance();
		if (instance == null) {
			SLog.e(TAG, "SASCollector instance not initialized.");
			return null;
		} else if (instance instanceof InternalSingleton) {
			return (InternalSingleton)instance;
		} else {
			SLog.e(TAG, "Unexpected SASCollector class: " + instance.getClass().getName());
			return null;
		}
	}

	/**
	 * Convenience method. Resets the cached identity values immediately, then
	 * runs the actual detach on a background thread.
	 */
	@Override
	public void detachIdentity(DetachIdentityCallback callback) {
		SLog.api("detachIdentity", callback);
		// The cached identity is cleared at once, before the background DetachIdentity runs, so an
		// identity call for the same pair made meanwhile is not discarded as a duplicate. The
		// device ID is captured when the task is built.
		if (isInitialized()) {
			logonType = null;
			logonValue = null;
			getCommonExecutor().execute(new DetachIdentity(deviceID, true, callback));
		} else {
			SLog.w(TAG, "SASCollector is not initialized, unable to detach identity.");
		}
	}

	public void disableBeaconScan() {
		SLog.d(TAG, "disableBeaconScan");

		// cancel(false) lets a scan pass that is already running finish. The handle is cleared
		// even when cancel fails, so a later enableBeaconScan can schedule again.
		if (beaconScanFuture != null) {
			if (!beaconScanFuture.cancel(false)) {
				SLog.e(TAG, "Failed to cancel beacon scan.");
			} else {
				SLog.d(TAG, "Beacon scan canceled");
			}
			beaconScanFuture = null;
		}
	}

	@Override
	public void disableLocationMonitoring() {
		SLog.api("disableLocationMonitoring");
        if (!isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to disable location monitoring.");
            return;
        }

		// Persisting true makes getLocationMonitoringDisabled report disabled, which stops
		// notifyFocus from requesting updates until startMonitoringLocation stores false.
		preferences.edit().putBoolean("location.monitoring.disabled", true).apply();

		// Then resets the helper's state, cancels any beacon scan and clears registered geofences.
		locationHelper.resetState();
		disableBeaconScan();
		GeofenceManager manager = new GeofenceManager();
            manager.clearGeofences(getApplication());
	}

	public void enableBeaconScan(List<SimpleBeacon> list, String s) {
		SLog.d(TAG, "enableBeaconScan");

        if (!isInitialized()) {
            SLog.w(TAG, "Unable to enable beacon scan, SDK is not initialized");
            return;
        }

		// A missing Bluetooth service or adapter, or a radio that is switched off, ends the call
		// with a warning and no scan is scheduled.
		BluetoothManager bm = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bm == null) {
			SLog.w(TAG, "Unable to get BluetoothManager");
			return;
		}
		BluetoothAdapter ba = bm.getAdapter();
		if (ba == null) {
			SLog.w(TAG, "Unable to get BluetoothAdapter");
			return;
		}
		if (!ba.isEnabled()) {
			SLog.w(TAG, "Ignoring request to enable beacon scan, bluetooth is not enabled.");
			return;
		}

		// Only one scan can be scheduled. A second call while the handle is set is ignored, even
		// if its beacon list differs.
		if (beaconScanFuture == null) {
			BeaconScan task = BeaconScanFactory.newBeaconScan(list, s, this);
			// The period comes from beacon.frequency.seconds, default 20, and is multiplied by a
			// long. So 20 becomes 20000 ms, with the first run starting immediately.
			int frequencySeconds = getIntegerConfigurationOption("beacon.frequency.seconds", 20);
			beaconScanFuture = commonExecutor.scheduleAtFixedRate(task, 0
					, frequencySeconds * 1000L, TimeUnit.MILLISECONDS);
		} else {
			SLog.w(TAG, "Ignoring request to enable beacon scan, scan already in progress.");
		}

	}

	public AppEnvironment getAppEnvironment() {
		return appEnvironment;
	}

	public Application getApplication() {
		return application;
	}

	@Override
	public String getApplicationID() {
		return getConfigurationOption("application.id", null);
	}

	@Override
	public String getApplicationVersion() {
		// A configured application.version wins. Otherwise the package versionCode is turned into
		// text, so 42 becomes "42", and an unknown package name yields unknownVersion.
		String versionName = getConfigurationOption("application.version", null);
		if (versionName == null) {
			try {
				PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
				versionName = "" + pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				return "unknownVersion";
			}
		}
		return versionName;
	}

	public SASCollectorExecutor getCommonExecutor() {
		return commonExecutor;
	}

	public String getConfigurationOption(String key, String defaultValue) {
		return configuration.getProperty(key, defaultValue);
	}

	/**
	 * Returns null before initialize, since the lifecycle listener is only created there.
	 */
	public Activity getCurrentActivity() {
		if (activityLifecycleListener != null) {
			return activityLifecycleListener.getCurrentActivity();
		}
		return null;
	}

	@Override
	public String getDecoratedWebSessionURL(String webURL) {
		// Appends the parameter as query parameter _ci_, encoded by Uri. If no parameter can be
		// built, null is returned rather than the bare URL.
		String sessionParam = createSessionBindingParameter();
		if (sessionParam == null) return null;
		Uri uri = Uri.parse(webURL);
		return uri.buildUpon()
				.appendQueryParameter("_ci_", sessionParam)
				.build()
				.toString();
	}

	@Override
	public String getDeviceID() {
		return deviceID;
	}

	public EventCallback getEventCallback() {
		return eventCallback;
	}

	public GeofenceCallback getGeofenceCallback() {
		return geofenceCallback;
	}

	/**
	 * A missing key returns the default. A value that is not a whole number, such as "20s", is
	 * logged and also returns the default. Values loaded from properties are trimmed, but values
	 * passed to setConfigurationOption are not.
	 */
	public Integer getIntegerConfigurationOption(String key, Integer defaultValue) {
		String stringValue = null;
		try {
			stringValue = configuration.getProperty(key, null);
			if (stringValue == null) {
				return defaultValue;
			} else {
				return Integer.parseInt(stringValue);
			}
		} catch (NumberFormatException e) {
			SLog.e(TAG, "Error parsing expected integer in configuration property " + key + " " + stringValue);
			return defaultValue;
		}
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public JsonHandler getJsonHandler() {
        if (jsonHandler == null) {
            jsonHandler = new JsonHandler();
        }
        return jsonHandler;
	}

	/**
	 * Reports disabled both before initialize and when the preference has never been written.
	 */
	public boolean getLocationMonitoringDisabled() {
        if (!isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, unable to determine location monitoring flag");
            return true;
        }

		// default to disabling location monitoring
		return preferences.getBoolean("location.monitoring.disabled", true);
	}

	public MobileMessageHelper getMobileMessageHelper() {
		if (mobileMessageHelper == null) {
			mobileMessageHelper = new MobileMessageHelper();
		}
		return mobileMessageHelper;
	}

	@Override
	public SASMobileMessagingDelegate2 getMobileMessagingDelegate2() {
		return mobileMessagingDelegate2;
	}

	public File getRemoteFilesDir() {
		return remoteFilesDir;
	}

	@Override
	public String getSessionBindingParameter() {
		String sessionParam = createSessionBindingParameter();
		// Same value as the decorated-URL parameter, prefixed with _ci_= for callers that append
		// it themselves; null when no parameter can be built.
		return sessionParam == null ? null : String.format("_ci_=%s", sessionParam);
	}

	public SessionData getSessionData() {
		return sessionData;
	}

	@Override
	public String getTagServer() {
		return getConfigurationOption("tag.server", null);
	}

	@Override
	public String getTenantID() {
		return getConfigurationOption("tenant.id", null);
	}

	/**
	 * Convenience method. Discards a duplicate of the current identity, otherwise
	 * stores the new type/value and runs the identity change on a background thread.
	 */
	@Override
	public void identity(String logonValue, String logonType, IdentityCallback callback) {
        SLog.api("identity", logonValue, logonType, callback);
		// A repeat needs both stored values to be non-null and equal to the new pair. In that case
		// the callback is told success at once on the calling thread and no task runs.
		if (this.logonType != null && this.logonValue != null
				&& this.logonValue.equals(logonValue) && this.logonType.equals(logonType)) {
			// Duplicate, discard
			SLog.w(TAG, "Discarding duplicate identity %s %s", logonType, logonValue);
			callback.onComplete(true);
		} else {
			// The new pair is stored before the task runs, so a retry with the same pair is
			// treated as a duplicate whatever the task's outcome.
			this.logonType = logonType;
			this.logonValue = logonValue;
			IdentityTask identityTask = new IdentityTask(getApplication(), logonValue, logonType, getDeviceID(), callback);
			getCommonExecutor().execute(identityTask, true);
		}
	}

	@Override
	public void identityWithType(String logonType, String logonValue) {
		// Unlike identity, this path sends the pair as an ordinary identity event with logon_type
		// and logon_value attributes and reports nothing back.
		SLog.dapi("identityWithType", logonType, logonValue);
		if (this.logonType != null && this.logonValue != null
				&& this.logonValue.equals(logonValue) && this.logonType.equals(logonType)) {
			// Duplicate, discard
			SLog.w(TAG, "Discarding duplicate identity %s %s", logonType, logonValue);
		} else {
			Map<String, String> attributes = new HashMap<>();
			attributes.put("logon_type", logonType);
			attributes.put("logon_value", logonValue);
			this.logonType = logonType;
			this.logonValue = logonValue;
			get().addAppEventInternal("identity", attributes);
		}
	}

	@Override
	public void initialize(Context context) {
		// Returns early, without calling super.initialize, on a null or unsupported context, a
		// missing internet permission or missing GSON. In every other case super.initialize runs
		// at the end, whether setup succeeded, threw, or had already happened.
		SLog.api("initialize", context);
        if (context == null) {
            SLog.e(TAG, "Context is null, unable to initialize.");
            return;
        }

		if(!InternalSingleton.checkVersion()){
			return;
		}

		if (!isInitialized()) {
            try {
                SLog.d(TAG, "SASCollector initializing (%s)", context);

                // An Activity is reduced to its Application, so the stored field is the
                // Application either way.
                if (context instanceof Activity) {
                    application = ((Activity)context).getApplication();
                } else if (context instanceof Application) {
                    application = (Application) context;
                } else {
                    SLog.e(TAG, "Context is neither Application nor Activity, unable to initialize.");
                    return;
                }

                appEnvironment = AppEnvironment.initialize(application);
                preferences = application.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector",
                        Context.MODE_PRIVATE);

                if (!appEnvironment.hasInternetPermissions()) {
                    SLog.e(TAG, "SASCollector SDK failed to initialized: App does not have internet permissions.");
					return;
                }

                if (!appEnvironment.hasGSONAvailable()) {
                    SLog.e(TAG, "GSON Parsing library not available, please include it in your project dependencies.");
                    return;
                }

                // The classpath resource is tried first and the assets file only if it is absent.
                // If the assets file is missing too, open throws IOException, which is logged
                // while initialization carries on with the options set beforehand.
                try {
                    // First, look in the root of the app classpath for SASCollector.properties
                    InputStream in = getClass().getClassLoader().getResourceAsStream("SASCollector.properties");
                    Properties props = new Properties();
                    if (in != null) {
                        SLog.i(TAG, "Loading configuration from classpath SASCollector.properties");
                        props.load(in);
                    } else {
                        // If not found there, try the app's assets directory.
                        in = application.getAssets().open("SASCollector.properties", AssetManager.ACCESS_STREAMING);
                        SLog.i(TAG, "Loading configuration from assets/SASCollector.properties");
                        props.load(in);
                    }
                    in.close();
                    SLog.i(TAG, "Properties (" + props.size() + "):");
                    for (String key : props.stringPropertyNames()) {
                        SLog.i(TAG, key + "=" + props.getProperty(key));
                    }
                    // Loaded values overwrite keys set earlier through setters such as
                    // setTenantID.
                    loadConfigurationOptions(props);
                } catch (IOException e) {
                    SLog.e(TAG, "Unable to load SASCollector.properties configuration file.", e);
                }

                // Device ID priority is the stored preference, then static.device.id, then a newly
                // generated ID. Only a generated ID is saved and marks a first session; a static
                // ID is neither stored nor changes the first-session flag.
                deviceID = preferences.getString("device.id", null);
                if (deviceID == null) {
                    // Attempt to use static device id
                    deviceID = getConfigurationOption("static.device.id", null);
                    if (deviceID == null) {
                        // generate a random deviceID
                        deviceID = idProvider.generateID();
                        SLog.d(TAG, "Generated new device ID: %s", deviceID);
                        preferences.edit().putString("device.id", deviceID).apply();
                        getSessionData().setFirstSession(true);
                    } else {
                        SLog.i(TAG, "Using static device ID: " + deviceID);
                    }
                } else {
                    SLog.d(TAG, "DeviceID from SharedPreferences: %s", deviceID);
                    getSessionData().setFirstSession(false);
                }

                // Massage the device ID into an "seed" for the session ID hash generator.
                int head = (Integer.parseInt(deviceID.substring(0, 2), 16)) << 8;
                // The seed reads the first two and the last two characters as hex bytes. An ID
                // starting 3f and ending c7 gives 0x3f00 | 0xc7 = 0x3fc7. IDs shorter than two
                // characters, or with non-hex ends, throw, and the outer catch turns that into a
                // failed initialize.
                int tail = Integer.parseInt(deviceID.substring(deviceID.length() - 2), 16);
                sessionData.setDeviceIdSeed(head | tail);
                SLog.d(TAG, "DeviceID seed is %04x", sessionData.getDeviceIdSeed());

                EventsDataSource.initialize(application);

                // A new offline event thread is started on each successful pass, including an
                // initialize after shutdown.
                Thread offlineEventThread = new Thread(OfflineEventManager.getInstance(), "SASCollector Event Thread");
                offlineEventThread.start();

                activityLifecycleListener = new ActivityLifecycleListener(application);
                application.registerActivityLifecycleCallbacks(activityLifecycleListener);

                locationHelper = new LocationHelper();

                // The flag is set before the current activity and the remote files directory are
                // assigned, so an exception in those steps is caught here and resets it to false.
                initialized.set(true);
                SLog.d(TAG, "SASCollector initialized.");

                // If we were provided an Activity, explicitly set the current activity.
                if (context instanceof Activity) {
                    Activity activityContext = (Activity) context;
                    activityLifecycleListener.setCurrentActivity(activityContext, true);
                }

                // Remote files live under cache/sas/remote_files, and CleanRemoteImagesTask is
                // queued only after that path is set.
                File sassdk = new File(context.getCacheDir(), "sas");
                remoteFilesDir = new File(sassdk, "remote_files");

                // Clear old remote files in the background
                getCommonExecutor().execute(new CleanRemoteImagesTask());
            } catch (Exception e) {

                // Any exception leaves the SDK uninitialized, but fields assigned earlier, such as
                // application and preferences, keep their values.
                initialized.set(false);
                SLog.e(TAG, "Error initializing SASCollector: " + e.getClass().getSimpleName()
                        + " " + e.getMessage());
            }
        } else {
            SLog.w(TAG, "SASCollector already initialized.");
        }
	    super.initialize(context);
    }

	@Override
	public boolean isInitialized() {
		return initialized.get();
	}

	/**
	 * Values are trimmed before storing, and keys are copied as they are; existing keys are
	 * replaced.
	 */
	protected void loadConfigurationOptions(Properties props) {
		for (String key: props.stringPropertyNames()) {
			configuration.setProperty(key, props.getProperty(key).trim());
		}
	}

	@Override
	public void newBeaconInRange(String s, Beacon beacon) {
		// Records the sighting as device_enter_beacon with the scan identifier as geofence_id,
		// marked NO_NEW_SESSION, then notifies the geofence callback if one is set.
		Map<String, String> eventData = new HashMap<>();
		eventData.put("beacon_uuid", beacon.getUUID());
		eventData.put("beacon_major", beacon.getMajor().toString());
		eventData.put("beacon_minor", beacon.getMinor().toString());
		eventData.put("geofence_id", s);
		get().addAppEventInternal(new SASCollectorEvent("device_enter_beacon", eventData), MobileEvent.SessionIndicator.NO_NEW_SESSION);
		if (geofenceCallback != null) {
			geofenceCallback.beaconDiscovered(beacon.getUUID(), beacon.getMajor(), beacon.getMinor());
		}
	}

	/**
	 * Convenience method. Queues a "load" type event for the given page URI.
	 * Events with an invalid URI are discarded.
	 */
	@Override
	public void newPage(String pageURI) {
		SLog.api("newPage", pageURI);
		Map<String, String> map = new HashMap<>();
		// The URI is built only to validate the string; an invalid string is logged and no load
		// event is queued.
		try {
            // Validate URI
            new URI(pageURI);
            map.put("uri", pageURI);
            get().addAppEventInternal("load", map);
		} catch (URISyntaxException e) {
            // Invalid URI, discard event
            SLog.e(TAG, "Invalid URI (%s) :: %s", pageURI, e.getMessage());
		}
	}

	/**
	 * Begin requesting location updates if location monitoring is enabled.
	 */
	public void notifyFocus(Activity activity) {
		// Requests updates only when startMonitoringLocation has stored the enabled flag and
		// initialize has created the helper.
		if (!getLocationMonitoringDisabled() && locationHelper != null) {
			locationHelper.requestLocationUpdate(activity);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SLog.api("onConfigurationChanged", newConfig);
		// Forwarded to the lifecycle listener only after initialize, because the listener is null
		// before then.
		if (isInitialized()) {
			activityLifecycleListener.ignoreActivityReload();
		}
	}

	@Override
	public void registerForMobileMessages(String instanceId) {
		SLog.api("registerForMobileMessages", instanceId);
		if (! InternalSingleton.checkVersion()) {
			return;
		}

		// The token task takes the device and application IDs as they stand when it is built.
		if (isInitialized()) {
			getCommonExecutor().execute(new UpdateToken(instanceId, getDeviceID(), getApplicationID()));
		} else {
		    SLog.w(TAG, "SASCollector is not initialized, unable to register for mobile messages.");
		}
	}

	/**
	 * Resets the device ID and clears the current session data.
	 * Logon values/types are also cleared. Subsequent calls to identity are
	 * necessary to restore the values cleared by this method.
	 */
	@Override
	public void resetDeviceID(){
        SLog.api("resetDeviceID");
		if (isInitialized()) {
			SLog.d(TAG, "Resetting Device ID");

			// Unlike initialize, a reset always generates and saves a new ID, ignoring
			// static.device.id.
			deviceID = idProvider.generateID();
			SLog.d(TAG, "Generated new device ID: %s", deviceID);
			getSessionData().setFirstSession(true);
			preferences.edit().putString("device.id", deviceID).apply();

			// Clear the current session data
			sessionData.clear();

			// Massage the device ID into an "seed" for the session ID hash generator.
			int head = (Integer.parseInt(deviceID.substring(0, 2), 16)) << 8;
			// The seed is recomputed from the new ID with the same hex rule as initialize, after
			// the session data has been cleared.
			int tail = Integer.parseInt(deviceID.substring(deviceID.length() - 2), 16);
			sessionData.setDeviceIdSeed(head | tail);

			logonType = null;
			logonValue = null;
		} else {
			SLog.w(TAG, "SASCollector is not initialized, device ID will not be reset.");
		}
	}

	/**
	 * Drops the action with a warning when there is no current activity or it is finishing or
	 * destroyed. Otherwise Activity.runOnUiThread runs it at once if already on the UI thread, or
	 * posts it.
	 */
	public void runOnUiThread(Runnable action) {
        Activity act = getCurrentActivity();
        if (act == null || act.isFinishing() || act.isDestroyed()) {
            SLog.w(TAG, "Current Activity is not valid, unable to execute UI update.");
            return;
        }
        act.runOnUiThread(action);
	}

	@Override
	public void setApplicationID(String appID) {
        SLog.api("setApplicationID", appID);
        // The application ID, tag server and tenant ID are trimmed before storing; the application
        // version is stored as given.
        setConfigurationOption("application.id", appID.trim());
	}

	@Override
	public void setApplicationVersion(String appVersion) {
        SLog.api("setApplicationVersion", appVersion);
		setConfigurationOption("application.version", appVersion);
	}

	public void setCommonExecutor(SASCollectorExecutor commonExecutor) {
		this.commonExecutor = commonExecutor;
	}

	protected void setConfigurationOption(String key, String value) {
		configuration.setProperty(key, value);
	}

	@Override
	public void setEventCallback(EventCallback eventCallback) {
		SLog.api("setEventCallback");
		this.eventCallback = eventCallback;
	}

	@Override
	public void setGeofenceCallback(GeofenceCallback geofenceCallback) {
		SLog.api("setGeofenceCallback");
		this.geofenceCallback = geofenceCallback;
	}

	@Override
	public void setMobileMessagingDelegate2(SASMobileMessagingDelegate2 mobileMessagingDelegate2){
		SLog.api("setMobileMessagingDelegate2", mobileMessagingDelegate2);
		this.mobileMessagingDelegate2 = mobileMessagingDelegate2;
	}

	@Override
	public void setMobileMessagingIcon(int resourceId) {
		SLog.api("setMobileMessagingIcon", resourceId);
		if (isInitialized()) {
			// Kept in preferences so the setting persists. It is ignored before initialize because
			// preferences is created there.
			preferences.edit().putInt("mobile.message.icon.resource", resourceId).apply();
		} else {
            SLog.w(TAG, "SASCollector is not initialized, unable to set mobile messaging icon.");
        }
	}

	@Override
	public void setMobileMessagingIconColor(int resourceId) {
		if (isInitialized()) {
			preferences.edit().putInt("mobile.message.icon.color.resource", resourceId).apply();
		} else {
			SLog.w(TAG, "SASCollector is not initialized, unable to set push notification icon color.");
		}
	}

	@Override
	public void setPushNotificationChannelId (String channelId){
		SLog.api("setPushNotificationChannelId", channelId);
		if (isInitialized()) {
			preferences.edit().putString("push.notification.channel.id", channelId).apply();
		} else {
			SLog.w(TAG, "SASCollector is not initialized, unable to set push notificiation channel.");
		}
	}

	@Override
	public void setTagServer(String tagServer) {
		SLog.api("setTagServer", tagServer);
		setConfigurationOption("tag.server", tagServer.trim());
	}

	@Override
	public void setTenantID(String tenantID) {
		SLog.api("setTenantID", tenantID);
		setConfigurationOption("tenant.id", tenantID.trim());
	}

	/**
	 * Stops offline event processing, unregisters the activity lifecycle listener
	 * and clears active geofences in the background. Any SDK method calls following
	 * this will be ignored, until a call to initialize() is made to restart the SDK.
	 */
	@Override
	public void shutdown() {
		SLog.api("shutdown");
        if (!isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown.");
            return;
        }

        // The flag is cleared first, so calls arriving during shutdown are ignored. The executor
        // is not stopped here, and the device ID stays in preferences, so a later initialize
        // reuses it.
        initialized.set(false);

        OfflineEventManager.getInstance().stop();

        application.unregisterActivityLifecycleCallbacks(activityLifecycleListener);

        // Geofences are cleared in the background only when Play services are reported present;
        // failures are logged and swallowed.
        if (appEnvironment != null && appEnvironment.hasPlayServices()) {
            getCommonExecutor().execute(new BaseSASCollectorTask() {
                @Override
                public void run() {
                    try {
                        SLog.d(TAG, "Clearing active geofences...");
                        GeofenceManager manager = new GeofenceManager();
                            manager.clearGeofences(application);
                        SLog.d(TAG, "Finished clearing active geofences.");
                    } catch (Exception e) {
                        SLog.w(TAG, "Error clearing geofences: " + e.getMessage());
                    }
                }
            });
        }
        SLog.d(TAG, "Shutdown.");
	}

	/**
	 * Convenience method. First shuts down the SDK, then resets the cached identity
	 * values immediately and runs the actual detach on a background thread.
	 */
	@Override
	public void shutdownAndDetachIdentity(DetachIdentityCallback callback) {
		SLog.api("shutdownAndDetachIdentity");
		if (!isInitialized()) {
			SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown and " +
					"unable to detach identity.");
			return;
		}

		// shutdown runs first, and the detach task still goes to the executor afterwards, with the
		// device ID in place at shutdown. It passes false where detachIdentity passes true.
		this.shutdown();
		this.logonType = null;
		this.logonValue = null;
		getCommonExecutor().execute(new DetachIdentity(deviceID, false, callback));
	}

	@Override
	public void startMonitoringLocation() {
		SLog.api("startMonitoringLocation");
        if (!isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, ignoring request to start location monitoring.");
            return;
        }

		// Storing false also lets notifyFocus request updates, and an update is requested right
		// away using the Application as context.
		preferences.edit().putBoolean("location.monitoring.disabled", false).apply();

		locationHelper.requestLocationUpdate(application);
	}

}
