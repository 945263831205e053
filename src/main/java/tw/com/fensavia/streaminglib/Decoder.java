/*
 * A daemon thread that reads length-prefixed JPEG packets from one pipe source, first decodes only
 * each frame's bounds, then decodes frames of the expected size into bitmaps taken from its pool.
 * It posts each frame to the handler as imageMessage(), with arg2 the frame's byte count. A frame
 * of another size is reported once as ChangeResolution and ends the thread, with the pipe left
 * open. The loop also ends at end of stream, on an IOException, or after quit once the next packet
 * arrives.
 */
package tw.com.fensavia.streaminglib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

/**
 * Reads one channel's packets from its pipe, each a 4-byte big-endian length and one JPEG frame,
 * decodes them into pooled bitmaps and posts them to the handler.
 */
public class Decoder extends Thread {
	private static final String TAG = "Decoder";

	private final Handler handler;
	private final int channel;
	private final int width;
	private final int height;
	private final Pipe.SourceChannel source;
	private final BitmapPool pool;
	/**
	 * Volatile, because quit is called from another thread than the loop that reads it.
	 */
	private volatile boolean running = true;

	public Decoder(String name, Handler handler, int channel, int width, int height, Pipe.SourceChannel source) {
		super(name);
		this.handler = handler;
		this.channel = channel;
		this.width = width;
		this.height = height;
		this.source = source;
		pool = new BitmapPool(width, height);
		setDaemon(true);
	}

	/**
	 * The message that carries a decoded frame.
	 */
	protected MessageType imageMessage() {
		return MessageType.UpdateImage;
	}

	@Override
	public void run() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			while (running) {
				byte[] packet = readPacket();
				if (packet == null || !running)
					break; // End of stream, or quit while waiting

				// The bounds pass fills only outWidth and outHeight, so no pooled bitmap may be
				// attached here.
				options.inJustDecodeBounds = true;
				options.inBitmap = null;
				BitmapFactory.decodeByteArray(packet, 0, packet.length, options);
				if (options.outWidth <= 0 || options.outHeight <= 0)
					continue; // Not an image
				// Example: a decoder made for 640x480 that reads a 352x288 frame posts Size(352,
				// 288) and stops; that packet has been consumed and is never shown by this
				// decoder.
				if (options.outWidth != width || options.outHeight != height) {
					// The successor decoder of the new size takes over the pipe
					handler.obtainMessage(MessageType.ChangeResolution.ordinal(), channel, 0,
							new Size(options.outWidth, options.outHeight)).sendToTarget();
					break;
				}

				options.inJustDecodeBounds = false;
				// inMutable keeps decoded bitmaps mutable, which recycledBitmap requires before it
				// takes them back into the pool.
				options.inMutable = true;
				options.inBitmap = pool.take();
				Bitmap bitmap = BitmapFactory.decodeByteArray(packet, 0, packet.length, options);
				if (bitmap != null)
					handler.obtainMessage(imageMessage().ordinal(), channel, packet.length, bitmap).sendToTarget();
			}
		} catch (IOException e) {
			Log.d(TAG, getName() + " ends: " + e);
		}
	}

	/**
	 * Read one whole packet under a lock on the source, so that two decoders never split one.
	 *
	 * @return The frame, or null at the end of the stream
	 */
	private byte[] readPacket() throws IOException {
		// The source object is the lock, so a successor decoder on the same pipe waits until this
		// read of a whole length and frame is done.
		synchronized (source) {
			ByteBuffer length = ByteBuffer.allocate(4);
			if (!readFully(length))
				return null;
			length.flip();
			// The length is read big-endian, ByteBuffer's default order, matching StreamReceiver's
			// putInt.
			ByteBuffer frame = ByteBuffer.allocate(length.getInt());
			if (!readFully(frame))
				return null;
			return frame.array();
		}
	}

	private boolean readFully(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			// A read may return only part of the buffer, so this loops until the buffer is full;
			// -1 means the sink was closed.
			if (source.read(buffer) < 0)
				return false;
		}
		return true;
	}

	/**
	 * End the decoder after the packet it waits for; the pipe stays open for a successor.
	 */
	public void quit() {
		running = false;
	}

	public Pipe.SourceChannel getSourceChannel() {
		return source;
	}

	public BitmapPool presentation() {
		return pool;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
