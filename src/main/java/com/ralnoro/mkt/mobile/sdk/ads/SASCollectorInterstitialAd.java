/*
 * Wraps an interstitial ad so that its lifecycle is reported as app events to SASCollector, tagged
 * with the spot, creative, task and rec group ids. load() stores the spot and a copy of the
 * parameters, clears the old ids and runs a redirect task on the common executor. That task
 * answers through handleResult or handleError, and handleResult encodes the parameters and loads
 * the ad on the UI thread. An inner delegate given to the superclass reports events and forwards
 * each callback to the delegate callers set. Two visibility flags turn view and window changes
 * into viewable and closed events.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialAd;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.tasks.AdRequestRedirectTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Adds support for ads with <code>SASCollector</code> data tags.
 * </p>
 *
 */
public class SASCollectorInterstitialAd extends InterstitialAd implements AdRequestRedirectTask.ResultHandler {

	/**
	 * Shared by all instances: null means the activity lookup has not run yet, so the first
	 * instance's context decides the answer for the whole process.
	 */
	private static Boolean interstitialActivityAvailable = null;

	//Logging tag.
	private final String logTag = SASCollectorInterstitialAd.class.getSimpleName();

	// Internal flags
	private boolean visible = true;
	/**
	 * Both flags start true, and isFullyVisible needs both, so an ad counts as visible until a
	 * change says otherwise.
	 */
	private boolean windowVisible = true;
	
	// Ad taxonomy elements
	private String spotId = null;
	private String creativeId = null;
	private String taskId = null;
	private String recGroup = null;
	/**
	 * Holds this load's own copy, whose values handleResult replaces with their encoded form.
	 */
	private Map<String, String> requestParams = null;
	
	/**
	 * The delegate the superclass calls, while externalDelegate is only the one callers pass to
	 * setDelegate, and it gets callbacks forwarded.
	 */
	private AdDelegate internalDelegate = null;
	private AdDelegate externalDelegate = null;
		
	public SASCollectorInterstitialAd(Context context) {
		super(context);
		// Must run in the constructor so that the superclass holds the intercepting delegate
		// before any load.
		setupInterceptDelegate(context);
	}
	
	/**
	 * Adds only the ids that are non-null and writes them into the caller's map, so a given map is
	 * changed.
	 */
	private void reportEvent(String eventName, Map<String, String> eventProperties) {
		if(eventProperties == null) {
			eventProperties = new HashMap<>();
		}
		if(spotId != null) {
			eventProperties.put("spot_id", spotId);
		}
		if(creativeId != null) {
			eventProperties.put("creative_id", creativeId);
		}
		if(taskId != null) {
			eventProperties.put("task_id", taskId);
		}
		if(recGroup != null) {
			eventProperties.put("rec_group", recGroup);
		}
		SASCollector.getInstance().addAppEvent(eventName, eventProperties);
	}
	
	/**
	 * Sets up an AdDelegate to intercept certain events
	 */
	private void setupInterceptDelegate(Context context) {
		if(interstitialActivityAvailable == null) {
			try {
				// Check if the InterstitialWebActivity is registered
				ComponentName cn = new ComponentName(context, InterstitialWebActivity.class);
				context.getPackageManager().getActivityInfo(cn, 0);
				interstitialActivityAvailable = true;
			} catch (PackageManager.NameNotFoundException e) {
				// Activity not registered, so current InterstitialWebActivity not available
				SLog.i(logTag, InterstitialWebActivity.class.getSimpleName() + " activity is not registered, defaulting to external browser for click through.");
				interstitialActivityAvailable = false;
			}
		}
		// If the activity is not registered, click-throughs open in the external browser.
		setActionInBrowser(!interstitialActivityAvailable);

		internalDelegate = new AdDelegate() {

			@Override
			public void onLoaded(AbstractAd ad) {
				// Order: load event, outside delegate, superclass, then spot_viewable only if both
				// visibility flags are still true.
				reportEvent("spot_change", null);
				if(externalDelegate != null) {
					externalDelegate.onLoaded(ad);
				}
				super.onLoaded(ad);
				if(isFullyVisible()) {
					reportEvent("spot_viewable", null);
				}
			}

			@Override
			public void onLoadFailed(AbstractAd ad, int errorCode,
					String errorString, String exceptionString) {
				reportEvent("spot_failed", null);
				if(externalDelegate != null) {
					externalDelegate.onLoadFailed(ad, errorCode, errorString, exceptionString);
				}
				super.onLoadFailed(ad, errorCode, errorString, exceptionString);
			}

			@Override
			public void onDefaultLoaded(AbstractAd ad) {
				reportEvent("spot_default_delivered", null);
				if(externalDelegate != null) {
					externalDelegate.onDefaultLoaded(ad);
				}
				super.onDefaultLoaded(ad);
			}

			@Override
			public void onExpandFinished(AbstractAd ad) {
				if(externalDelegate != null) {
					externalDelegate.onExpandFinished(ad);
				}
				super.onExpandFinished(ad);
			}

			@Override
			public void onResizeFinished(AbstractAd ad) {
				if(externalDelegate != null) {
					externalDelegate.onResizeFinished(ad);
				}
				super.onResizeFinished(ad);
			}

			@Override
			public void onClosed(AbstractAd ad) {
				reportEvent("spot_closed", null);
				if(externalDelegate != null) {
					externalDelegate.onClosed(ad);
				}
				super.onClosed(ad);
			}

			
			@Override
			public void onActionFinished(AbstractAd ad) {
				if(externalDelegate != null) {
					externalDelegate.onActionFinished(ad);
				}
				super.onActionFinished(ad);
			}

			@Override
			public boolean willBeginAction(AbstractAd ad, String destination) {
				Map<String, String> props = new HashMap<>(1);
				props.put("uri", destination);
				// The click is reported before any delegate decides, so an action that is later
				// refused is still reported as spot_clicked.
				reportEvent("spot_clicked", props);

				boolean isAllowed = super.willBeginAction(ad, destination);
				
				// If super refuses, the answer is false and the outside delegate is not asked. If
				// super allows and there is no outside delegate, the answer is true. Otherwise the
				// outside delegate's answer wins.
				return externalDelegate == null || !isAllowed ? isAllowed : externalDelegate.willBeginAction(ad, destination);
			}

			@Override
			public boolean willClose(AbstractAd ad) {
				boolean isAllowed = super.willClose(ad);
				return externalDelegate == null || !isAllowed ? isAllowed : externalDelegate.willClose(ad);
			}

			@Override
			public boolean willExpand(AbstractAd ad,
					String destinationURLString) {
				boolean isAllowed = super.willExpand(ad, destinationURLString);
				return externalDelegate == null || !isAllowed ? isAllowed : externalDelegate.willExpand(ad, destinationURLString);
			}

			@Override
			public boolean willResize(AbstractAd ad, Rect requestedFrame) {
				boolean isAllowed = super.willResize(ad, requestedFrame);
				return externalDelegate == null || !isAllowed ? isAllowed : externalDelegate.willResize(ad, requestedFrame);
			}
			
		};
		
		// Calls super directly, because this class's setDelegate only stores the outside delegate.
		super.setDelegate(internalDelegate);
	}

	@Override
	protected void processAdHTML(String adHTML) {
		// Later tags overwrite earlier ones when they carry the same attribute, and an attribute a
		// tag lacks leaves the field as it was. load() does the clearing.
		DataTagParser tagParser = new DataTagParser();
		for(DataTagParser.DataTag tag : tagParser.parse(adHTML)) {
			String t = tag.attributes.get("data-creativeid");
			if(t != null) {
				creativeId = t;
			}
			t = tag.attributes.get("data-taskid");
			if(t != null) {
				taskId = t;
			}
			t = tag.attributes.get("data-recgroup");
			if(t != null) {
				recGroup = t;
			}
		}
	}

	@Override
	public void setDelegate(AdDelegate delegate) {
		// Does not replace the intercepting delegate, and the given one receives forwarded
		// callbacks.
		this.externalDelegate = delegate;
	}
	
	public boolean isFullyVisible() {
		return this.visible && this.windowVisible;
	}

	public void load(String spotId, Map<String, String> requestParamsMap) {
		SLog.api("SASCollectorInterstitialAd.load",spotId,requestParamsMap);
		
		// Without initialization nothing is stored or requested, and only a warning is logged.
		if(SASCollector.getInstance().isInitialized()) {
			this.spotId = spotId;
			// A copy: the parameters are encoded in place, and the caller may load with the same
			// map again.
			this.requestParams = requestParamsMap == null ? null : new HashMap<>(requestParamsMap);
			// Clears the previous ad's ids so later events do not carry them until new HTML is
			// parsed.
			this.creativeId = null;
			this.taskId = null;
			this.recGroup = null;
			// The redirect task reports back through handleResult or handleError on the executor's
			// thread.
			InternalSingleton.get().getCommonExecutor().execute(new AdRequestRedirectTask(this.spotId, this));
			reportEvent("spot_requested", null);
		} else {
			SLog.w(logTag, "SASCollector is not initialized, unable to load spot.");
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only real loaded ads, not default ones, produce events, but the window flag below is
		// updated in every case.
		if(isLoaded() && !isDefaultLoaded()) {
			if(visibility == View.VISIBLE) {
				// Viewable is reported only when the window goes from hidden to shown while the
				// view itself is visible.
				if(!this.windowVisible && this.getVisibility() == View.VISIBLE) {
					reportEvent("spot_viewable", null);
				}
			} else if(this.windowVisible && this.getVisibility() == View.VISIBLE) {
				// Leaving visibility
				reportEvent("spot_closed", null);
			}
		}
		// Saved after the checks above, so they compare against the previous window state.
		this.windowVisible = visibility == View.VISIBLE;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Mirrors the window case: events fire only while the window is shown, and the flag below
		// keeps the old value until then.
		if(isLoaded() && !isDefaultLoaded() && this.getWindowVisibility() == View.VISIBLE) {
			if (visibility == View.VISIBLE && !this.visible) {
				reportEvent("spot_viewable", null);
			} else if (visibility != View.VISIBLE && this.visible) {
				reportEvent("spot_closed", null);
			}
		}
		this.visible = visibility == View.VISIBLE;
	}

	@Override
	public void handleError(MidtierServicesException ex) {
		SLog.e(ex, logTag, "Error fetching ad redirect: " + ex.getLocalizedMessage());
	}

	@Override
	public void handleResult(String redirectUri) {
		// A null or blank redirect is dropped without calling handleError.
		if(redirectUri == null || redirectUri.trim().length() == 0) {
			return;
		}
		try {
			if(requestParams != null) {
				// Values are rewritten in the load's copy of the map. With NO_PADDING, '/' to '-' and
				// '+' to '.', "ab" becomes "YWI" instead of "YWI=".
				for(Map.Entry<String, String> next : requestParams.entrySet()) {
					String encodedValue = Base64.encodeToString(next.getValue().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP)
							.replace('/', '-').replace('+', '.');
					// Put on an existing key replaces the value without a structural change, so
					// the running entrySet iteration stays valid.
					requestParams.put(next.getKey(), encodedValue);
				}
			}
			final AdRequest request = new AdRequest(redirectUri, requestParams);
			// The ad load runs on the parent activity's UI thread, and any exception there becomes
			// a MidtierServicesException passed to handleError.
			getParentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						load(request);
					} catch (Exception ex) {
						handleError(new MidtierServicesException(ex));
					}
				}
			});
		} catch (IOException e) {
			handleError(new MidtierServicesException(e));
		}
	}
		
}
