/*
 * Ad view that resolves a named spot to an ad URL in the background, loads that ad and reports its
 * life cycle as app events. load records the spot, clears the creative identifiers and starts an
 * AdRequestRedirectTask, whose outcome arrives in handleResult, which loads the URL on the UI
 * thread, or in handleError, which reports a load failure. processAdHTML fills creativeId, taskId
 * and recGroup from data tags so that later events carry them. An internal AdDelegate installed on
 * the base class tracks load, failure and click events and forwards the callbacks it overrides to
 * the delegate set by the app. Two flags, one for the view and one for its window, decide when
 * spot_viewable and spot_closed are tracked.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.tasks.AdRequestRedirectTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SASCollectorAd extends Ad implements AdRequestRedirectTask.ResultHandler {
    
    private final String logTag = SASCollectorAd.class.getSimpleName();
    /**
     * Shared by all instances: null until the first constructor runs, then whether
     * InterstitialWebActivity is declared in the manifest, so the package manager is asked only
     * once per process.
     */
    private static Boolean iaActivityRegistered = null;

    /**
     * Both flags start true, so a new ad counts as fully visible until a visibility change says
     * otherwise.
     */
    private boolean visible = true;
    private boolean windowVisible = true;

    private String spotId = null;
    private String creativeId = null;
    private String taskId = null;
    private String recGroup = null;
    /**
     * A copy of the caller's parameters; handleResult overwrites its values with their encoded
     * form.
     */
    private Map<String, String> customParams = null;

    /**
     * delegate is the app's listener stored by setDelegate, while internalDelegate is the wrapper
     * the base class actually calls.
     */
    private AdDelegate delegate = null;
    private AdDelegate internalDelegate = null;

    public SASCollectorAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupIADelegate(context);
    }

    public SASCollectorAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupIADelegate(context);
    }

    public SASCollectorAd(Context context) {
        super(context);
        setupIADelegate(context);
    }

    /**
     * Adds whichever of the spot, creative, task and recommendation group ids are set to the given
     * map, creating a map when none is passed, and records the event through SASCollector; a map
     * that is passed in is changed in place.
     */
    private void trackEvent(String spotEvent, Map<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        
        if (spotId != null) {
            params.put("spot_id", spotId);
        }
        
        if (creativeId != null) {
            params.put("creative_id", creativeId);
        }
        
        if (taskId != null) {
            params.put("task_id", taskId);
        }
        
        if (recGroup != null) {
            params.put("rec_group", recGroup);
        }
        
        SASCollector.getInstance().addAppEvent(spotEvent, params);
    }
    
    private void setupIADelegate(Context context) {
    	if (iaActivityRegistered == null) {
	        try {
	            ComponentName iaActivity = new ComponentName(context, InterstitialWebActivity.class);
	            PackageManager pm = context.getPackageManager();
	            // getActivityInfo throws NameNotFoundException when the activity is not declared,
	            // which is how the check tells the two cases apart.
	            pm.getActivityInfo(iaActivity, 0);
	            iaActivityRegistered = true;
	        } catch (PackageManager.NameNotFoundException nnfe) {
	            SLog.i(logTag, String.format("%s activity is not registered, defaulting to external browser for click through.", 
	                    InterstitialWebActivity.class.getSimpleName()));
	            iaActivityRegistered = false;
	        }
    	}
    	
    	// If the interstitial web activity is not registered, make sure default is to launch an external
    	// app/browser for any click throughs.
    	this.setActionInBrowser(!iaActivityRegistered);
        
        // Notification callbacks forward to the app delegate first and then to AdDelegate's own
        // version; each will* callback asks the base version first and consults the app delegate
        // only if that returned true, so a false from either cancels the step.
        internalDelegate = new AdDelegate() {
            
            @Override
            public void onActionFinished(AbstractAd ad) {
                if (delegate != null) {
                    delegate.onActionFinished(ad);
                }
                super.onActionFinished(ad);
            }

            @Override
            public void onClosed(AbstractAd ad) {
                if (delegate != null) {
                    delegate.onClosed(ad);
                }
                super.onClosed(ad);
            }

            @Override
            public void onDefaultLoaded(AbstractAd ad) {
                SLog.d(logTag, "Default Ad loaded: " + spotId);
                // A default ad is tracked as spot_default_delivered rather than spot_change, and
                // the visibility handlers ignore default ads.
                trackEvent("spot_default_delivered", null);
                
                if (delegate != null) {
                    delegate.onDefaultLoaded(ad);
                }
                super.onDefaultLoaded(ad);
            }

            @Override
            public void onExpandFinished(AbstractAd ad) {
                if (delegate != null) {
                    delegate.onExpandFinished(ad);
                }
                super.onExpandFinished(ad);
            }

            @Override
            public void onLoadFailed(AbstractAd ad, int errorCode, String errorDescription, String detail) {
                SLog.d(logTag, "Ad Load failed: " + spotId);
                trackEvent("spot_failed", null);
                
                if (delegate != null) {
                    delegate.onLoadFailed(ad, errorCode, errorDescription, detail);
                }
                super.onLoadFailed(ad, errorCode, errorDescription, detail);
            }

            @Override
            public void onLoaded(AbstractAd ad) {
                SLog.d(logTag, "Ad loaded: " + spotId);
                trackEvent("spot_change", null);
                
                if (delegate != null) {
                    delegate.onLoaded(ad);
                }
                
                super.onLoaded(ad);
                
                // Visibility changes before the ad is loaded are not tracked,
                // so report the viewable event here.
                if (isFullyVisible()) {
                    // Tracking event
                    trackEvent("spot_viewable", null);
                }
            }

            @Override
            public void onResizeFinished(AbstractAd ad) {
                if (delegate != null) {
                    delegate.onResizeFinished(ad);
                }
                super.onResizeFinished(ad);
            }

            @Override
            public boolean willBeginAction(AbstractAd ad, String actionURL) {
                // Tracking event
                Map<String, String> params = new HashMap<>(1);
                params.put("uri", actionURL);
                
                trackEvent("spot_clicked", params);
                
                boolean ret = super.willBeginAction(ad, actionURL);
                if (delegate != null && ret) {
                    ret = delegate.willBeginAction(ad, actionURL);
                }
                return ret;
            }

            @Override
            public boolean willClose(AbstractAd ad) {
                boolean ret = super.willClose(ad);
                if (delegate != null && ret) {
                    ret = delegate.willClose(ad);
                }
                return ret;
            }

            @Override
            public boolean willExpand(AbstractAd ad, String html) {
                boolean ret = super.willExpand(ad, html);
                if (delegate != null && ret) {
                    ret = delegate.willExpand(ad, html);
                }
                return ret;
            }

            @Override
            public boolean willResize(AbstractAd ad, Rect resizeDimensions) {
                boolean ret = super.willResize(ad, resizeDimensions);
                if (delegate != null && ret) {
                    ret = delegate.willResize(ad, resizeDimensions);
                }
                return ret;
            }

        };

        // The base class keeps this wrapper; setDelegate is overridden below, so later calls
        // replace only the app delegate.
        super.setDelegate(internalDelegate);
    }
    
    /**
     * Reports a failed redirect lookup to the base class's delegate with error code 0: a 404 code
     * in the error data becomes "Spot Not Found", and any other code "Unable to load spot".
     */
    @Override
    public void handleError(MidtierServicesException error) {
        SLog.e(error, logTag, "Error fetching ad redirect: " + error.getLocalizedMessage());
        if (error.getErrorData().getCode() == 404) {
            super.delegate.get().onLoadFailed(this, 0, "Spot Not Found", null);
        } else {
            super.delegate.get().onLoadFailed(this, 0, "Unable to load spot", null);
        }
    }

    @Override
    public void handleResult(final String spotUrl) {
        SLog.d(logTag, "Loading ad redirect: " + spotUrl);
        // A null or blank redirect fails the load; the internal delegate tracks spot_failed.
        if (spotUrl == null || spotUrl.trim().length() == 0) {
            super.delegate.get().onLoadFailed(this, 0, "Invalid Ad Redirect.", null);
        } else {

            try {
                // Base64-encode the custom parameters before adding them to the
                // ad request.
                if (customParams != null) {
                    
                    Iterator<Map.Entry<String, String>> it = customParams.entrySet().iterator();
                    
                    while(it.hasNext()) {
                        Map.Entry<String, String> pair = it.next();
                        
                        String unencoded = pair.getValue();
                        // getBytes uses the platform's default charset.
                        byte[] bytes = unencoded.getBytes();
                        // NO_PADDING drops the trailing '=' signs and NO_WRAP keeps the result on
                        // one line, e.g. "hi" encodes to "aGk=" and is stored as "aGk".
                        String encoded = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
                        
                        // Replace '/' and '+' with '-' and '.' respectively.
                        encoded = encoded.replace('/', '-');
                        encoded = encoded.replace('+', '.');
                        
                        // Replacing the value of a key that already exists during iteration does
                        // not change the map's structure, so the iterator stays valid.
                        customParams.put(pair.getKey(), encoded);
                    }
                }

                final AdRequest ar = new AdRequest(spotUrl, customParams);

                // load runs on the parent activity's UI thread, and an exception thrown there is
                // turned into a handleError call on that thread.
                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            load(ar);
                        } catch(Exception e) {
                            handleError(new MidtierServicesException(e));
                        }
                    }
                });
            } catch (IOException io) {
                handleError(new MidtierServicesException(io));
            }
        }
    }
    
    public boolean isFullyVisible() {
        return visible && windowVisible;
    }
    
    public void load(String spotName, Map<String, String> params) {
        SLog.api("SASCollectorAd.load", spotName, params);

        // Before SASCollector is initialized nothing is tracked and no request is made.
        if (!SASCollector.getInstance().isInitialized()) {
            SLog.w(logTag, "SASCollector is not initialized, unable to load spot.");
            return;
        }

        spotId = spotName;
        // A copy: the parameters are encoded in place, and the caller may load with the same map again.
        customParams = params == null ? null : new HashMap<>(params);

        // Reset creative, task and recommendation group ids.
        creativeId = null;
        // Cleared so that events for the new spot don't carry the previous creative's ids until
        // processAdHTML supplies new ones.
        taskId = null;
        recGroup = null;

        trackEvent("spot_requested", null);

        // This view is passed to the task as its ResultHandler, so the outcome comes back through
        // handleResult or handleError.
        InternalSingleton.get().getCommonExecutor().execute(new AdRequestRedirectTask(spotId, this), true);
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only a loaded, non-default ad is tracked, and only while the view itself is VISIBLE: the
        // window hiding after being visible tracks spot_closed, and the window reappearing after
        // being hidden tracks spot_viewable.
        if(isLoaded() && !isDefaultLoaded()) {
            if(visibility != View.VISIBLE) {
                if(windowVisible) {
                    if(getVisibility() == View.VISIBLE) {
                        trackEvent("spot_closed", null);
                    }
                }
            } else if(visibility == View.VISIBLE && !windowVisible) {
                if(getVisibility() == View.VISIBLE) {
                    trackEvent("spot_viewable", null);
                }
            }
        }
        
        // Updated even when no ad is loaded, so the isFullyVisible check in onLoaded sees the
        // current window state.
        windowVisible = visibility == View.VISIBLE;
    }
    
    @Override
    protected void processAdHTML(String adHTML) {
        SLog.d(logTag, "Processing Ad content: %s", adHTML);

        List<DataTagParser.DataTag> dtLists = new DataTagParser().parse(adHTML);
        for(DataTagParser.DataTag dt : dtLists) {
            Set<Map.Entry<String, String>> entries = dt.attributes.entrySet();
            for(Map.Entry<String, String> entry : entries) {
                SLog.d(logTag, "Data tag attribute: " + entry.getKey() + "=" + entry.getValue());
            }

            // Keys keep the data- prefix from DataTagParser; across several tags a later value
            // overwrites an earlier one, and a tag lacking the attribute leaves the earlier value
            // in place.
            String creativeId = dt.attributes.get("data-creativeid");
            if(creativeId != null) {
                this.creativeId = creativeId;
            }

            String taskId = dt.attributes.get("data-taskid");
            if(taskId != null) {
                this.taskId = taskId;
            }

            String recGroup = dt.attributes.get("data-recgroup");
            if (recGroup != null) {
                this.recGroup = recGroup;
            }
        }
    }
    
    @Override
    public void setDelegate(AdDelegate delegate) {
        // Only the app's listener is stored; the base class keeps calling internalDelegate, which
        // forwards to it.
        this.delegate = delegate;
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Changes count only for a loaded, non-default ad in a visible window; INVISIBLE and GONE
        // both count as hidden, so VISIBLE to GONE tracks spot_closed, GONE back to VISIBLE tracks
        // spot_viewable, and GONE to INVISIBLE tracks nothing.
        if(isLoaded() && !isDefaultLoaded() && getWindowVisibility() == View.VISIBLE) {
            if(visibility == View.VISIBLE && !visible) {
                
                // Tracking event
                trackEvent("spot_viewable", null);
                
            } else if (visibility != View.VISIBLE && visible) {
                
                // Tracking event
                trackEvent("spot_closed", null);
            }
        }
        
        // Recorded even when nothing was tracked, so the next change and isFullyVisible compare
        // against the current state.
        visible = visibility == View.VISIBLE;
    }
    
}
