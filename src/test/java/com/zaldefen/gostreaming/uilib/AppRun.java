/*
 * Runs MainActivity under Robolectric against the configured receiver host for a set time, pumping
 * the paused main looper so that decoded frames get shown. It then prints each channel's info line
 * and frame count, taps every channel to take a snapshot, decodes the files named by the recorded
 * broadcasts, and draws the window into a PNG. push builds a push intent from system properties,
 * optionally adds a contact first, runs GCMIntentService on it, and prints the notifications it
 * posts and the contact's push setting.
 */
package com.zaldefen.gostreaming.uilib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import tw.com.fensavia.rxdblib.DBHelper;

/**
 * Starts the app in its host here, Robolectric, as the README says; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** MainActivity against the camera receiver, for -Dseconds (5); -Dplayback=true plays back. */
    @Test
    @Config(qualifiers = "land") // a phone on its side, so that each channel's info line fits
    public void live() throws Exception {
        // Boolean.getBoolean reads the system property playback, not a string; unset gives false,
        // which selects live view.
        Intent intent = new Intent().putExtra("playback", Boolean.getBoolean("playback"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Long.getLong reads the seconds property, with 5 as the default, which gives a 5000 ms
        // run.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 5);
        while (System.currentTimeMillis() < end) {
            // Robolectric holds main-looper messages until idle runs them, and without this step
            // no decoder frame would reach its view.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        int[] views = { R.id.channel1, R.id.channel2, R.id.channel3, R.id.channel4 };
        for (int i = 0; i < views.length; i++) {
            RelativeLayout view = (RelativeLayout) activity.findViewById(views[i]);
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) view.findViewById(R.id.imageView)).getDrawable();
            StringBuilder line = new StringBuilder();
            for (int id : new int[] { R.id.textViewCh, R.id.textViewFps, R.id.textViewKBps, R.id.textViewRes })
                line.append(((TextView) view.findViewById(id)).getText()).append(' ');
            // The frame count decides what is printed, so shown.getBitmap() is read only after a
            // frame has been displayed.
            int frames = activity.cameras[i].getFrameCount();
            line.append(frames > 0 ? frames + " frames, now " + shown.getBitmap().getWidth() + "x"
                    + shown.getBitmap().getHeight() : "No Signal");
            // In playback no click listener is set, so this tap saves nothing.
            view.performClick(); // a snapshot, when a frame has been shown
            System.out.println(line);
        }
        for (Intent scan : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            // Each broadcast is expected to carry a snapshot file's path as its data, as the media
            // scan intent does.
            byte[] jpeg = Files.readAllBytes(Paths.get(scan.getData().getPath()));
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // Prints the centre pixel as 8 hex digits of ARGB.
            System.out.printf("Snapshot: %s %dx%d, centre %08x%n", scan.getData().getPath(), photo.getWidth(),
                    photo.getHeight(), photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
        }
        // What a user sees: the window, drawn into target/screen.png.
        View window = activity.getWindow().getDecorView();
        // The decor view has been laid out by now, so its width and height give the drawn window's
        // size.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
        // The destroy step makes MainActivity stop the cameras and close the receiver's socket and
        // pipes.
        controller.pause().stop().destroy();
    }

    /**
     * Delivers -Dpush="NAME=VALUE;..." to GCMIntentService as the push host does (-Daction:
     * RECEIVE or REGISTRATION), after adding -Dreceiver="RXID=name" to the contact database.
     */
    @Test
    public void push() {
        // Sends the service's log output to standard output.
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        String receiver = System.getProperty("receiver");
        if (receiver != null)
            new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO contacts VALUES (?, ?, 1)", receiver.split("=", 2));
        Intent intent = new Intent("com.google.android.c2dm.intent." + System.getProperty("action", "RECEIVE"));
        // Example: RXID=RX1;CHANNEL=0x5 gives two extras; parts without = are skipped, so an unset
        // push property adds none.
        for (String extra : System.getProperty("push", "").split(";")) {
            if (extra.contains("="))
                intent.putExtra(extra.split("=", 2)[0], extra.split("=", 2)[1]);
        }
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("Title: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("Text: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (CharSequence line : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                System.out.println("  " + line);
        }
        if (receiver != null)
            System.out.println("Push setting of " + receiver + ": " + new DBHelper(app).getById(receiver.split("=")[0]).getPushSetting());
    }
}
