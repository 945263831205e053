/*
 * Drives MainActivity under Robolectric with a CameraReceiver serving the given channels on the
 * app's receiver port, and judges views by sampled pixels and info text. await pumps the main
 * looper until a condition holds, since the decoders' messages run only then. The later tests run
 * Decoder alone on a Pipe, with a handler that keeps copies of the messages, to check packet
 * joining, pool reuse and the resolution change. tearDown destroys the activity before closing the
 * CameraReceiver.
 */
package com.zaldefen.gostreaming.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import receiver.CameraReceiver;
import tw.com.fensavia.streaminglib.Decoder;
import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PlaybackDecoder;
import tw.com.fensavia.streaminglib.Size;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int[] VIEWS = { R.id.channel1, R.id.channel2, R.id.channel3, R.id.channel4 };
    private CameraReceiver standIn;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Start the stand-in with these channels (none: no receiver), then the app. */
    private void start(boolean playback, String... channels) throws Exception {
        // Each channel string is index=size, as in 0=640x480; with none given, nothing listens on
        // the port.
        if (channels.length > 0) {
            standIn = new CameraReceiver(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.receiver_port), channels);
            standIn.start();
        }
        Intent intent = new Intent().putExtra("playback", playback);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        if (standIn != null)
            standIn.close();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Fails after ten seconds; the condition is checked before each idle, and the sleep gives
        // the receiver and decoder threads time to run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private RelativeLayout view(int channel) {
        return (RelativeLayout) activity.findViewById(VIEWS[channel]);
    }

    private Bitmap shown(int channel) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view(channel).findViewById(R.id.imageView)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private String text(int channel, int id) {
        return ((TextView) view(channel).findViewById(id)).getText().toString();
    }

    private static boolean near(int pixel, int rgb) {
        // A tolerance of under 40 per colour component allows for JPEG loss.
        return Math.abs(Color.red(pixel) - Color.red(rgb)) < 40 && Math.abs(Color.green(pixel) - Color.green(rgb)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 40;
    }

    /** Whether the channel shows a frame of its stand-in colour (any shade) at this point. */
    private boolean showsFrame(final int channel, int x, int y) {
        Bitmap bitmap = shown(channel);
        // The width check keeps getPixel inside the bitmap when a smaller image is shown.
        return bitmap != null && bitmap.getWidth() > x && standInColour(channel, bitmap.getPixel(x, y));
    }

    private static boolean standInColour(int channel, int pixel) {
        // Accepts the colour of any of CameraReceiver's frames 0 to 7, since the frame shown at
        // any moment is not known.
        for (int frame = 0; frame < 8; frame++) {
            if (near(pixel, CameraReceiver.color(channel, frame).getRGB()))
                return true;
        }
        return false;
    }

    /** The No Signal image: transparent but for its text, opaque and unlike the channel's background. */
    private boolean showsNoSignal(int channel) {
        Bitmap bitmap = shown(channel);
        // Requires the 352x288 No Signal image with a transparent corner at 5,5.
        if (bitmap == null || bitmap.getWidth() != 352 || bitmap.getPixel(5, 5) != Color.TRANSPARENT)
            return false;
        int[] pixels = new int[352 * 288];
        bitmap.getPixels(pixels, 0, 352, 0, 0, 352, 288);
        int background = ((ColorDrawable) view(channel).getBackground()).getColor();
        for (int pixel : pixels) {
            // Any opaque pixel unlike the view's background shows that the text was drawn.
            if (Color.alpha(pixel) == 255 && !near(pixel, background))
                return true;
        }
        return false;
    }

    private File pictures(int channel) {
        // Callers pass channel numbers counted from 1, as the taps on view(1) and view(0) below
        // check CH2 and CH1.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CH" + channel);
    }

    @Test
    public void liveViewShowsStreamedChannelsAndNoSignalElsewhere() throws Exception {
        // Channels 1 and 3 get no packets, so they keep their No Signal image.
        start(false, "0=640x480", "2=640x480");
        await(() -> showsFrame(0, 320, 240) && showsFrame(2, 320, 240));
        assertTrue(showsNoSignal(1));
        assertTrue(showsNoSignal(3));
    }

    @Test
    public void infoLineTicksEachSecondUntilPaused() throws Exception {
        start(false, "0=640x480");
        await(() -> text(0, R.id.textViewRes).equals("640x480"));
        assertEquals("CH 1", text(0, R.id.textViewCh));
        // The fps text, as in 12/s, appears only after a frame has been counted.
        await(() -> text(0, R.id.textViewFps).matches("[1-9]\\d*/s"));
        assertTrue(text(0, R.id.textViewKBps).matches("\\d+(K)?B/s"));

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) view(0).findViewById(R.id.textViewCh)).setText("");
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(0, R.id.textViewCh));

        controller.resume();
        await(() -> text(0, R.id.textViewCh).equals("CH 1"));
    }

    @Test
    public void tapSavesSnapshotOfShownFrameOnly() throws Exception {
        start(false, "0=640x480");
        // A tap before any frame has been shown saves no file.
        view(1).performClick();
        assertEquals(0, pictures(2).list().length);

        await(() -> showsFrame(0, 320, 240));
        view(0).performClick();
        File[] saved = pictures(1).listFiles();
        assertEquals(1, saved.length);
        // The name has eight digits, an underscore, six digits and .jpg.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        byte[] bytes = Files.readAllBytes(saved[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(640, photo.getWidth());
        assertTrue(standInColour(0, photo.getPixel(320, 240)));

        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast asks the media scanner to scan the saved file.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void channelOfAnotherSizeChangesResolution() throws Exception {
        // Camera 1 starts its decoder at 640x480, so the first 352x288 packet makes it report
        // ChangeResolution; the successor then shows frames, checked here at their centre,
        // 176,144.
        start(false, "1=352x288");
        await(() -> showsFrame(1, 176, 144) && shown(1).getWidth() == 352);
        await(() -> text(1, R.id.textViewRes).equals("352x288"));
        assertEquals(352, activity.cameras[1].getResolutionWidth());
        int frames = activity.cameras[1].getFrameCount();
        // A frame count still rising after the change shows the successor keeps reading the pipe.
        await(() -> activity.cameras[1].getFrameCount() > frames + 2);
    }

    @Test
    public void recordIconIsDrawnOnFramesAndRescaled() throws Exception {
        start(false, "1=640x480", "2=640x480");
        activity.cameras[1].setShowCameras(1);
        activity.cameras[1].setRecord(true);
        activity.cameras[2].setRecord(true);
        // The overlay holds the frame and the red icon at 20,20: 32 pixels with four cameras, 16
        // with one or two.
        int red = Color.rgb(220, 0, 0);
        // Per the existing note, the icon at 20,20 covers up to 35 on channel 1, set to one
        // camera, and up to 51 on channel 2, so 30,30 and 44,44 fall inside the icons.
        await(() -> shown(1) != null && near(shown(1).getPixel(30, 30), red) && near(shown(2).getPixel(44, 44), red));
        // 44,44 lies past channel 1's 16-pixel icon, so the frame shows there.
        assertTrue(showsFrame(1, 44, 44));
        assertTrue(showsFrame(2, 320, 240));
    }

    @Test
    public void playbackShowsFramesThroughPlaybackDecoder() throws Exception {
        start(true, "0=640x480");
        // Playback mode installs a PlaybackDecoder, yet fps and resolution still update through
        // the shared handler path.
        assertTrue(activity.cameras[0].getDecoder() instanceof PlaybackDecoder);
        await(() -> showsFrame(0, 320, 240));
        await(() -> text(0, R.id.textViewFps).matches("[1-9]\\d*/s"));
        assertEquals("640x480", text(0, R.id.textViewRes));
    }

    @Test
    public void withoutReceiverEveryChannelShowsNoSignal() throws Exception {
        start(false);
        // Gives the failed connection time to end the receiver thread without finishing the
        // activity.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        for (int i = 0; i < 4; i++)
            assertTrue(showsNoSignal(i));
    }

    /** A handler that keeps the messages it gets. */
    private static Handler collect(final List<Message> messages) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, because Android recycles the original once handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        };
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap compressed as JPEG gives a decodable frame of exactly the requested size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    @Test
    public void decoderJoinsPacketSplitAcrossWrites() throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        Pipe pipe = Pipe.open();
        Decoder decoder = new Decoder("D0", collect(messages), 0, 64, 48, pipe.source());
        decoder.start();
        byte[] frame = jpeg(64, 48);
        ByteBuffer packet = ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame);
        // The first write holds the 4-byte length and 6 frame bytes, so the decoder must wait
        // inside readFully for the rest.
        packet.flip().limit(10);
        pipe.sink().write(packet);
        Thread.sleep(100);
        packet.limit(packet.capacity());
        pipe.sink().write(packet);
        await(() -> messages.size() == 1);
        assertEquals(MessageType.UpdateImage.ordinal(), messages.get(0).what);
        // arg2 counts only the frame's bytes, not the 4-byte length.
        assertEquals(frame.length, messages.get(0).arg2);
        assertEquals(64, ((Bitmap) messages.get(0).obj).getWidth());
        // Closing the sink gives end of stream, and the decoder thread ends.
        pipe.sink().close();
        decoder.join(5000);
        assertFalse(decoder.isAlive());
    }

    @Test
    public void decoderKeepsDecodingIntoFramesReturnedToItsPool() throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        Pipe pipe = Pipe.open();
        Decoder decoder = new Decoder("D0", collect(messages), 0, 64, 48, pipe.source());
        decoder.start();
        byte[] frame = jpeg(64, 48);
        for (int i = 0; i < 4; i++) {
            pipe.sink().write((ByteBuffer) ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).flip());
            final int count = i + 1;
            await(() -> messages.size() == count);
            // From the second packet on, the decoder can decode into the bitmap returned here, and
            // each packet must still produce a message.
            decoder.presentation().recycledBitmap((Bitmap) messages.get(i).obj); // as Camera does
        }
        pipe.sink().close();
    }

    @Test
    public void decoderReportsOtherSizeOnceAndEnds() throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        Pipe pipe = Pipe.open();
        Decoder decoder = new Decoder("D2", collect(messages), 2, 64, 48, pipe.source());
        decoder.start();
        byte[] frame = jpeg(32, 24);
        // Two packets of another size: the decoder stops after the first, so the second is never
        // read and only one message is sent.
        for (int i = 0; i < 2; i++)
            pipe.sink().write((ByteBuffer) ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).flip());
        decoder.join(5000);
        assertFalse(decoder.isAlive());
        // Delivers the ChangeResolution message to the collecting handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertEquals(MessageType.ChangeResolution.ordinal(), messages.get(0).what);
        assertEquals(2, messages.get(0).arg1);
        assertEquals("32x24", ((Size) messages.get(0).obj).toString());
    }

    @Test
    public void poolKeepsOnlyBitmapsOfItsSize() throws Exception {
        Decoder decoder = new Decoder("D0", collect(new ArrayList<Message>()), 0, 64, 48, Pipe.open().source());
        // A 32x24 bitmap does not match the pool's 64x48 and is dropped, so take returns null.
        decoder.presentation().recycledBitmap(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        assertNull(decoder.presentation().take());
        // createBitmap gives a mutable bitmap of the pool's size, which the pool keeps.
        Bitmap right = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        decoder.presentation().recycledBitmap(right);
        assertNotNull(decoder.presentation().take());
    }
}
