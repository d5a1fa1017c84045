package com.ralnoro.mkt.mobile.sdk.iam;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.tasks.DownloadRemoteImageTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responsible for managing rendering of in-app messages and notifications, as well as coordinating
 * interactions with application activities where appropriate.
 */
public class MobileMessageHelper implements DownloadRemoteImageTask.Callback, BaseRootView.InAppActionListener {
    private static final String LOG_TAG = MobileMessageHelper.class.getSimpleName();
    /**
     * State flow: handleInAppMessage moves IDLE to DOWNLOADING, renderInApp moves it to SHOW, and
     * action, dismissal, download failure or a render failure return it to IDLE.
     */
    private AtomicReference<IAMState> state = new AtomicReference<IAMState>(IAMState.IDLE);
    /**
     * Set only for activities without fragments. It holds the generated id of the
     * NonFragmentWrapper and is cleared on action or dismissal.
     */
    private Integer viewId = null;
    private PushData pushData = null;
    private String graphicPath = null;

    @TargetApi(Build.VERSION_CODES.O)
    private void applyNotificationChannel(Context context, Notification.Builder builder) {
        // Look up the channel configured for push notifications, if any.
        SharedPreferences prefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", 0);
        String channelId = prefs.getString("push.notification.channel.id", null);

        // getMethod throws NoSuchMethodException when the builder lacks setChannelId. That lands
        // in the catch, so the channel stays unset.
        try {
            // Check via reflection that the builder supports notification channels
            Method setChannelId = builder.getClass().getMethod("setChannelId", String.class);

            if (setChannelId == null) {
                throw new Exception("No setChannelId method found.");
            }
        } catch (Exception e) {
            // Notification channels not supported, just return
            SLog.w(LOG_TAG, "Error accessing notification channel API, support-v4 library dependency may need update.");
            return;
        }

        // If no channel was configured, use the default
        if (channelId == null) {
            SLog.d(LOG_TAG, "Using default notification channel.");
            // "miscellaneous" is the platform's default channel id.
            channelId = "miscellaneous";
        }

        // Check if the channel exists and is not set to importance NONE
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        // If the channel is missing or blocked, the builder is left without a channel. The caller
        // still posts the notification.
        if (channel == null) {
            SLog.e(LOG_TAG, "Notification channel %s not found", channelId);
            return;
        } else if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            // Channel is set to be blocked, don't attempt to show on screen
            SLog.w(LOG_TAG, "Notification channel is blocked.");
            return;
        }

        builder.setChannelId(channelId);
    }

    private boolean supportsFragments(Activity a) {
        // The fragment path needs both the Jetpack fragment library and a FragmentActivity.
        // Otherwise NonFragmentWrapper views are used.
        if (InternalSingleton.get().getAppEnvironment().hasJetpackFragments() && (a instanceof FragmentActivity)) {
            return true;
        }
        return false;
    }

    /**
     * If an in-app message view is active, remove it.
     */
    private void dismissCurrentInApp() {
        SLog.d(LOG_TAG, "Removing current in-app message.");
        // State is not changed here. The dismissal reaches onInAppMessageDismiss through the
        // fragment or wrapper, and that resets it.
        Activity a = InternalSingleton.get().getCurrentActivity();

        // Activity could have become invalid since this was first invoked, check here for now
        if (a != null) {

            // Removal steps differ based on Fragment support or not
            if (supportsFragments(a)) {
                FragmentActivity fa = (FragmentActivity) a;
                Fragment df = fa.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag");

                // The instanceof check also covers null, when no message fragment is showing.
                if (df instanceof InAppFragmentInterface)
                    ((InAppFragmentInterface) df).dismissInAppFragment();
            } else {
                if (viewId != null) {
                    // Null when the current activity is not the one the wrapper was added to.
                    NonFragmentWrapper wrapper = (NonFragmentWrapper) a.findViewById(viewId);
                    if (wrapper != null) {
                        wrapper.dismissInApp();
                    } else {
                        SLog.e(LOG_TAG, "No current in-app found by ID " + viewId);
                    }
                } else {
                    SLog.d(LOG_TAG, "No in-app active.");
                }
            }
        } else {
            SLog.w(LOG_TAG, "No current activity, unable to remove current in-app message.");
        }
    }

    /**
     * Render the already downloaded artifacts into the correct container.
     */
    private void renderInApp() {
        SLog.d(LOG_TAG, "Rendering in-app message.");
        Activity a = InternalSingleton.get().getCurrentActivity();

        if (a != null) {
            if (supportsFragments(a)) {
                // If the activity we have is participating in Fragments, then use them to render the message
                FragmentActivity fa = (FragmentActivity) a;
                // The tag lookup keeps a second call, e.g. from notifyActivityResume, from adding
                // another dialog.
                Fragment df = fa.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag");

                // Check if the Fragment has already been set into the UI
                if (df == null) {
                    SLog.d(LOG_TAG, "Adding new fragment for in-app message.");

                    InAppFragmentInterface fragmentInterface = null;
                    // Only the large and small templates render. Any other template resets to IDLE
                    // so the next message can be taken.
                    if ("creative.mobileInAppMessage.large".equals(pushData.template)) {
                        fragmentInterface = new LargeMessageFragmentX();
                    } else if ("creative.mobileInAppMessage.small".equals(pushData.template)) {
                        fragmentInterface = new SmallMessageFragmentX();
                    } else {
                        SLog.e(LOG_TAG, "Unexpected in-app message template: " + pushData.template);
                        state.set(IAMState.IDLE);

                        return;
                    }

                    // The listener lives in a fragment field and is lost when the fragment is
                    // recreated, so the existing-fragment branch below attaches it again.
                    fragmentInterface.setInAppActionListener(this);
                    Bundle b = new Bundle();
                    // The message is serialized into the arguments so the fragment can rebuild it
                    // after recreation.
                    b.putString("push_data", InternalSingleton.get().getJsonHandler().toJson(pushData));
                    b.putString("bmp_parcel", graphicPath);

                    fragmentInterface.setArguments(b);
                    fragmentInterface.showInAppFragment(fa.getSupportFragmentManager());
                    state.set(IAMState.SHOW);
                } else {
                    SLog.d(LOG_TAG, "Fragment already rendered: " + df.getClass().getName());
                    if (df instanceof InAppFragmentInterface) {
                        ((InAppFragmentInterface) df).setInAppActionListener(this);
                        state.set(IAMState.SHOW);
                    } else {
                        SLog.e(LOG_TAG, "Unexpected fragment class: " + df.getClass().getName());
                        state.set(IAMState.IDLE);
                    }
                }
            } else {
                try {
                    // If the activity is not participating in Fragments, we have to fake it using custom views
                    NonFragmentWrapper wrapper = null;

                    if (viewId != null) {
                        wrapper = (NonFragmentWrapper) a.findViewById(viewId);
                    }

                    // Check if the fake Fragment wrapper has already been set into the UI
                    if (wrapper == null) {
                        SLog.d(LOG_TAG, "Rendering new non-fragment in-app.");
                        wrapper = new NonFragmentWrapper(a, pushData, graphicPath);
                        // The generated id is kept so later calls find this wrapper instead of
                        // adding a second one.
                        viewId = wrapper.getId();
                        wrapper.setInAppActionListener(this);
                        a.addContentView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // Focus lets the wrapper's key listener receive the back key.
                        wrapper.requestFocus();

                        state.set(IAMState.SHOW);
                    } else {
                        SLog.d(LOG_TAG, "Non-fragment in-app already rendered: " + viewId);
                        state.set(IAMState.SHOW);
                    }
                } catch (Exception e) {
                    SLog.w(LOG_TAG, "Failed to render IAM: " + e.getMessage());
                    state.set(IAMState.IDLE);
                }
            }
        } else {
            SLog.w(LOG_TAG, "Current Activity is no longer valid, unable to render IAM");
            state.set(IAMState.IDLE);
        }
    }

    private void showNotification(Context context, PushData pushData, String spotId) {
        if (context == null) {
            SLog.e(LOG_TAG, "Null context passed to showNotification.");
            return;
        }
        // The cast keeps the low 32 bits of the milliseconds, so the id may be negative; e.g. 2^32
        // + 5 becomes 5. It doubles as the PendingIntent request code. Two notifications in the
        // same millisecond share an id, and the later one replaces the earlier.
        int notificationId = (int)System.currentTimeMillis();
        Notification.Builder notBuilder;

        SharedPreferences prefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", 0);
        ApplicationInfo appInfo;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            SLog.e(LOG_TAG, "Error loading application info: " + e.getMessage());
            return;
        }

        // The icon defaults to the app icon. A color of 0 means no tint is set.
        int icon = prefs.getInt("mobile.message.icon.resource", appInfo.icon);
        int colorResId = prefs.getInt("mobile.message.icon.color.resource", 0);

        notBuilder = new Notification.Builder(context);

        Notification.Style style = null;
        // If there was a graphic, create a Style that features the graphic
        if (pushData.content.graphic != null && pushData.content.graphic.trim().length() != 0) {
            try {
                // If the graphic cannot be decoded, no notification is posted at all.
                Bitmap bmp = BitmapFactory.decodeFile(pushData.content.graphic);
                if (bmp != null) {
                    Notification.BigPictureStyle bigPic = new Notification.BigPictureStyle().bigPicture(bmp)
                            .bigLargeIcon((Bitmap)null).setSummaryText(pushData.content.body);

                    style = bigPic;
                    notBuilder.setLargeIcon(bmp);

                    if (pushData.content.title != null) {
                        // The style setters return the same object, so the title still applies to
                        // the style already stored.
                        bigPic = bigPic.setBigContentTitle(pushData.content.title);
                    }
                } else {
                    SLog.e(LOG_TAG, "Error loading notification graphic");
                    return;
                }
            } catch (Exception e) {
                SLog.e(LOG_TAG, "Error loading notification graphic: " + e.getClass().getSimpleName() + " " + e.getMessage());
                return;
            }
        } else {
            // If there is no graphic, just create a Style that shows the body of the message
            Notification.BigTextStyle bigText = new Notification.BigTextStyle().bigText(pushData.content.body);
            style = bigText;

            if (pushData.content.title != null) {
                bigText = bigText.setBigContentTitle(pushData.content.title);
            }
        }

        notBuilder.setStyle(style);
        notBuilder.setSmallIcon(icon);

        // If a title was provided in the message, use it, otherwise use the app name
        if (pushData.content.title != null) {
            notBuilder.setContentTitle(pushData.content.title);
        } else {
            // Falls back to the app label when the message has no title.
            notBuilder.setContentTitle(context.getPackageManager().getApplicationLabel(appInfo));
        }

        notBuilder.setContentText(pushData.content.body);
        notBuilder.setAutoCancel(true);
        notBuilder.setShowWhen(true);

        if (colorResId != 0) {
            notBuilder.setColor(context.getColor(colorResId));
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // The messaging delegate may supply an Intent for the first action's link. A null result
        // keeps the app's launch Intent.
        if (pushData.actions != null && pushData.actions.length != 0 && pushData.actions[0].link != null && InternalSingleton.get().getMobileMessagingDelegate2() != null) {
            Intent intent = InternalSingleton.get().getMobileMessagingDelegate2().getNotificationIntent(pushData.actions[0].link);
            if (intent != null) {
                launchIntent = intent;
            } else {
                SLog.i(LOG_TAG, "No Notification Intent provided by MobileMessagingDelegate, notification will open default launch Intent for app");
            }
        }

        // The ids travel with the Intent so the component that is opened can report which message
        // was tapped.
        launchIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID, notificationId);
        launchIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID, pushData.creativeId);
        launchIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID, pushData.taskId);
        launchIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_EVENT_ID, pushData.eventId);
        launchIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID, spotId);

        // Attach the first action's event and link
        if (pushData.actions != null && pushData.actions.length > 0) {
            SLog.d(LOG_TAG, "Adding action: %s %s", pushData.actions[0].event, pushData.actions[0].link);
            launchIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID, pushData.actions[0].event);
            launchIntent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK, pushData.actions[0].link);
        } else {
            SLog.w(LOG_TAG, "No actions in message.");
        }

        // Log which extras we're going to send along to application receiving the intent
        for (String key : launchIntent.getExtras().keySet()) {
            SLog.d(LOG_TAG, "Outbound Intent extra: %s=%s", key, launchIntent.getExtras().get(key));
        }

        // The stack builder object will contain an artificial back stack for the
        // started Activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Add the intent, which inflates the back stack
        stackBuilder.addNextIntent(launchIntent);
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        notBuilder.setContentIntent(resultPendingIntent);

        // Apply the notification channel where supported
        applyNotificationChannel(context, notBuilder);

        NotificationManager notManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notManager.notify(notificationId, notBuilder.build());
    }

    @Override
    public void downloadComplete(String path) {
        // Stored before posting to the UI thread so renderInApp uses this path.
        this.graphicPath = path;

        InternalSingleton.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // pushData can be cleared by an action or dismissal before this runs.
                    if (pushData == null) {
                        SLog.w(LOG_TAG, "In-app data no longer valid, unable to render.");
                        return;
                    }

                    renderInApp();
                } catch (Exception e) {
                    SLog.e(LOG_TAG, "Error rending in-app in UI thread: " + e.getMessage());
                }
            }
        });

        // spot_viewable is recorded when the download finishes, regardless of whether rendering
        // then succeeds.
        SASCollector.getInstance().addAppEvent("spot_viewable", getEventData());
    }

    @Override
    public void downloadFailure(String message) {
        // Resetting to IDLE lets later messages be accepted.
        state.set(IAMState.IDLE);
    }

    public Map<String, String> getEventData() {
        Map<String, String> eventData = new HashMap<String, String>();
        if (pushData != null) {
            eventData.put("creative_id", pushData.creativeId);
            eventData.put("task_id", pushData.taskId);
            // Combines the application id and template; e.g. "app1" and
            // "creative.mobileInAppMessage.small" give "app1_creative.mobileInAppMessage.small".
            eventData.put("spot_id", String.format("%s_%s", SASCollector.getInstance().getApplicationID(), pushData.template));
            eventData.put("event_id", pushData.eventId);
        } else {
            SLog.e(LOG_TAG, "Unable to gather event data, current PushData not available.");
        }
        return eventData;
    }

    /**
     * Returns the current state of the Mobile Message capability.
     */
    public IAMState getIAMState() {
        return state.get();
    }

    /**
     * Invoked from the Collector in order to direct the making of an in-app message.
     * @return True if the in-app message graphic download was started, false otherwise.
     */
    public boolean handleInAppMessage(Context context, PushData pushData, String spotId) {
        // Only one message at a time. Requests arriving while downloading or showing are dropped
        // and return false.
        if (state.get() != IAMState.IDLE) {
            SLog.w(LOG_TAG, "Ignoring in-app message request, IAM state is " + state.get());
            return false;
        }

        Activity a = InternalSingleton.get().getCurrentActivity();

        // Activity could have become invalid since this was first invoked, check here for now
        if (a != null && pushData.content != null && pushData.content.graphic != null) {
            // The message is stored before the download starts so downloadComplete can find it.
            this.pushData = pushData;
            state.set(IAMState.DOWNLOADING);
            InternalSingleton.get().getCommonExecutor().execute(
                    new DownloadRemoteImageTask(this.pushData.content.graphic, this)
            );
            return true;
        } else {
            SLog.i(LOG_TAG, "No current activity, unable to show mobile message");
        }

        return false;
    }

    /**
     * Invoked from the Collector in order to show a push notification when no activity is in focus.
     */
    public void handlePushNotification(Context context, final PushData pushData, final Map<String, String> data) {

        // Notifications are shown only when no activity is current. A push that arrives in the
        // foreground is ignored.
        if (InternalSingleton.get().getCurrentActivity() == null) // app closed or no app activity running
        {
            if (pushData.content.graphic != null && pushData.content.graphic.trim().length() > 0) {
                InternalSingleton.get().getCommonExecutor().execute(
                        new DownloadRemoteImageTask(pushData.content.graphic, new DownloadRemoteImageTask.Callback() {
                            @Override
                            public void downloadComplete(String localPath) {
                                // This replaces the caller's graphic URL with the downloaded local
                                // path, which showNotification then decodes.
                                pushData.content.graphic = localPath;
                                String spotId = data.get("spot_id");
                                // The application context is used because this callback runs after
                                // the caller has returned.
                                showNotification(InternalSingleton.get().getApplication(), pushData, spotId);
                            }

                            @Override
                            public void downloadFailure(String message) {
                                SLog.e(LOG_TAG, "Error during notification graphic download: " + message);
                            }
                        })
                );
            } else {
                String spotId = data.get("spot_id");
                showNotification(context, pushData, spotId);
            }

            // spot_viewable is recorded at once, before any graphic download completes and even if
            // it fails.
            SASCollectorEvent event = new SASCollectorEvent("spot_viewable", data);
            InternalSingleton.get().addAppEventInternal(event, MobileEvent.SessionIndicator.NO_NEW_SESSION);
        } else {
            SLog.d(LOG_TAG, "Ignoring push notification, app is in focus.");
        }
    }

    public void notifyActivityPaused(Activity a) {

        // Activity manipulation due to configuration change should be ignored
        if (!a.isChangingConfigurations()) {
            String prop = InternalSingleton.get().getConfigurationOption("dismiss.in-app.on.activity.pause", Boolean.FALSE.toString());

            // Defaults to false. Only "true", in any case, enables dismissal on pause.
            if (Boolean.parseBoolean(prop)) {
                dismissCurrentInApp();
            }
        } else {
            SLog.d(LOG_TAG, "Configuration change.");
        }
    }

    public void notifyActivityResume(Activity a) {

        // If an in-app message was waiting to be rendered, do it here
        if (state.get() == IAMState.SHOW && pushData != null) {
            renderInApp();
        }
    }

    /**
     * Invoked from the rendered IAM view when an action is taken by the user.
     */
    @Override
    public void onInAppMessageAction(BaseRootView view, String event, String link) {
        SLog.d(LOG_TAG, "In-app message action: " + event + " " + link);

        try {
            Map<String, String> eventData = getEventData();
            // getEventData returns a new map each time, so adding "uri" affects only this event.
            eventData.put("uri", link);

            SASCollector.getInstance().addAppEvent(event, eventData);

            // Notify the messaging delegate, if one is set
            if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
                SASCollector.getInstance().getMobileMessagingDelegate2().action(link, SASMobileMessagingDelegate2.SASMobileMessageType.IN_APP_MESSAGE);
            }
        } finally {
            // The finally block resets even if reporting throws, so the helper never stays in
            // SHOW.
            pushData = null;
            graphicPath = null;
            viewId = null;
            state.set(IAMState.IDLE);
        }
    }

    /**
     * Invoked from the rendered IAM view when the message is dismissed by the user.
     */
    @Override
    public void onInAppMessageDismiss() {
        SLog.d(LOG_TAG, "In-app message dismissed.");
        try {

            // Notify the messaging delegate, if one is set
            if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
                SASCollector.getInstance().getMobileMessagingDelegate2().dismissed();
            }

            Map<String, String> data = getEventData();
            SASCollector.getInstance().addAppEvent(pushData.dismissEvent, data);
        } finally {
            // Cleared in finally for the same reason as in onInAppMessageAction.
            pushData = null;
            graphicPath = null;
            viewId = null;
            state.set(IAMState.IDLE);
        }
    }

    public enum IAMState {
        /**
         * Indicates Mobile Message capability is idle, the most likely starting state and the state when the Mobile Message is not currently in-use.
         */
        IDLE,
        /**
         * Indicates that Mobile Message asset download is currently in progress.
         */
        DOWNLOADING,
        /**
         * Indicates that Mobile Message asset download has completed, and the in-app message is being or has been shown to the user.
         */
        SHOW
    }
}
