/*
 * Drives two cloud functions through the test cloud, then replays the cloud's newest push into the
 * app's Firebase messaging service and inspects the notification Robolectric records. The reminder
 * case sets a 30-minute limit on pin 4, turns that switch on and runs the reminder. It then
 * presses the notification's Turn Off action, which must show a toast, dismiss the notification
 * and, once the reminder service runs, bring the pin back to 0. The alert case checks that a plain
 * alert carries no actions and that tapping it opens MainActivity.
 */
package com.proj.eden.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.proj.eden.client.MainActivity;
import com.proj.eden.service.reminder.CloudReminderNotifService;
import com.proj.eden.util.AppFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.SimulatedModule;

/** The cloud's push notifications on the phone, and the reminder's "Turn Off". */
public class NotificationTest extends HomeTestBase {

    /**
     * Cloud functions take their JSON payload as UTF-8 bytes in a ByteBuffer, so every test goes
     * through this one encoding.
     */
    private void call(String function, String payload) throws Exception {
        cloud.invoke(function, ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8)));
    }

    /** Hands the cloud's latest push to the app's messaging service, as FCM does; returns what the phone shows. */
    private Notification deliverLatestPush() {
        // Only the newest push is replayed, so at least one must exist. On an empty list the index
        // is -1 and get throws.
        JsonObject push = cloud.notifications.get(cloud.notifications.size() - 1);
        assertEquals(TOKEN, push.get("to").getAsString());
        Bundle bundle = new Bundle();
        bundle.putString("from", "eden-cloud");
        // Each entry of the push's data object becomes a string extra, as in an FCM data message.
        // A value that is not a JSON primitive would make getAsString throw.
        for (Map.Entry<String, com.google.gson.JsonElement> e : push.getAsJsonObject("data").entrySet()) {
            bundle.putString(e.getKey(), e.getValue().getAsString());
        }
        // A new service instance is built and created for each delivery, so no state carries over
        // between pushes.
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
        // The app is expected to post under id 0, and the lookup reads that id only.
        Notification shown = shadowOf(manager()).getNotification(0);
        assertNotNull("a notification is shown", shown);
        return shown;
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void reminderNotificationTurnsTheApplianceOff() throws Exception {
        // The simulated module exposes pins 4, 5, 12 and 13. The Lamp is pin 4 and the Fan is pin
        // 5, as the payloads below show.
        SimulatedModule module = SimulatedModule.add("sw1", "EDEN_4", 4, 5, 12, 13);
        // The time of "30" minutes is what the notification text repeats as "ON for 30 minutes".
        call("SetTimeLimit", "{\"deviceId\":\"sw1\",\"pinId\":\"4\",\"deviceName\":\"Lamp\",\"eventType\":\"manual_limit\","
                + "\"actionType\":\"create\",\"roomName\":\"Hall\",\"phoneId\":\"" + IMEI + "\",\"firebaseInstanceId\":\""
                + TOKEN + "\",\"time\":\"30\",\"homeId\":\"" + HOME + "\"}");
        // The limit only matters once the switch is on, so pin 4 is pressed to state 1 before the
        // reminder runs.
        module.press(4, 1);
        assertTrue(cloud.runReminder("sw1", 4));

        Notification shown = deliverLatestPush();
        assertEquals("Lamp in Hall is ON for 30 minutes", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification.Action turnOff = shown.actions[0];
        assertEquals("Turn Off", turnOff.title.toString());
        assertTrue("Android 12+ takes only pending intents marked (im)mutable", shadowOf(turnOff.actionIntent).isImmutable());
        turnOff.actionIntent.send();
        // This gives the action's pending intent time to run on the main looper before the toast
        // and the notification list are checked.
        idleFor(100);
        assertEquals("You Clicked Service", latestToast());
        assertEquals("the notification is gone", 0, shadowOf(manager()).size());
        // The Turn Off click only queues CloudReminderNotifService. The pin returns to 0 after
        // that service has run, within five seconds.
        awaitAndRun(CloudReminderNotifService.class);
        waitFor(() -> module.state(4) == 0, 5000);
    }

    @Test
    public void alertNotificationOpensTheAppAndHasNoTurnOff() throws Exception {
        SimulatedModule module = SimulatedModule.add("sw1", "EDEN_4", 4, 5, 12, 13);
        call("TimerAndNotificationManager", "{\"deviceId\":\"sw1\",\"pinId\":\"5\",\"deviceName\":\"Fan\",\"eventType\":\"alert\","
                + "\"actionType\":\"create\",\"roomName\":\"Hall\",\"phoneId\":\"" + IMEI + "\",\"firebaseInstanceId\":\""
                + TOKEN + "\",\"homeId\":\"" + HOME + "\"}");
        module.press(5, 1);

        Notification shown = deliverLatestPush();
        assertEquals("Fan in Hall was turned ON", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A notification built without actions may report null or an empty array, so both count as
        // having none.
        assertTrue("no actions", shown.actions == null || shown.actions.length == 0);
        assertTrue("Android 12+ takes only pending intents marked (im)mutable", shadowOf(shown.contentIntent).isImmutable());
        // The saved intent is the one the pending intent wraps, so its component shows which
        // screen the tap opens.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
