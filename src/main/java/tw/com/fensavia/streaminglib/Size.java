/*
 * Holds a pixel size that Decoder sends with ChangeResolution; toString gives the text that tests
 * compare, such as 32x24.
 */
package tw.com.fensavia.streaminglib;

/**
 * A video frame size in pixels.
 */
public class Size {
	public final int width;
	public final int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * The resolution label, e.g. 640x480.
	 */
	@Override
	public String toString() {
		return width + "x" + height;
	}
}
