/*
 * Runs GCMIntentService on push and registration intents under Robolectric and checks the
 * notification each push posts, together with the contact database. Contacts are inserted with
 * push setting 1, so a change to 0 can be seen. Each push is preceded by cancelling every
 * notification, so that exactly one can be read back. The cases cover alarms with channel bit
 * masks, removal and turn-off or turn-on notices, a plain message, registration callbacks, and
 * RXIDs written with spaces.
 */
package com.zaldefen.gostreaming.uilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import tw.com.fensavia.rxdblib.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Deliver an intent as the push host does; extras are name, value pairs. */
    private void deliver(String action, String... extras) {
        Intent intent = new Intent(action);
        // Extras come in name, value pairs, stepping two at a time.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /** Deliver a push and read back the one notification that it posts. */
    private Notification push(String... extras) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first leaves only this push's notification for the count of one below.
        manager.cancelAll();
        deliver("com.google.android.c2dm.intent.RECEIVE", extras);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private void addReceiver(String rxid, String name) {
        // Push setting 1 lets removal tests see it turn to 0.
        new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO contacts VALUES (?, ?, 1)", new Object[] { rxid, name });
    }

    private int pushSetting(String rxid) {
        return new DBHelper(app).getById(rxid).getPushSetting();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Null when the push yields no text, which one test requires.
        return text == null ? null : text.toString();
    }

    private static String[] lines(Notification n) {
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
            result[i] = lines[i].toString();
        return result;
    }

    @Test
    public void alarmNamesKnownReceiverAndListsTriggeredChannels() {
        addReceiver("RX1", "Front door");
        // CHANNEL 0x5 sets bits 0 and 2, so CH_1 and CH_3 are listed, each with the trigger at its
        // bit's position in the list: a and c.
        Notification n = push("DATE", "2026/12/16", "TIME", "10:00:00", "RXID", "RX1", "CHANNEL", "0x5", "TRIGGER", "a,b,c");
        assertEquals("Camera Viewer \"Front door\"(RX1)", title(n));
        assertEquals("2026/12/16 10:00:00 CH_1(trigger:a), CH_3(trigger:c)", text(n));
        assertArrayEquals(new String[] { "Detail:", "2026/12/16 10:00:00", "\"Front door\"(RX1)", "CH_1(trigger:a), CH_3(trigger:c)" }, lines(n));
        assertEquals(4, n.number);

        // An RXID with no contact row is titled by the RXID alone; decimal 2 is bit 1, which gives
        // CH_2 with the second trigger, b.
        n = push("DATE", "2026/12/16", "TIME", "10:00:01", "RXID", "RX9", "CHANNEL", "2", "TRIGGER", "a,b");
        assertEquals("Camera Viewer \"RX9\"", title(n));
        assertEquals("2026/12/16 10:00:01 CH_2(trigger:b)", text(n));
    }

    @Test
    public void removedPushTurnsKnownReceiversPushSettingOff() {
        addReceiver("RX1", "Front door");
        addReceiver("RX2", "Garage");
        // A removal notice for a known receiver turns only its push setting to 0.
        Notification n = push("DATE", "2026/12/16", "TIME", "10:00:00", "RXID", "RX1", "DELETE", "delete");
        assertEquals("2026/12/16 10:00:00 " + app.getString(R.string.msg_push_remove_from_device), text(n));
        assertEquals(0, pushSetting("RX1"));

        // For an unknown RXID the text ends with the quoted RXID, and other contacts keep their
        // setting of 1.
        n = push("DATE", "2026/12/16", "TIME", "10:00:00", "RXID", "RX9", "DELETE", "delete");
        assertEquals("2026/12/16 10:00:00 " + app.getString(R.string.msg_push_remove_from_device) + "\"RX9\"", text(n));
        assertEquals(1, pushSetting("RX2"));
    }

    @Test
    public void turnedOffAndOnPushesShowTheirTexts() {
        addReceiver("RX1", "Front door");
        // TURNED values turnOff and turnOn select their own texts, while titles follow the same
        // known or unknown receiver rule as alarms.
        Notification n = push("DATE", "2026/12/16", "TIME", "10:00:00", "RXID", "RX1", "TURNED", "turnOff");
        assertEquals("Camera Viewer \"Front door\"(RX1)", title(n));
        assertEquals("2026/12/16 10:00:00 " + app.getString(R.string.msg_push_turn_off_on_device), text(n));
        n = push("DATE", "2026/12/16", "TIME", "10:00:00", "RXID", "RX9", "TURNED", "turnOn");
        assertEquals("Camera Viewer \"RX9\"", title(n));
        assertEquals("2026/12/16 10:00:00 " + app.getString(R.string.msg_push_turn_on_on_device), text(n));
    }

    @Test
    public void pushWithItsOwnMessageShowsIt() {
        // With only a message extra, that message is the whole text.
        assertEquals("Hello", text(push("message", "Hello")));
    }

    @Test
    public void registrationUnregistrationAndErrorsReachTheirCallbacks() {
        deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg1");
        deliver("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "reg1");
        deliver("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GCMIntentService");
        // Checks the log level too: INFO for registration, ERROR for errors.
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("onRegistered: regId=reg1") && l.type == Log.INFO));
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("onUnregistered: regId=reg1")));
        assertTrue(logs.stream().anyMatch(l -> l.msg.equals("onError: errorId=SERVICE_NOT_AVAILABLE") && l.type == Log.ERROR));
    }

    @Test
    public void rxidSpacesHighChannelBitsAndUnknownTurnedValue() {
        addReceiver("RX1", "Front door");
        // The spaced RXID RX 1 still finds contact RX1; 0x11 sets bits 0 and 4, and only CH_1 is
        // listed, so bit 4 adds no channel.
        Notification n = push("DATE", "2026/12/16", "TIME", "10:00:00", "RXID", "RX 1", "CHANNEL", "0x11", "TRIGGER", "a,b,c,d,e");
        assertEquals("Camera Viewer \"Front door\"(RX1)", title(n));
        assertEquals("2026/12/16 10:00:00 CH_1(trigger:a)", text(n));

        // An unrecognised TURNED value posts a notification without text.
        assertNull(text(push("DATE", "2026/12/16", "TIME", "10:00:00", "RXID", "RX1", "TURNED", "sideways")));
    }
}
