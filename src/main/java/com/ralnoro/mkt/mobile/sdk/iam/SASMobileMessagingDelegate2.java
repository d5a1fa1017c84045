package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Intent;

/**
 * The host app's part in mobile messages: it handles an action's link, hears of a dismissed
 * message, and may give the intent a notification opens.
 */
public interface SASMobileMessagingDelegate2 {

    enum SASMobileMessageType { PUSH_NOTIFICATION, IN_APP_MESSAGE }

    void action(String link, SASMobileMessageType type);

    void dismissed();

    /** The intent a tap on the notification starts, or null for the app's launch intent. */
    Intent getNotificationIntent(String link);
}
