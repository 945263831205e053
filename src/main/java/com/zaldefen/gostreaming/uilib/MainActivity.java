/*
 * Builds four camera channels, each fed through its own pipe, and starts one StreamReceiver that
 * writes every channel's packets into those pipes. Each Camera, given the pipe's source, decodes
 * on its own thread and posts results to the static handler, which runs on the main looper and
 * sends each message to the camera indexed by arg1. The handler must exist before the cameras
 * start, because their decoders post to it. The lifecycle methods hand resume, pause and stop to
 * every camera, and onDestroy ends by closing the receiver's socket and pipes.
 */
package com.zaldefen.gostreaming.uilib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.nio.channels.Pipe;

import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PlaybackDecoder;
import tw.com.fensavia.streaminglib.Size;
import tw.com.fensavia.streaminglib.StreamReceiver;

/**
 * Shows the four channels of the camera receiver; started with the boolean extra "playback" it
 * plays recordings back instead.
 */
public class MainActivity extends Activity {
    /**
     * Static, so that code holding no reference to this activity can post to it; every onCreate
     * replaces it with a new handler on the main looper.
     */
    public static Handler handler;

    private static final int[] CHANNEL_VIEWS = { R.id.channel1, R.id.channel2, R.id.channel3, R.id.channel4 };
    /**
     * Indexed by channel, which is both the CHANNEL_VIEWS index and the arg1 of every handler
     * message.
     */
    final Camera[] cameras = new Camera[CHANNEL_VIEWS.length];
    private StreamReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cameras hand this handler to their decoders, so it is made first.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Camera camera = cameras[msg.arg1];
                // Decoders send ordinal() as Message.what, so values()[what] recovers the type;
                // live and playback images share one path.
                switch (MessageType.values()[msg.what]) {
                case UpdateImage:
                case PlaybackUpdateImage:
                    // arg2 is the frame's byte count without its 4-byte length, counted before the
                    // frame is shown.
                    camera.addByteCount(msg.arg2);
                    camera.updateImage((Bitmap) msg.obj);
                    break;
                case UpdateInfo:
                case PlaybackUpdateInfo:
                    camera.updateInfo();
                    break;
                case ChangeResolution:
                    Size size = (Size) msg.obj;
                    camera.changeResolution(size.width, size.height);
                    break;
                }
            }
        };
        setContentView(R.layout.activity_main);

        boolean playback = getIntent().getBooleanExtra("playback", false);
        // Pipe i joins the receiver, which writes sink i, to camera i, which reads source i.
        Pipe.SinkChannel[] sinks = new Pipe.SinkChannel[cameras.length];
        for (int i = 0; i < cameras.length; i++) {
            Pipe pipe;
            try {
                pipe = Pipe.open();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            sinks[i] = pipe.sink();
            if (playback) {
                // In playback the same source goes to the Camera and to a PlaybackDecoder made for
                // 640x480; a recording of another size reaches the ChangeResolution case instead.
                cameras[i] = new Camera(this, i, pipe.source(), true);
                cameras[i].setDecoder(new PlaybackDecoder("D" + i, handler, i, 640, 480, pipe.source()));
            } else {
                cameras[i] = new Camera(this, i, pipe.source());
            }
            final Camera camera = cameras[i];
            RelativeLayout view = (RelativeLayout) findViewById(CHANNEL_VIEWS[i]);
            camera.setView(view);
            camera.setSavePath(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
            camera.showNoSignal();
            camera.start();
            // Playback cameras have no snapshot buffer.
            if (!playback) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = camera.takePhoto();
                        if (message != null)
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        // Built after the loop, so all four sinks exist before the receiver can write a packet.
        receiver = new StreamReceiver(getString(R.string.receiver_host), getResources().getInteger(R.integer.receiver_port), sinks);
        receiver.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Camera camera : cameras)
            camera.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Camera camera : cameras)
            camera.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Camera camera : cameras)
            camera.stop();
        // Closing the sinks gives each decoder end of stream, and closing the socket ends the
        // receiver's blocking read.
        receiver.quit();
    }
}
