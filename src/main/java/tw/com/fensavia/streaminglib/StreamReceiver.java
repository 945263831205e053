/*
 * A daemon thread that connects once, then reads packets and copies each one into the pipe of its
 * channel, so that the channel's decoder gets a 4-byte length and the frame. Example: channel 2
 * with a 1000-byte frame becomes a 1004-byte write to sinks[2]. Any IOException, from connecting
 * or reading, ends the thread. quit, called from another thread, closes the socket and all sinks.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

/**
 * Receives the camera receiver's stream, packets of one channel byte, a 4-byte big-endian length
 * and one JPEG frame, and writes length and frame into that channel's pipe.
 */
public class StreamReceiver extends Thread {
	private static final String TAG = "StreamReceiver";

	private final String host;
	private final int port;
	private final Pipe.SinkChannel[] sinks;
	/**
	 * Volatile, because run sets it and quit reads it from another thread; it stays null if quit
	 * comes before the connection exists.
	 */
	private volatile Socket socket;

	public StreamReceiver(String host, int port, Pipe.SinkChannel[] sinks) {
		super("StreamReceiver");
		this.host = host;
		this.port = port;
		this.sinks = sinks;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			socket = new Socket(host, port);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int channel = in.readUnsignedByte();
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				// The frame of an unknown channel is still read in full, so the next read starts
				// at a packet boundary.
				if (channel >= sinks.length)
					continue;
				ByteBuffer packet = ByteBuffer.allocate(4 + frame.length);
				packet.putInt(frame.length).put(frame).flip();
				// Loops because a channel write may take only part of the buffer.
				while (packet.hasRemaining())
					sinks[channel].write(packet);
			}
		} catch (IOException e) {
			// Unreachable or closed: the cameras keep showing No Signal or their last frame
			Log.d(TAG, "Stream ends: " + e);
		}
	}

	/**
	 * Close the connection and the pipes, so that the decoders reach the end of their streams.
	 */
	public void quit() {
		try {
			if (socket != null)
				socket.close();
			for (Pipe.SinkChannel sink : sinks)
				sink.close();
		} catch (IOException e) {
			Log.d(TAG, "quit: " + e);
		}
	}
}
