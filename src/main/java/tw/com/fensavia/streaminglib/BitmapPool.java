/*
 * Keeps decoded frame bitmaps for reuse by one decoder. Frames come back through recycledBitmap
 * after use and go out again through take, and both methods are synchronized because the decoder
 * thread and the code returning frames share the queue.
 */
package tw.com.fensavia.streaminglib;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

/**
 * The decoder's pool of frame bitmaps: shown frames come back here and are decoded into again.
 */
public class BitmapPool {
	private final int width;
	private final int height;
	/**
	 * Grows only through recycledBitmap, so it starts empty and take returns null until a frame
	 * has come back.
	 */
	private final ArrayDeque<Bitmap> free = new ArrayDeque<Bitmap>();

	public BitmapPool(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * @return A free bitmap of the pool's size, or null when there is none
	 */
	public synchronized Bitmap take() {
		// A null result lets BitmapFactory allocate a new bitmap for that decode.
		return free.poll();
	}

	/**
	 * Take a shown frame back for the next decode. Only mutable bitmaps of the pool's own size are
	 * kept: a late frame of the old size can come back after a resolution change.
	 */
	public synchronized void recycledBitmap(Bitmap bitmap) {
		// The contains check keeps one bitmap from being queued twice, which would hand it to two
		// decodes at once.
		if (bitmap.isMutable() && !bitmap.isRecycled() && bitmap.getWidth() == width
				&& bitmap.getHeight() == height && !free.contains(bitmap))
			free.add(bitmap);
	}
}
