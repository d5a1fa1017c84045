/*
 * Robolectric tests of push notifications and in-app messages. Each test serves a folder of test
 * images from a TagServer and configures and initializes the collector with a delegate that
 * records its calls. It then feeds handleMobileMessage a MobileMessage JSON built by message().
 * Push tests inspect the posted notification and open its content intent in MainActivity. In-app
 * tests show the large and small templates either over MainActivity, where the message lives in a
 * fragment, or over a plain Activity, where a wrapper view holds it. They click tagged buttons,
 * then check the events on the server and the exact list of delegate calls.
 */
package com.ralnoro.mkt.mobile.sdk;

import static com.ralnoro.mkt.mobile.sdk.SASCollectorTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.ralnoro.mkt.mobile.sdk.iam.LargeIAMRootView;
import com.ralnoro.mkt.mobile.sdk.iam.NonFragmentWrapper;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.iam.SmallIAMRootView;

import dk.solnetra.drb.plain.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.TagServer;

/** Push notifications and in-app messages, with their graphics from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MobileMessagesTest {
    private final SASCollector collector = SASCollector.getInstance();
    private final List<String> delegateCalls = new ArrayList<>();
    private TagServer server;

    @Before
    public void start() throws Exception {
        // The served folder is the one holding the scanner test image two-words.png, so a
        // message's graphic can point at /files/two-words.png on this server.
        File graphics = new File(getClass().getResource("/scanner/two-words.png").toURI()).getParentFile();
        server = new TagServer(0, null, null, graphics.toPath(), 30, 240);
        Device.setUp(RuntimeEnvironment.getApplication());
        collector.setTagServer(server.url());
        collector.setTenantID("tenant1");
        collector.setApplicationID("bank-app");
        // Every delegate call is recorded as a string so tests can compare the whole list at once.
        // getNotificationIntent returns null, so a notification opens the app's launch intent.
        collector.setMobileMessagingDelegate2(new SASMobileMessagingDelegate2() {
            @Override
            public void action(String link, SASMobileMessageType type) {
                delegateCalls.add("action " + link + " " + type);
            }

            @Override
            public void dismissed() {
                delegateCalls.add("dismissed");
            }

            @Override
            public Intent getNotificationIntent(String link) {
                return null;
            }
        });
        collector.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        collector.shutdown();
        server.stop();
        ReflectionHelpers.setStaticField(SASCollector.class, "instance", null);
    }

    private String message(String template, boolean graphic) {
        // With graphic false, content.graphic is left out entirely, and the push tests expect
        // BigTextStyle instead of BigPictureStyle. The two actions send offer_opened and
        // offer_later, and dismissEvent names the event the close button sends.
        return "{\"template\":\"" + template + "\",\"creativeId\":\"c1\",\"taskId\":\"t1\",\"eventId\":\"e1\","
            + "\"dismissEvent\":\"offer_dismissed\",\"content\":{" + (graphic ? "\"graphic\":\"" + server.url() + "/files/two-words.png\"," : "")
            + "\"title\":\"Offer\",\"body\":\"Save 10% on transfers\",\"titleFont\":{\"color\":\"#000000\",\"style\":\"bold\",\"size\":18},"
            + "\"bodyFont\":{\"color\":\"#333333\",\"style\":\"normal\",\"size\":14},\"background\":{\"color\":\"#FFFFFF\",\"border\":true,\"borderColor\":\"#0D3B66\"}},"
            + "\"actions\":[{\"label\":\"Open\",\"link\":\"https://bank.example/offer\",\"event\":\"offer_opened\"},"
            + "{\"label\":\"Later\",\"link\":\"https://bank.example/later\",\"event\":\"offer_later\"}]}";
    }

    private List<String> types() {
        return server.events().stream().map(e -> e.get("eventType").getAsString()).collect(Collectors.toList());
    }

    private JsonObject event(String type) throws Exception {
        // Waits through SASCollectorTest.await until an event of this type arrives, then returns
        // the first one. The failure label lists the types present when the wait began.
        await(type + " on the server: " + types(), () -> types().contains(type));
        return server.events().stream().filter(e -> e.get("eventType").getAsString().equals(type)).findFirst().get();
    }

    private List<Notification> notifications() {
        // Robolectric's shadow of the notification manager returns every notification the
        // collector posted.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void pushWithAGraphicIsShownAndItsClickTracked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The channel must exist before the collector posts to it. setPushNotificationChannelId
        // then selects it, and getChannelId checks this below.
        app.getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_DEFAULT));
        collector.setPushNotificationChannelId("offers");
        collector.setMobileMessagingIcon(android.R.drawable.ic_dialog_info);
        collector.setMobileMessagingIconColor(android.R.color.holo_blue_dark);
        Bundle push = new Bundle();
        // This test uses the Bundle form of handleMobileMessage, while the other tests pass a Map.
        push.putString("MobileMessage", message("creative.pushNotification", true));
        assertTrue(collector.handleMobileMessage(push));
        await("notification", () -> !notifications().isEmpty());

        Notification notification = notifications().get(0);
        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Save 10% on transfers", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A graphic gives BigPictureStyle, which is read back as the class name stored in
        // EXTRA_TEMPLATE.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("offers", notification.getChannelId());
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        // The notification colour is the resolved value of the colour resource, not the resource
        // id that was passed in.
        assertEquals(app.getColor(android.R.color.holo_blue_dark), notification.color);
        // spot_id joins the application id and the template with an underscore: bank-app, then _,
        // then creative.pushNotification.
        assertEquals("bank-app_creative.pushNotification", event("spot_change").getAsJsonObject("eventAttributes").get("spot_id").getAsString());

        // The content intent's saved intent is what a tap would start. Creating MainActivity with
        // that intent is what this test expects to produce the offer_opened event.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, opened).create();
        JsonObject click = event("offer_opened");
        assertEquals("c1", click.getAsJsonObject("eventAttributes").get("creative_id").getAsString());
        // Only the end of uri is checked, so any text before the action's link still passes.
        assertTrue(click.getAsJsonObject("eventAttributes").get("uri").getAsString().endsWith("https://bank.example/offer"));
    }

    @Test
    public void pushWithoutAGraphicShowsItsText() throws Exception {
        assertTrue(collector.handleMobileMessage(Map.of("MobileMessage", message("creative.pushNotification", false))));
        await("notification", () -> !notifications().isEmpty());

        Notification notification = notifications().get(0);
        // With no graphic the body goes into EXTRA_BIG_TEXT under BigTextStyle.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Save 10% on transfers", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // event() fails unless spot_viewable reaches the server.
        event("spot_viewable");
    }

    private View shown(Activity activity, Object tag) throws Exception {
        // A one-slot array lets the polling lambda hand the found view back.
        View[] found = new View[1];
        await("message view " + tag, () -> {
            View root = activity.getWindow().getDecorView();
            // On MainActivity, a DialogFragment that has a dialog draws in its own window, so the
            // search moves to that dialog's decor view, and the last such fragment wins. A plain
            // Activity is searched only through its own window.
            for (androidx.fragment.app.Fragment f : activity instanceof MainActivity
                    ? ((MainActivity) activity).getSupportFragmentManager().getFragments() : new ArrayList<androidx.fragment.app.Fragment>()) {
                if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                    root = ((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView();
                }
            }
            found[0] = root.findViewWithTag(tag);
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void largeInAppMessageOverMainActivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        collector.handleMobileMessage(Map.of("MobileMessage", message("creative.mobileInAppMessage.large", true)));
        // TAG_BUTTON[1] tags the second action, Later, whose event and link the asserts below
        // expect.
        shown(activity, LargeIAMRootView.TAG_BUTTON[1]).performClick();

        JsonObject later = event("offer_later");
        assertEquals("https://bank.example/later", later.getAsJsonObject("eventAttributes").get("uri").getAsString());
        event("spot_viewable");
        // A single delegate call: the action click reports its link with IN_APP_MESSAGE, and no
        // dismissed call follows it.
        assertEquals("[action https://bank.example/later IN_APP_MESSAGE]", delegateCalls.toString());
    }

    @Test
    public void largeInAppMessageWithFourActionsAndBadColorsShowsThreeButtons() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four actions with colours that are not valid (#12 and bluish), a graphic border with no
        // colour, and three actions without a link. The message has to show anyway.
        collector.handleMobileMessage(Map.of("MobileMessage", "{\"template\":\"creative.mobileInAppMessage.large\","
            + "\"creativeId\":\"c4\",\"taskId\":\"t4\",\"content\":{\"graphic\":\"" + server.url() + "/files/two-words.png\","
            + "\"title\":\"Pick one\",\"graphicBorder\":{\"border\":true}},\"actions\":["
            + "{\"label\":\"One\",\"event\":\"pick_1\",\"background\":{\"color\":\"#12\",\"border\":true}},"
            + "{\"label\":\"Two\",\"event\":\"pick_2\",\"font\":{\"color\":\"bluish\",\"size\":12}},"
            + "{\"label\":\"Three\",\"link\":\"https://bank.example/3\",\"event\":\"pick_3\"},"
            + "{\"label\":\"Four\",\"event\":\"pick_4\"}]}"));
        View third = shown(activity, LargeIAMRootView.TAG_BUTTON[2]);
        // The button row has three children, so the fourth action is not shown.
        assertEquals(3, ((ViewGroup) third.getParent()).getChildCount());
        third.performClick();

        event("pick_3");
        // Only the third action has a link, and the delegate receives exactly that one.
        assertEquals("[action https://bank.example/3 IN_APP_MESSAGE]", delegateCalls.toString());
    }

    @Test
    public void smallInAppMessageIsDismissedOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        collector.handleMobileMessage(Map.of("MobileMessage", message("creative.mobileInAppMessage.small", true)));
        // The small template is closed through the view tagged TAG_CLOSE_BTN rather than through
        // an action.
        shown(activity, SmallIAMRootView.TAG_CLOSE_BTN).performClick();

        event("offer_dismissed");
        // The message fragment is looked up by this tag in MainActivity's support fragment
        // manager, and the wait passes once it is gone.
        await("fragment removed", () -> activity.getSupportFragmentManager().findFragmentByTag("sas.mobile.message.tag") == null);
        // Closing produces exactly one dismissed call and no action call.
        assertEquals("[dismissed]", delegateCalls.toString());
    }

    @Test
    public void inAppMessageOverAPlainActivity() throws Exception {
        // A plain Activity has no support fragment manager, so the message is expected inside the
        // view tagged TAG_NON_FRAGMENT_WRAPPER in the activity's own window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        collector.handleMobileMessage(Map.of("MobileMessage", message("creative.mobileInAppMessage.large", true)));
        View wrapper = shown(activity, NonFragmentWrapper.TAG_NON_FRAGMENT_WRAPPER);
        wrapper.findViewWithTag(LargeIAMRootView.TAG_BUTTON[0]).performClick();

        event("offer_opened");
        assertEquals("[action https://bank.example/offer IN_APP_MESSAGE]", delegateCalls.toString());
        // After the click the wrapper must be gone from the activity's decor view.
        assertEquals(null, activity.getWindow().getDecorView().findViewWithTag(NonFragmentWrapper.TAG_NON_FRAGMENT_WRAPPER));
    }
}
