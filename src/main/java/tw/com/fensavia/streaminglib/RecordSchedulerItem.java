/*
 * Holds one record schedule entry: its enable mode, its day, and start and end times as separate
 * hours and minutes. Each setter stores its values unchecked, and fields that were never set read
 * as null or 0.
 */
package tw.com.fensavia.streaminglib;

/**
 * One item of the Mode-3 record schedule.
 */
public class RecordSchedulerItem {
	private RemoteSetting.RecordSchedulerEnable recordEnableMode;
	private RemoteSetting.RecordSchedulerDate recordDateIndex;
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;

	public void setRecordEnableMode(RemoteSetting.RecordSchedulerEnable mode) {
		recordEnableMode = mode;
	}

	public void setRecordDateIndex(RemoteSetting.RecordSchedulerDate date) {
		recordDateIndex = date;
	}

	public void setStartTime(int hour, int minute) {
		startHour = hour;
		startMinute = minute;
	}

	public void setEndTime(int hour, int minute) {
		endHour = hour;
		endMinute = minute;
	}

	public RemoteSetting.RecordSchedulerEnable recordEnableMode() {
		return recordEnableMode;
	}

	public RemoteSetting.RecordSchedulerDate recordDateIndex() {
		return recordDateIndex;
	}

	public int recordStartHour() {
		return startHour;
	}

	public int recordStartMinute() {
		return startMinute;
	}

	public int recordEndHour() {
		return endHour;
	}

	public int recordEndMinute() {
		return endMinute;
	}
}
