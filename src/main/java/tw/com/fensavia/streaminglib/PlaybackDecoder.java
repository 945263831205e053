/*
 * Decodes exactly as Decoder does; only the image message type differs, and MainActivity's handler
 * treats PlaybackUpdateImage the same as UpdateImage.
 */
package tw.com.fensavia.streaminglib;

import android.os.Handler;

import java.nio.channels.Pipe;

/**
 * A decoder for recordings played back: its frames are posted as PlaybackUpdateImage.
 */
public class PlaybackDecoder extends Decoder {

	public PlaybackDecoder(String name, Handler handler, int channel, int width, int height, Pipe.SourceChannel source) {
		super(name, handler, channel, width, height, source);
	}

	@Override
	protected MessageType imageMessage() {
		return MessageType.PlaybackUpdateImage;
	}
}
