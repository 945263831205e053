/*
 * Each constant's ordinal travels as Message.what, and the handler maps it back with values(), so
 * reordering the constants changes the meaning of every message.
 */
package tw.com.fensavia.streaminglib;

/**
 * The messages that reach MainActivity.handler; the ordinal is Message.what and arg1 is always the
 * channel.
 */
public enum MessageType {
	// A decoded frame: arg2 is its packet's byte count, obj the Bitmap
	UpdateImage,
	UpdateInfo,
	PlaybackUpdateImage,
	PlaybackUpdateInfo,
	// obj is the new Size
	ChangeResolution
}
