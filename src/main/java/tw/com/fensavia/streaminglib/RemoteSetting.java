/*
 * Decodes a raw device settings image into typed per-channel and device-wide fields, lets callers
 * change those fields, and encodes only the changed blocks as offset/length/data records to send
 * back. setBinarySetting copies the image into _settings, parses channel activity, IDs,
 * resolution, quality, motion detection, the mode-3 record schedule, storage, alarms, display and
 * network values, and resets all pending-change state. Each setter updates its field and records
 * the byte offset of the affected block in _modifyMap, plus a per-channel flag where one block
 * covers four channels. modifySettingbinary then walks _modifyMap in insertion order, re-encodes
 * each block from the current fields and empties the map. The index lists built in the constructor
 * translate between wire values and enum constants in both directions.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteSetting {

	public enum CameraResolution {
		Error, VGA, CIF;
		/**
		 * values() returns a new array on every call, so it is cached once here for get.
		 */
		private static final CameraResolution[] values = CameraResolution.values();

		/**
		 * Maps an ordinal to a constant: 1 gives VGA and 2 gives CIF, while 0 is Error itself and
		 * any index outside 0..2, such as -1 or 3, is caught and also yields Error instead of
		 * throwing.
		 */
		public static CameraResolution get(int index) {
			CameraResolution result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum CameraQuality {
		Error, HIGH, MIDDLE, LOW;

		private static final CameraQuality[] values = CameraQuality.values();

		/**
		 * Same lookup as CameraResolution.get: 1..3 give HIGH, MIDDLE and LOW; 0 or any index
		 * outside 0..3 gives Error.
		 */
		public static CameraQuality get(int index) {
			CameraQuality result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum MotionSensitivity {
		Error, OFF, PIR_ON, PIR_ON_OR_MOTION_LOW, PIR_ON_OR_MOTION_HIGH;

		private static final MotionSensitivity[] values = MotionSensitivity
				.values();

		/**
		 * Indexes 1..4 give OFF through PIR_ON_OR_MOTION_HIGH in declaration order; 0 or
		 * out-of-range indexes give Error. This ordinal order differs from the wire encoding
		 * handled in setBinarySetting, where sensitivity byte 0 means PIR_ON_OR_MOTION_HIGH.
		 */
		public static MotionSensitivity get(int index) {
			MotionSensitivity result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum RecordSchedulerEnable {
		Error, Clear, Continuous_Recording, Motion_Detection_Recording;

		private static final RecordSchedulerEnable[] values = RecordSchedulerEnable
				.values();

		/**
		 * Here Clear is index 1, whereas in recordSchedulerEnableMap, which the schedule decoding
		 * uses, Clear is wire value 0.
		 */
		public static RecordSchedulerEnable get(int index) {
			RecordSchedulerEnable result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum RecordSchedulerDate {
		Error, Mon_Fri, Mon_Sat, Sat_Sun, Sun, Mun, Tue, Wed, Thr, Fri, Sat, Everyday;

		private static final RecordSchedulerDate[] values = RecordSchedulerDate
				.values();

		/**
		 * Indexes 1..11 run from Mon_Fri to Everyday; recordSchedulerDateMap shifts these down by
		 * one, so Everyday is wire value 10 there.
		 */
		public static RecordSchedulerDate get(int index) {
			RecordSchedulerDate result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum Language {
		Error, English, French, Spnish, German, Simp_Ch, Trad_Ch, Japanese;

		private static final Language[] values = Language.values();

		/**
		 * Indexes 1..7 give English through Japanese; the wire byte is decoded through
		 * languageMap, where English is 0.
		 */
		public static Language get(int index) {
			Language result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum VideoLoss {
		Error, OFF, Time_5_sec, Time_10_sec;

		private static final VideoLoss[] values = VideoLoss.values();

		/**
		 * Indexes 1..3 give OFF, Time_5_sec and Time_10_sec; anything else gives Error.
		 */
		public static VideoLoss get(int index) {
			VideoLoss result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum MotionDetect {
		Error, OFF, Time_5_sec, Time_10_sec;

		private static final MotionDetect[] values = MotionDetect.values();

		/**
		 * Same index layout as VideoLoss.get.
		 */
		public static MotionDetect get(int index) {
			MotionDetect result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum IdleDisplay {
		Error, Display_QUAD, Display_Smart_QUAD, Time_10_Sec_Intervals, Time_5_Sec_Intervals;

		private static final IdleDisplay[] values = IdleDisplay.values();

		/**
		 * Indexes 1..4 give the four display options; idleDisplayMap, used for the wire byte,
		 * starts them at 0.
		 */
		public static IdleDisplay get(int index) {
			IdleDisplay result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum PowerSaving {
		Error, Screen_Off_Acter_5_Minutes, Screen_Off_Acter_10_Minutes, Screen_Always_On;
		private static final PowerSaving[] values = PowerSaving.values();

		/**
		 * Indexes 1..3 give the three power-saving options; powerSavingMap starts them at wire
		 * value 0.
		 */
		public static PowerSaving get(int index) {
			PowerSaving result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum StorageStatus {
		Error, Disable, Enable_Without_Cycle, Enable_With_Cycle;
		private static final StorageStatus[] values = StorageStatus.values();

		/**
		 * Indexes 1..3 give Disable, Enable_Without_Cycle and Enable_With_Cycle; 0 or out-of-range
		 * gives Error.
		 */
		public static StorageStatus get(int index) {
			StorageStatus result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum MainStorage {
		Error, USB_Device, SD_Card;
		private static final MainStorage[] values = MainStorage.values();

		/**
		 * Index 1 is USB_Device and 2 is SD_Card; the wire byte in setBinarySetting uses the
		 * opposite order, 0 for SD card and 1 for USB.
		 */
		public static MainStorage get(int index) {
			MainStorage result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	public enum MotionRecordTime {
		Error, Time_30_sec, Time_60_sec, Time_120_sec;
		private static final MotionRecordTime[] values = MotionRecordTime
				.values();

		/**
		 * Indexes 1..3 give the 30, 60 and 120 second constants; setBinarySetting instead matches
		 * the raw stop-condition byte values 30, 60 and 120.
		 */
		public static MotionRecordTime get(int index) {
			MotionRecordTime result;
			try {
				result = values[index];
			} catch (ArrayIndexOutOfBoundsException ex) {
				result = Error;
			}
			return result;
		}
	};

	// Support Max Channels Number
	private final byte MAX_SUPPORT_CHANNEL = 4;

	// Per Channel Active or Inactive
	private boolean[] channelActive = new boolean[MAX_SUPPORT_CHANNEL];

	// Per Channel Camera ID
	private int[] channelId = new int[MAX_SUPPORT_CHANNEL];

	// Per Channel Camera Resolution
	private CameraResolution[] channelResolution = new CameraResolution[MAX_SUPPORT_CHANNEL];
	/**
	 * Set by setChannelResolution and cleared only by setBinarySetting; modifySettingbinary emits
	 * a resolution record for a channel only while this flag is true.
	 */
	private boolean[] channelResolutionModify = new boolean[MAX_SUPPORT_CHANNEL];

	// Per Channel Camera Quality
	private CameraQuality[] channelQuality = new CameraQuality[MAX_SUPPORT_CHANNEL];
	/**
	 * Same role as channelResolutionModify, for the quality byte of each channel's PIP record.
	 */
	private boolean[] channelQualityModify = new boolean[MAX_SUPPORT_CHANNEL];

	// Per Channel Stop Record if Motion Stop Condition
	private byte[] channelStopCondition = new byte[MAX_SUPPORT_CHANNEL];
	/**
	 * Set for all four channels at once by setMotionRecordTime, which writes one shared value into
	 * every channel's stop condition.
	 */
	private boolean[] channelStopConditionModify = new boolean[MAX_SUPPORT_CHANNEL];

	// Per Channel Motion Sensitivity
	// Enable byte 0: OFF
	// Enable byte 1 with sensitivity 0: PIR On + High Motion detect
	// Enable byte 1 with sensitivity 1: PIR On + Low Motion detect
	// Enable byte 1 with sensitivity 2: PIR On
	private MotionSensitivity[] channelMotionSensitivity = new MotionSensitivity[MAX_SUPPORT_CHANNEL];
	/**
	 * When set, modifySettingbinary emits the channel's enable byte and, if the channel is
	 * enabled, its sensitivity byte as a second record.
	 */
	private boolean[] channelMotionSensitivityModify = new boolean[MAX_SUPPORT_CHANNEL];

	// Motion Record Time
	private MotionRecordTime motionRecordTime;

	// Per Channel Motion Matrix
	private boolean channelMotionArea[][][] = new boolean[MAX_SUPPORT_CHANNEL][3][3];
	/**
	 * When set, modifySettingbinary rewrites the channel's whole 8-byte area record from
	 * channelMotionArea.
	 */
	private boolean channelMotionAreaModify[] = new boolean[MAX_SUPPORT_CHANNEL];

	// Record scheduler type; only type 3 is parsed from the settings
	private int _schedulerType = 3;

	private static final String TAG = "RemoteSetting";

	// Schedule Recording Items: lists 0-3 per channel, list 4 for all channels
	private ArrayList<ArrayList<RecordSchedulerItem>> recordSchedulerM3 = new ArrayList<ArrayList<RecordSchedulerItem>>();

	// Enumerate Record Scheduler Enable Type
	private ArrayList<RecordSchedulerEnable> recordSchedulerEnableMap = new ArrayList<RecordSchedulerEnable>();

	// Enumerate Mode3 Schedule Date Type
	private ArrayList<RecordSchedulerDate> recordSchedulerDateMap = new ArrayList<RecordSchedulerDate>();

	// Enumerate The Language
	private ArrayList<Language> languageMap = new ArrayList<Language>();
	/**
	 * Decoded through languageMap; a language byte outside 0..6 leaves Error here.
	 */
	private Language language;

	// Enumerate Video Loss
	private VideoLoss videoLoss;

	// Enumerate Motion Detect Alarm
	private MotionDetect motionDetect;

	// Enumerate Idle mode display option
	private ArrayList<IdleDisplay> idleDisplayMap = new ArrayList<IdleDisplay>();
	/**
	 * Decoded through idleDisplayMap and encoded back as its index in that list.
	 */
	private IdleDisplay idleDisplay;

	// Enumerate power saving Mode
	private ArrayList<PowerSaving> powerSavingMap = new ArrayList<PowerSaving>();
	private PowerSaving powerSaving;

	// Main Recording
	private MainStorage mainStorage;
	/**
	 * After a load the storage that is not main holds Disable, and the main one holds the status
	 * decoded from the record-mode byte.
	 */
	private StorageStatus USBStorageStatus;
	private StorageStatus SDCardStorageStatus;

	// Enable / Disable RSSI
	private boolean RSSI;

	// Display Date time on OSD
	private boolean displayDateTime;

	// Store the Recording Date Time
	private boolean recordDateTime;

	private boolean _modified;

	/**
	 * A nonzero byte at the DHCP/static offset sets this true; zero means DHCP.
	 */
	private boolean isStaticIp;
	/**
	 * Dotted-decimal strings built by setBinarySetting from four bytes and split back into four
	 * bytes by modifySettingbinary.
	 */
	private String ipAddress = new String();
	private String netMask = new String();
	private String defaultGw = new String();
	private String dnsServer = new String();
	/**
	 * Holds up to 12 characters, the size of the security code field in the image.
	 */
	private String securityCode = new String();

	/**
	 * Snapshot taken at each setBinarySetting; modifySettingbinary compares the current network
	 * values against these and emits a record only when they differ.
	 */
	private boolean originalIsStaticIp;
	private String originalIpAddress;
	private String originalNetMask;
	private String originalDefaultGw;
	private String originalDnsServer;
	private String originalSecurityCode;

	/**
	 * Key is the image offset of a changed block, value its length; LinkedHashMap keeps
	 * first-insertion order, so records are emitted in the order blocks were first changed, and
	 * re-putting a key does not move it.
	 */
	private LinkedHashMap<Integer, Integer> _modifyMap = new LinkedHashMap<Integer, Integer>();
	/**
	 * Holds the last loaded image; setBinarySetting reads it with absolute gets, so its position
	 * does not matter after loading.
	 */
	private ByteBuffer _settings = ByteBuffer.allocate(2052);

	/**
	 * Absolute byte offsets and lengths inside the settings image. The same offsets are the
	 * _modifyMap keys and the switch labels in modifySettingbinary, which works because interface
	 * fields are compile-time constants; a key not matching a label is silently skipped.
	 */
	private interface Setting_Offset {
		int OFFSET_MASTER_ID = 8;
		/**
		 * The qualified name allows the forward reference to OFFSET_ID_LEN, and being a constant
		 * it resolves to 4, so the four IDs sit at 12, 16, 20 and 24, one ID length past
		 * OFFSET_MASTER_ID each.
		 */
		int[] OFFSET_SLAVE_ID = { OFFSET_MASTER_ID + Setting_Offset.OFFSET_ID_LEN * 1,
				OFFSET_MASTER_ID + Setting_Offset.OFFSET_ID_LEN * 2,
				OFFSET_MASTER_ID + Setting_Offset.OFFSET_ID_LEN * 3,
				OFFSET_MASTER_ID + Setting_Offset.OFFSET_ID_LEN * 4 };
		int OFFSET_ID_LEN = 4;
		/**
		 * One byte whose bit i marks channel i active; for example 0x05 marks channels 0 and 2.
		 */
		int OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG = 484;
		int OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN = 1;

		// Camera Quality and Resolution
		int OFFSET_PIP = 1306;
		/**
		 * Channel i's 4-byte PIP record starts at 1306 + 4i, with resolution at +1 and quality at
		 * +2; channel 3 quality is therefore at 1306 + 12 + 2 = 1320.
		 */
		int OFFSET_PIP_LEN = 4 * 4; // CH1 - 4Bytes, CH2 - 4Bytes, CH3-4 Bytes,
									// CH4 - 4 Bytes
		int OFFSET_PIP_CHANNEL_DATA_LEN = 4;
		int OFFSET_PIP_CHANNEL_DATA_RESOLUTION = 1; // 1:Resolution
		int OFFSET_PIP_CHANNEL_DATA_RESOLUTION_LEN = 1;
		int OFFSET_PIP_CHANNEL_DATA_QUALITY = 2; // 2: Quality
		int OFFSET_PIP_CHANNEL_DATA_QUALITY_LEN = 1;

		// Motion Detection
		int OFFSET_MOTION_DETECTION = 1177;
		/**
		 * Four channel records of 16 bytes each (4 x 16 = 64); within a record, sensitivity is at
		 * +3, enable at +4, stop condition at +7 and the 8-byte area at +8.
		 */
		int OFFSET_MOTION_DETECTION_LEN = 64;
		int OFFSET_MOTION_DETECTION_CHANNEL_SET = 0;
		int OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN = 16;
		int OFFSET_MOTION_DETECTION_CHANNEL_CAMERA = 1; // 1: Camera
		int OFFSET_MOTION_DETECTION_CHANNEL_ROW_COLUMN = 2; // 2: Row Column
		int OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY = 3; // 3: Sensitivity
		int OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY_LEN = 1;
		int OFFSET_MOTION_DETECTION_CHANNEL_ENABLE = 4; // 4: Enable
		int OFFSET_MOTION_DETECTION_CHANNEL_ENABLE_LEN = 1;
		int OFFSET_MOTION_DETECTION_CHANNEL_PRE_TIME = 5;
		int OFFSET_MOTION_DETECTION_CHANNEL_POST_TIME = 6;
		int OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION = 7; // 7: Stop
																// Condition
		int OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION_LEN = 1;
		int OFFSET_MOTION_DETECTION_CHANNEL_AREA = 8;
		int OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN = 8;

		// PIR Recording
		int OFFSET_PIR_RECORDING_1 = 1322;
		int OFFSET_PIR_RECORDING_2 = OFFSET_PIR_RECORDING_1 + 1;
		int OFFSET_PIR_RECORDING_3 = OFFSET_PIR_RECORDING_2 + 1;
		int OFFSET_PIR_RECORDING_4 = OFFSET_PIR_RECORDING_3 + 1;

		// M2 Recording
		int OFFSET_MODE2_SCHEDULE_RECORD = 1024 + 302;
		int OFFSET_RECORD_SCHEDULE = 1024;

		// Config Setting
		int OFFSET_LANGUAGE = 1153;
		int OFFSET_LANGUAGE_LEN = 1;
		int OFFSET_RECORD_MODE = 1154;
		int OFFSET_RECORD_MODE_LEN = 1;
		int OFFSET_RECORD_DATE_TIME = 1158;
		int OFFSET_RECORD_DATE_TIME_LEN = 1;
		int OFFSET_LOST_LINK = 1159;
		int OFFSET_LOST_LINK_LEN = 1;
		int OFFSET_LOST_LINK_ALARM_PERIOD = 2046;
		int OFFSET_LOST_LINK_ALARM_PERIOD_LEN = 1;

		int OFFSET_ALARM_MOTION_DETECTION = 1160;
		int OFFSET_ALARM_MOTION_DETECTION_LEN = 1;
		int OFFSET_MOTION_ALARM_PERIOD = 2047;
		int OFFSET_MOTION_ALARM_PERIOD_LEN = 1;

		int OFFSET_ALARM_PIR_DETECTION = 1165;
		int OFFSET_IDLE_DISPLAY_ACTION = 1161;
		int OFFSET_IDLE_DISPLAY_ACTION_LEN = 1;
		int OFFSET_IDLE_MODE_INTERVAL = 1167;
		int OFFSET_MAIN_STORAGE = 1164;
		int OFFSET_MAIN_STORAGE_LEN = 1;

		// For network setting
		int OFFSET_NETWORK_DHCP_OR_STATIC_IP = 2015;
		int OFFSET_NETWORK_DHCP_OR_STATIC_IP_LEN = 1;
		int OFFSET_NETWORK_IP_ADDRESS = 2018;
		int OFFSET_NETWORK_IP_ADDRESS_LEN = 4;
		int OFFSET_NETWORK_NETWORK_SUBNET_MASK = 2022;
		int OFFSET_NETWORK_NETWORK_SUBNET_MASK_LEN = 4;
		int OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY = 2026;
		int OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY_LEN = 4;
		int OFFSET_NETWORK_NETWORK_DNS_SERVER = 2030;
		int OFFSET_NETWORK_NETWORK_DNS_SERVER_LEN = 4;
		int OFFSET_NETWORK_NETWORK_SECURITY_CODE = 2034;
		int OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN = 12;

		// Record Display DATE Time
		int OFFSET_DISP_RSSI = 1168;
		int OFFSET_DISP_RSSI_LEN = 1;

		int OFFSET_DISP_DATE_TIME = 1170;
		int OFFSET_DISP_DATE_TIME_LEN = 1;

		// Mode3 schedule: 5 groups (all channels, then channels 1-4),
		// 5 items per group, 6 bytes per item:
		// Enable Type/Date Index/Start Hour/Start Minute/End Hour/End Minute
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP = 5;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD = 1826;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ENABLE_TYPE = 0;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_DATE_INDEX = 1;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_HOUR = 2;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_MINUTE = 3;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_HOUR = 4;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_MINUTE = 5;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN = 6;
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP = 5;
		/**
		 * 6 bytes x 5 items x 5 groups = 150 bytes, covering offsets 1826 through 1975.
		 */
		int OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN = OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN
				* OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP
				* OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP;

		int OFFSET_SCREEN_POWER_SAVE_INTERVAL = 1813 + 2;
		int OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN = 1;

	}
	
	/**
	 * Each list's position is the wire value for its constant, so languageMap.get(0) is English
	 * and recordSchedulerDateMap.get(10) is Everyday; reordering a list changes both decoding and
	 * encoding.
	 */
	public RemoteSetting() {
		recordSchedulerEnableMap.add(RecordSchedulerEnable.Clear);
		recordSchedulerEnableMap.add(RecordSchedulerEnable.Continuous_Recording);
		recordSchedulerEnableMap
				.add(RecordSchedulerEnable.Motion_Detection_Recording);

		recordSchedulerDateMap.add(RecordSchedulerDate.Mon_Fri);
		recordSchedulerDateMap.add(RecordSchedulerDate.Mon_Sat);
		recordSchedulerDateMap.add(RecordSchedulerDate.Sat_Sun);
		recordSchedulerDateMap.add(RecordSchedulerDate.Sun);
		recordSchedulerDateMap.add(RecordSchedulerDate.Mun);
		recordSchedulerDateMap.add(RecordSchedulerDate.Tue);
		recordSchedulerDateMap.add(RecordSchedulerDate.Wed);
		recordSchedulerDateMap.add(RecordSchedulerDate.Thr);
		recordSchedulerDateMap.add(RecordSchedulerDate.Fri);
		recordSchedulerDateMap.add(RecordSchedulerDate.Sat);
		recordSchedulerDateMap.add(RecordSchedulerDate.Everyday);

		languageMap.add(Language.English);
		languageMap.add(Language.French);
		languageMap.add(Language.Spnish);
		languageMap.add(Language.German);
		languageMap.add(Language.Simp_Ch);
		languageMap.add(Language.Trad_Ch);
		languageMap.add(Language.Japanese);

		idleDisplayMap.add(IdleDisplay.Display_QUAD);
		idleDisplayMap.add(IdleDisplay.Display_Smart_QUAD);
		idleDisplayMap.add(IdleDisplay.Time_10_Sec_Intervals);
		idleDisplayMap.add(IdleDisplay.Time_5_Sec_Intervals);

		powerSavingMap.add(PowerSaving.Screen_Off_Acter_5_Minutes);
		powerSavingMap.add(PowerSaving.Screen_Off_Acter_10_Minutes);
		powerSavingMap.add(PowerSaving.Screen_Always_On);

		// Creates five empty schedule lists, 0..3 for the channels and 4 for all channels; they
		// stay empty until setBinarySetting parses a type-3 schedule.
		for (int i = 0; i < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP; i++) {
			ArrayList<RecordSchedulerItem> list = new ArrayList<RecordSchedulerItem>();
			recordSchedulerM3.add(list);
		}
	}

	/**
	 * Only affects the next setBinarySetting; any value other than 3 skips schedule parsing and
	 * leaves the lists as they were.
	 */
	public void setRecordSchedulerType(int t) {
		_schedulerType = t;
	}

	/**
	 * Bounds-checked list read; for example lookup(languageMap, 6, Error) gives Japanese, while 7
	 * or -1 gives Error. Bytes above 127 arrive here as negative ints and therefore fall back.
	 */
	private static <T> T lookup(ArrayList<T> map, int index, T fallback) {
		if ((index >= 0) && (index < map.size()))
			return map.get(index);
		return fallback;
	}

	public int getRecordSchedulerType() {
		return _schedulerType;
	}

	/**
	 * Replaces the stored image and every decoded field from bb, reading bb from its position to
	 * its limit; more than 2052 remaining bytes makes put throw BufferOverflowException. Pending
	 * edits are discarded.
	 */
	public void setBinarySetting(ByteBuffer bb) {
		byte uChannelActive = 0x0;
		int channelDataOffset = 0x0;

		byte ucLanguageIndex = 0x0;
		byte stopCondition = 30;

		// clear resets position and limit so a shorter image fully replaces a longer one, and flip
		// sets the limit to the bytes copied; since absolute get throws IndexOutOfBoundsException
		// at or past the limit, the image must reach offset 2047, the highest one read.
		_settings.clear();
		_settings.put(bb);
		_settings.flip();

		// Resetting all change tracking means only setter calls made after this load are flushed
		// by modifySettingbinary.
		_modified = false;
		_modifyMap.clear();
		for (int i = 0; i < MAX_SUPPORT_CHANNEL; i++) {
			channelResolutionModify[i] = false;
			channelQualityModify[i] = false;
			channelStopConditionModify[i] = false;
			channelMotionSensitivityModify[i] = false;
			channelMotionAreaModify[i] = false;
		}

		// Active Flag
		channelDataOffset = Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG;
		uChannelActive = _settings.get(channelDataOffset);
		for (int i = 0; i < MAX_SUPPORT_CHANNEL; i++) {
			// Tests bit i of the mask; with mask 0x05, channels 0 and 2 come out active and 1 and
			// 3 inactive.
			if ((((1 << i) & uChannelActive) != 0x0))
				channelActive[i] = true;
			else
				channelActive[i] = false;

			// Get Camera Channel ID (stored with swapped byte order)
			int tempChannelId = _settings.getInt(Setting_Offset.OFFSET_SLAVE_ID[i]);
			// getInt reads big-endian, the default order of _settings, and the shifts reverse the
			// four bytes: image bytes 01 02 03 04 read as 0x01020304 and store 0x04030201. The
			// unsigned shift on the top byte keeps it from sign-extending.
			channelId[i] = ((tempChannelId & 0xFF) << 24)
					+ ((tempChannelId & 0xFF00) << 8)
					+ ((tempChannelId & 0xFF0000) >> 8)
					+ ((tempChannelId & 0xFF000000) >>> 24);

			// Resolution and Quality
			byte resolution = _settings.get(Setting_Offset.OFFSET_PIP + i
					* Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN
					+ Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION);
			// For channel 2 this reads quality at 1306 + 2 * 4 + 2 = 1316.
			byte quality = _settings.get(Setting_Offset.OFFSET_PIP + i
					* Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN
					+ Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY);

			// Only bytes 0 and 1 are mapped; any other byte leaves channelResolution[i] unchanged,
			// which is null before the first load.
			switch (resolution) {
			case 0: // VGA
				channelResolution[i] = CameraResolution.VGA;
				break;
			case 1: // CIF
				channelResolution[i] = CameraResolution.CIF;
				break;
			}

			// Bytes 0..2 map to HIGH, MIDDLE and LOW; other bytes leave the previous value in
			// place.
			switch (quality) {
			case 0: // HIGH
				channelQuality[i] = CameraQuality.HIGH;
				break;
			case 1: // MIDDLE
				channelQuality[i] = CameraQuality.MIDDLE;
				break;
			case 2: // Low
				channelQuality[i] = CameraQuality.LOW;
				break;
			}

			// Motion Detection
			byte motionEnable = _settings
					.get(Setting_Offset.OFFSET_MOTION_DETECTION
							+ i
							* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN
							+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE);
			// Both bytes come from channel i's 16-byte record at 1177 + 16i; for channel 3 the
			// enable byte is at 1177 + 48 + 4 = 1229.
			byte motionSensitivity = _settings
					.get(Setting_Offset.OFFSET_MOTION_DETECTION
							+ i
							* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN
							+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY);

			// Enable 0 gives OFF whatever the sensitivity; enable 1 picks from sensitivity 0, 1 or
			// 2. Any other enable or sensitivity byte leaves the previous value.
			switch (motionEnable) {
			case 0:
				channelMotionSensitivity[i] = MotionSensitivity.OFF;
				break;
			case 1:
				switch (motionSensitivity) {
				case 0:
					channelMotionSensitivity[i] = MotionSensitivity.PIR_ON_OR_MOTION_HIGH;
					break;
				case 1:
					channelMotionSensitivity[i] = MotionSensitivity.PIR_ON_OR_MOTION_LOW;
					break;
				case 2:
					channelMotionSensitivity[i] = MotionSensitivity.PIR_ON;
					break;
				}
				break;
			}

			// Motion Area Setting: 3x3 matrix packed into the top 9 bits
			byte motion8[] = new byte[Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN];
			byte val[] = new byte[3];
			for (int j = 0; j < Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN; j++) {
				motion8[j] = _settings
						.get(Setting_Offset.OFFSET_MOTION_DETECTION
								+ i
								* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN
								+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA
								+ j);
			}
			// Cells are packed row by row from bit 7 of the first byte: row 0 in bits 7-5, row 1
			// in bits 4-2, row 2 in bits 1-0 plus bit 7 of the second byte. The & 0x7 masks drop
			// sign bits that shifting a negative byte brings in.
			val[0] = (byte) ((motion8[0] >> 5) & 0x7);
			val[1] = (byte) ((motion8[0] >> 2) & 0x7);
			// For first byte 0x08 and second byte 0x80: 0x08 >> 5 gives 0, (0x08 >> 2) & 7 gives
			// 2, and ((0x08 << 1) | 1) & 7 gives 1, so val is {0, 2, 1}.
			val[2] = (byte) ((((motion8[0] << 1) | ((motion8[1] >> 7) & 0x1)) & 0x7));

			// Bit c goes to column 2 - c, so the highest bit is the left column; val {0, 2, 1}
			// marks row 1 column 1 and row 2 column 2, the same layout modifySettingbinary packs.
			for (int j = 0; j < 3; j++) {
				for (int c = 2; c >= 0; c--) {
					if ((val[j] & (1 << c)) != 0x0)
						channelMotionArea[i][j][2 - c] = true;
					else
						channelMotionArea[i][j][2 - c] = false;
				}
			}

			// Stop Condition: the last channel's value sets the record time
			stopCondition = _settings
					.get(Setting_Offset.OFFSET_MOTION_DETECTION
							+ i
							* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN
							+ Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION);
			// The raw byte is kept per channel and written back unchanged unless
			// setMotionRecordTime overwrites it.
			channelStopCondition[i] = stopCondition;

		} // End of For loop

		// Schedule Record - Mode3
		int schedulerItemLen = Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEM_LEN;
		// Each group is 6 x 5 = 30 bytes.
		int schedulerItemGroupLen = schedulerItemLen
				* Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; // Item Len * 5
		switch (_schedulerType) {
		case 3:
			for (int i = 0; i < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_GROUP; i++) {
				// Group 0 is the all-channels list (index 4), groups 1-4 are channels 0-3
				int j;
				if (i == 0)
					j = 4;
				else
					j = i - 1;

				// Clearing before refilling keeps repeated loads from accumulating items; the list
				// is cleared in place, so a list a caller got from a getter or passed to a setter
				// is emptied and refilled too.
				recordSchedulerM3.get(j).clear();
				for (int k = 0; k < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; k++) {
					// For group 2, item 3 this gives 1826 + 2 * 30 + 3 * 6 = 1904.
					int offset = Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD
							+ i * schedulerItemGroupLen + k * schedulerItemLen;
					int recordEnableOffset = offset
							+ Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ENABLE_TYPE;
					int recordIndexOffset = offset
							+ Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_DATE_INDEX;
					int startHourOffset = offset
							+ Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_HOUR;
					int startMinuteOffset = offset
							+ Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_START_MINUTE;
					int endHourOffset = offset
							+ Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_HOUR;
					int endMinuteOffset = offset
							+ Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_END_MINUTE;

					// ByteBuffer.get returns signed bytes, so stored values 0x80-0xFF become
					// negative ints; lookup turns those into Error, and the hour and minute values
					// reach setStartTime and setEndTime as they are.
					int recordEnableX = _settings.get(recordEnableOffset);
					int recordIndexX = _settings.get(recordIndexOffset);
					int startHourX = _settings.get(startHourOffset);
					int startMinuteX = _settings.get(startMinuteOffset);
					int endHourX = _settings.get(endHourOffset);
					int endMinuteX = _settings.get(endMinuteOffset);

					RecordSchedulerItem item = new RecordSchedulerItem();

					// Enable bytes 0..2 give Clear, Continuous_Recording and
					// Motion_Detection_Recording, and date bytes 0..10 give Mon_Fri through
					// Everyday; anything else gives Error.
					item.setRecordEnableMode(lookup(recordSchedulerEnableMap,
							recordEnableX, RecordSchedulerEnable.Error));
					item.setRecordDateIndex(lookup(recordSchedulerDateMap,
							recordIndexX, RecordSchedulerDate.Error));
					item.setStartTime(startHourX, startMinuteX);
					item.setEndTime(endHourX, endMinuteX);

					recordSchedulerM3.get(j).add(item);
				}
			}
			break;

		}

		// stopCondition holds channel 3's byte after the loop; values other than 30, 60 and 120
		// leave motionRecordTime unchanged.
		switch (stopCondition) {
			case 30:
				motionRecordTime = MotionRecordTime.Time_30_sec;
				break;
			case 60:
				motionRecordTime = MotionRecordTime.Time_60_sec;
				break;
			case 120:
				motionRecordTime = MotionRecordTime.Time_120_sec;
				break;
		}

		// Get Main Storage
		StorageStatus status = StorageStatus.Error;
		byte mainStorageRemoteControl = _settings
				.get(Setting_Offset.OFFSET_MAIN_STORAGE);
		byte mainStorageRecordMode = _settings
				.get(Setting_Offset.OFFSET_RECORD_MODE);
		switch (mainStorageRecordMode) {
		case 0:
			status = StorageStatus.Enable_Without_Cycle;
			break;
		case 1:
			status = StorageStatus.Enable_With_Cycle;
			break;
		}

		// For storage byte 1 and record-mode byte 1 the result is USB_Device with USB status
		// Enable_With_Cycle and SD status Disable; a storage byte other than 0 or 1 leaves all
		// three fields unchanged.
		switch (mainStorageRemoteControl) {
		case 0: // SD Card
			mainStorage = MainStorage.SD_Card;
			USBStorageStatus = StorageStatus.Disable;
			SDCardStorageStatus = status;
			break;
		case 1: // USB Device
			mainStorage = MainStorage.USB_Device;
			SDCardStorageStatus = StorageStatus.Disable;
			USBStorageStatus = status;
			break;
		}

		// Video Loss
		byte videoLossArg = _settings.get(Setting_Offset.OFFSET_LOST_LINK);
		// The alarm flag sits at 1159 and its period at 2046; flag 1 with period 10 gives
		// Time_10_sec, while flag 1 with any period other than 5 or 10 leaves the previous value.
		byte videoLossArgTime = _settings
				.get(Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD);
		switch (videoLossArg) {
		case 0:
			videoLoss = VideoLoss.OFF;
			break;
		case 1:
			switch (videoLossArgTime) {
			case 5:
				videoLoss = VideoLoss.Time_5_sec;
				break;
			case 10:
				videoLoss = VideoLoss.Time_10_sec;
				break;
			}
			break;
		}

		// Motion Detect Alarm
		byte motionArg = _settings
				.get(Setting_Offset.OFFSET_ALARM_MOTION_DETECTION);
		// Same scheme as video loss, using the flag at 1160 and the period at 2047.
		byte motionTime = _settings.get(Setting_Offset.OFFSET_MOTION_ALARM_PERIOD);
		switch (motionArg) {
		case 0:
			motionDetect = MotionDetect.OFF;
			break;
		case 1:
			switch (motionTime) {
			case 5:
				motionDetect = MotionDetect.Time_5_sec;
				break;
			case 10:
				motionDetect = MotionDetect.Time_10_sec;
				break;
			}
			break;
		}

		// Language
		ucLanguageIndex = _settings.get(Setting_Offset.OFFSET_LANGUAGE);
		language = lookup(languageMap, ucLanguageIndex, Language.Error);

		// RSSI
		ucLanguageIndex = _settings.get(Setting_Offset.OFFSET_DISP_RSSI);
		switch (ucLanguageIndex) {
		case 0:
			RSSI = false;
			break;
		case 1:
			RSSI = true;
			break;
		}

		// Record Date Time
		ucLanguageIndex = _settings.get(Setting_Offset.OFFSET_RECORD_DATE_TIME);
		switch (ucLanguageIndex) {
		case 0:
			recordDateTime = false;
			break;
		case 1:
			recordDateTime = true;
			break;
		}

		// Display Date Time
		ucLanguageIndex = _settings.get(Setting_Offset.OFFSET_DISP_DATE_TIME);
		switch (ucLanguageIndex) {
		case 0:
			displayDateTime = false;
			break;
		case 1:
			displayDateTime = true;
			break;
		}

		byte idleDisplayOption = _settings
				.get(Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION);
		byte idleDisplayOptionTime = _settings
				.get(Setting_Offset.OFFSET_IDLE_MODE_INTERVAL);
		// Idle display bytes 0..3 map through idleDisplayMap; other bytes give Error.
		idleDisplay = lookup(idleDisplayMap, idleDisplayOption,
				IdleDisplay.Error);

		byte powerSavingTime = _settings
				.get(Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL);
		// Power-saving bytes 0..2 map through powerSavingMap; other bytes give Error.
		powerSaving = lookup(powerSavingMap, powerSavingTime,
				PowerSaving.Error);

		// Network Setting
		byte networkSetting = _settings
				.get(Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP);
		byte addressBytes[] = new byte[4];
		char securityCodeChars[] = new char[Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN + 1];
		int securityCodeLen = 0;

		if (networkSetting == 0) {
			isStaticIp = false;
		} else {
			isStaticIp = true;
		}
		// These originals record the loaded values so modifySettingbinary can tell real network
		// changes from untouched fields.
		originalIsStaticIp = isStaticIp;

		for (int i = 0; i < 4; i++) {
			addressBytes[i] = _settings
					.get(Setting_Offset.OFFSET_NETWORK_IP_ADDRESS + i);
		}

		// The & 0xFF turns signed bytes into 0..255, so an address byte 0xC0 prints as 192 rather
		// than -64.
		this.ipAddress = String.format("%d.%d.%d.%d", (addressBytes[0] & 0xFF),
				(addressBytes[1] & 0xFF), (addressBytes[2] & 0xFF),
				(addressBytes[3] & 0xFF));
		originalIpAddress = new String(this.ipAddress);

		for (int i = 0; i < 4; i++) {
			addressBytes[i] = _settings
					.get(Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK + i);
		}
		netMask = String.format("%d.%d.%d.%d", (addressBytes[0] & 0xFF),
				(addressBytes[1] & 0xFF), (addressBytes[2] & 0xFF),
				(addressBytes[3] & 0xFF));
		originalNetMask = new String(netMask);

		// Default Gateway
		for (int i = 0; i < 4; i++) {
			addressBytes[i] = _settings
					.get(Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY
							+ i);
		}
		defaultGw = String.format("%d.%d.%d.%d", (addressBytes[0] & 0xFF),
				(addressBytes[1] & 0xFF), (addressBytes[2] & 0xFF),
				(addressBytes[3] & 0xFF));
		originalDefaultGw = new String(defaultGw);

		for (int i = 0; i < 4; i++) {
			addressBytes[i] = _settings
					.get(Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER + i);
		}
		dnsServer = String.format("%d.%d.%d.%d", (addressBytes[0] & 0xFF),
				(addressBytes[1] & 0xFF), (addressBytes[2] & 0xFF),
				(addressBytes[3] & 0xFF));
		originalDnsServer = new String(dnsServer);

		// Reads the 12-byte code field; securityCodeChars has one extra slot that is never written
		// past index 11.
		for (int i = 0; i < Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN; i++) {
			char f = ((char) _settings
					.get(Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE + i));
			// Casting a byte to char sign-extends, so 0xFF becomes 0xFFFF; masking with 0xff tests
			// the original byte, and such bytes are stored as 0x00.
			if ((f & 0xff) != 0xff) {
				securityCodeChars[i] = f;
				if (securityCodeChars[i] != 0x00)
					securityCodeLen++;
			} else {
				securityCodeChars[i] = 0x00; // Unset byte, fill as 0x00
			}
		}
		// Takes the first securityCodeLen characters: "ABC" followed by nine 0x00 bytes gives
		// length 3 and "ABC", and a field of all 0xFF gives the empty string.
		securityCode = String.copyValueOf(securityCodeChars, 0, securityCodeLen);
		originalSecurityCode = new String(securityCode);
	}

	/**
	 * True while any setter call since the last load or flush is still pending; both
	 * setBinarySetting and modifySettingbinary empty the map.
	 */
	public boolean isModifiy() {
		return !_modifyMap.isEmpty();
	}

	/**
	 * Returns the stored image buffer itself, not a copy.
	 */
	private ByteBuffer binarySetting() {
		return _settings;
	}

	/**
	 * Each record is a big-endian 2-byte offset, a 2-byte length and the data bytes; for example
	 * setChannelQuality(2, LOW) produces 05 24 00 01 02, offset 1316, length 1, value 2.
	 */
	public ByteBuffer modifySettingbinary() {
		ByteBuffer modifyBinary = ByteBuffer
				.allocate(2072)
				.order(ByteOrder.BIG_ENDIAN);
		// Pending keys are copied and _modifyMap emptied before encoding, so a second call without
		// new setter calls returns an empty buffer.
		LinkedHashMap<Integer, Integer> shadowMap = new LinkedHashMap<Integer, Integer>();

		modifyBinary.clear();
		if (!_modifyMap.isEmpty()) {
			Log.d("Remote Setting", "modifySettingbinary");
			shadowMap.putAll(_modifyMap);
			_modifyMap.clear();

			// Each entry is written as: offset (short), length (short), data
			for (Map.Entry<Integer, Integer> entry : shadowMap.entrySet()) {
				int offset = entry.getKey();
				// The map's length value is only logged; each record's length field comes from the
				// Setting_Offset constants.
				int len = entry.getValue();
				// Declared per entry, so each case starts with val and activeFlag at 0.
				byte activeFlag = 0;
				byte val = 0;
				Log.d("Remote Setting", "Offset " + offset + " len " + len);

				// Each case writes its own header; cases that decide to send nothing leave no
				// bytes at all for that entry.
				switch (offset) {
				case Setting_Offset.OFFSET_DISP_RSSI:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_RSSI);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_RSSI_LEN);
					if ( RSSI )
						val = 1;
					else
						val = 0;
					
					modifyBinary.put(val);
					
					break;	
					
				case Setting_Offset.OFFSET_DISP_DATE_TIME:
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_DATE_TIME);
					modifyBinary.putShort((short) Setting_Offset.OFFSET_DISP_DATE_TIME_LEN);
					if ( displayDateTime )
						val = 1;
					else
						val = 0;
						
					modifyBinary.put(val);
					
					break;
					
					
				case Setting_Offset.OFFSET_RECORD_DATE_TIME:
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_RECORD_DATE_TIME);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_RECORD_DATE_TIME_LEN);
					
					if ( recordDateTime )
						val = 1;
					else
						val = 0;
					
					modifyBinary.put(val);
					break;
				
					
				// Rebuilds the mask from all four flags, so channels 0 and 2 active give 0x05
				// whichever channel was changed.
				case Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG:
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG_LEN);
					for (int i = 0; i < MAX_SUPPORT_CHANNEL; i++) {
						if (channelActive[i])
							activeFlag = (byte) (activeFlag | (1 << i));
					}
					modifyBinary.put(activeFlag);
					break;

				// One PIP map entry expands into a separate 1-byte record for each flagged channel
				// and field, at 1306 + 4i + 1 for resolution and + 2 for quality.
				case Setting_Offset.OFFSET_PIP:
					for (int i = 0; i < MAX_SUPPORT_CHANNEL; i++) {
						if (channelResolutionModify[i]) {
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_PIP
											+ i
											* Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION));
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_PIP_CHANNEL_DATA_RESOLUTION_LEN));
							// VGA writes 0 and CIF writes 1, the inverse of the decoding; any
							// other constant writes whatever val holds.
							switch (channelResolution[i]) {
							case VGA:
								val = 0;
								break;
							case CIF:
								val = 1;
								break;
							}
							modifyBinary.put(val);
						}

						// Resetting val stops a resolution value from carrying into the quality
						// byte; a quality of Error therefore writes 0.
						val = 0;
						if (channelQualityModify[i]) {
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_PIP
											+ i
											* Setting_Offset.OFFSET_PIP_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY));
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_PIP_CHANNEL_DATA_QUALITY_LEN));
							switch (channelQuality[i]) {
							case HIGH:
								val = 0;
								break;
							case MIDDLE:
								val = 1;
								break;
							case LOW:
								val = 2;
								break;
							}
							modifyBinary.put(val);
						}
					}
					break;

				case Setting_Offset.OFFSET_MOTION_DETECTION:
					for (int i = 0; i < MAX_SUPPORT_CHANNEL; i++) {
						if (channelMotionSensitivityModify[i]) {
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION
											+ i
											* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE));
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_ENABLE_LEN));
							// Inverse of the decoding: OFF writes enable 0; the three PIR
							// constants write enable 1, with activeFlag reused to hold sensitivity
							// 2 for PIR_ON, 1 for motion low and 0 for motion high.
							switch (channelMotionSensitivity[i]) {
							case OFF:
								val = 0; // Motion detection disabled
								activeFlag = 0;
								break;

							case PIR_ON:
								val = 1;
								activeFlag = 2;
								break;

							case PIR_ON_OR_MOTION_LOW:
								val = 1;
								activeFlag = 1;
								break;

							case PIR_ON_OR_MOTION_HIGH:
								val = 1;
								activeFlag = 0;
								break;

							}

							modifyBinary.put(val);

							// A disabled channel gets only its enable record and no sensitivity
							// record.
							if (val == 1) {
								modifyBinary
										.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION
												+ i
												* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY));
								modifyBinary
										.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_SENSITIVITY_LEN));
								modifyBinary.put(activeFlag);
							}
						}

						// The area record is always the full 8 bytes: two packed bytes followed by
						// six zeros.
						if (channelMotionAreaModify[i]) {
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION
											+ i
											* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA));
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN));

							// Pack the 3x3 matrix into the top 9 bits of two bytes
							byte val2 = 0;
							byte val3 = 0;
							// Cell (j, k) goes to bit 7 - (3j + k) of val2, except cell (2, 2),
							// which goes to bit 7 of val3; centre plus bottom-right gives val2
							// 0x08 and val3 0x80, matching the decode example.
							for (int j = 0; j < 3; j++) {
								for (int k = 0; k < 3; k++) {
									if ((j == 2) && (k == 2)) {
										if (channelMotionArea[i][j][k])
											val3 = (byte) (val3 | 1 << 7);
									} else {
										if (channelMotionArea[i][j][k])
											val2 = (byte) (val2 | (1 << (7 - ((j * 3) + k))));
									}
								}
							}

							modifyBinary.put(val2);
							modifyBinary.put(val3);

							val = 0;
							// Pads bytes 2..7 with zeros so the data matches the declared area
							// length of 8.
							for (int j = 2; j < Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_AREA_LEN; j++) {
								modifyBinary.put(val);
							}
						}

						// Writes the raw stop-condition byte, normally 30, 60 or 120 as set by
						// setMotionRecordTime.
						if (channelStopConditionModify[i]) {
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION
											+ i
											* Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_DATA_LEN + Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION));
							modifyBinary
									.putShort((short) (Setting_Offset.OFFSET_MOTION_DETECTION_CHANNEL_STOP_CONDITION_LEN));
							val = channelStopCondition[i];
							modifyBinary.put(val);
						}
					}
					break;

				// Sends one 150-byte record: the all-channels list first, then channels 0..3, the
				// group order setBinarySetting reads. Each list must hold at least five items or
				// get(j) throws IndexOutOfBoundsException; items beyond the fifth are not sent.
				case Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD:
					ByteBuffer scheduleSet = ByteBuffer
							.allocate(
									Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN)
							.order(ByteOrder.BIG_ENDIAN);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);

					// Group 0 holds the all-channels schedule
					for (int j = 0; j < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; j++) {
						RecordSchedulerItem item = recordSchedulerM3.get(4)
								.get(j);
						// indexOf gives -1 for Error or any constant missing from the map, and the
						// byte cast turns -1 into 0xFF.
						int recordEnable = recordSchedulerEnableMap
								.indexOf(item.recordEnableMode());
						int dateIndex = recordSchedulerDateMap.indexOf(item
								.recordDateIndex());
						int startHour = item.recordStartHour();
						int startMinute = item.recordStartMinute();
						int endHour = item.recordEndHour();
						int endMinute = item.recordEndMinute();

						modifyBinary
								.put((byte) recordEnable);
						modifyBinary.put((byte) dateIndex);
						modifyBinary.put((byte) startHour);
						modifyBinary.put((byte) startMinute);
						modifyBinary.put((byte) endHour);
						modifyBinary.put((byte) endMinute);

					}

					// Channel i's five items follow in order, so its group lands at 1826 + 30 * (i
					// + 1) in the image.
					for (int i = 0; i < MAX_SUPPORT_CHANNEL; i++) {
						for (int j = 0; j < Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_ITEMS_PER_GROUP; j++) {
							RecordSchedulerItem item = recordSchedulerM3.get(i)
									.get(j);
							int recordEnable = recordSchedulerEnableMap
									.indexOf(item.recordEnableMode());
							int dateIndex = recordSchedulerDateMap.indexOf(item
									.recordDateIndex());
							int startHour = item.recordStartHour();
							int startMinute = item.recordStartMinute();
							int endHour = item.recordEndHour();
							int endMinute = item.recordEndMinute();

							modifyBinary
									.put((byte) recordEnable);
							modifyBinary.put((byte) dateIndex);
							modifyBinary.put((byte) startHour);
							modifyBinary.put((byte) startMinute);
							modifyBinary.put((byte) endHour);
							modifyBinary.put((byte) endMinute);

						}
					}
					scheduleSet.flip();
					modifyBinary.put(scheduleSet);
					break;

				case Setting_Offset.OFFSET_RECORD_MODE:
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_RECORD_MODE);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_RECORD_MODE_LEN);
					// Uses the status of whichever storage is main: main USB with USB status
					// Enable_With_Cycle writes 1, and the other storage's status is ignored.
					// Disable or Error leaves val at 0.
					switch (mainStorage) {
					case SD_Card:
						switch (SDCardStorageStatus) {
						case Enable_Without_Cycle:
							val = 0;
							break;
						case Enable_With_Cycle:
							val = 1;
							break;
						}
						break;
					case USB_Device:
						switch (USBStorageStatus) {
						case Enable_Without_Cycle:
							val = 0;
							break;
						case Enable_With_Cycle:
							val = 1;
							break;
						}
						break;
					}
					modifyBinary.put(val);
					break;

				case Setting_Offset.OFFSET_LANGUAGE:
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_LANGUAGE);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_LANGUAGE_LEN);
					// Writes the language's position in languageMap; Error is not in the list, so
					// it writes 0xFF.
					val = (byte) languageMap.indexOf(language);
					modifyBinary.put(val);
					break;

				case Setting_Offset.OFFSET_ALARM_MOTION_DETECTION:
					
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_ALARM_MOTION_DETECTION);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_ALARM_MOTION_DETECTION_LEN);

					// Any value other than OFF, Error included, writes enabled.
					if ( motionDetect == MotionDetect.OFF )
						val = 0;
					else
						val = 1;
					
					modifyBinary.put(val);
					
					break;


				case Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION:
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION_LEN);
					val = (byte) idleDisplayMap.indexOf(idleDisplay);
					modifyBinary.put(val);
					break;

				case Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD:
					switch (videoLoss) {
					case Time_5_sec:
						val = 5;
						break;
					case Time_10_sec:
						val = 10;
						break;
					}

					// Only the 5 and 10 second settings send a period record; for OFF or Error val
					// stays 0 and only the enable record is sent.
					if (val > 0) {
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD);
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD_LEN);
						modifyBinary.put(val);
					}
					break;

				case Setting_Offset.OFFSET_LOST_LINK:
					
					// setVideoLoss inserts this key before the period key, so on first insertion
					// the enable record precedes the period record.
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_LOST_LINK);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_LOST_LINK_LEN);

					if ( videoLoss == VideoLoss.OFF )
						val = 0;
					else
						val = 1;
					
					modifyBinary.put(val);
					
					break;

				case Setting_Offset.OFFSET_MOTION_ALARM_PERIOD:
					switch (motionDetect) {
					case Time_5_sec:
						val = 5;
						break;
					case Time_10_sec:
						val = 10;
						break;
					}
					// Same rule as the video-loss period: only the 5 or 10 second settings send a
					// record.
					if (val > 0) {
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_MOTION_ALARM_PERIOD);
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_MOTION_ALARM_PERIOD_LEN);
						modifyBinary.put(val);
					}
					break;

				case Setting_Offset.OFFSET_MAIN_STORAGE:
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_MAIN_STORAGE);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_MAIN_STORAGE_LEN);

					// Inverse of the decoding: SD card writes 0 and USB writes 1.
					switch (mainStorage) {
					case SD_Card:
						val = 0;
						break;
					case USB_Device:
						val = 1;
						break;
					}
					modifyBinary.put(val);
					break;

				case Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL:
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL);
					modifyBinary
							.putShort((short) Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN);
					// Writes the setting's position in powerSavingMap, 0..2 for the real options.
					val = (byte) powerSavingMap.indexOf(powerSaving);
					
					modifyBinary.put(val);
					
					break;
					

				case Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP:
					// Sends a record only when the flag differs from the loaded value, so
					// switching to static and back before a flush sends nothing.
					if (originalIsStaticIp != isStaticIp) {
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP);
						modifyBinary.putShort((short) Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP_LEN);
						
						if ( isStaticIp )
							modifyBinary.put((byte) 1);
						else
							modifyBinary.put((byte) 0);
					}
					break;
				case Setting_Offset.OFFSET_NETWORK_IP_ADDRESS:
					// Sent only when the address differs from the loaded one and static IP is on;
					// otherwise the change is dropped, because the key has already been removed
					// from _modifyMap.
					if (!originalIpAddress.equals(ipAddress)
							&& isStaticIp == true) {
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_IP_ADDRESS);
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_IP_ADDRESS_LEN);
						String octets[] = ipAddress.split("\\.");
						for (int i = 0; i < 4; i++) {
							val = (byte) Integer.parseInt(octets[i].trim());
							modifyBinary.put(val);
						}
					}
					break;

				case Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK:
					// Same conditions and encoding as the IP address, except that octets are not
					// trimmed before parsing.
					if (!originalNetMask.equals(netMask) && isStaticIp == true) {
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK);
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK_LEN);
						String octets[] = netMask.split("\\.");
						for (int i = 0; i < 4; i++) {
							val = (byte) Integer.parseInt(octets[i]);
							modifyBinary.put(val);
						}
					}
					break;

				case Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY:
					// Same conditions and four-byte encoding as the subnet mask.
					if (!originalDefaultGw.equals(defaultGw)
							&& isStaticIp == true) {
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY);
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY_LEN);
						String octets[] = defaultGw.split("\\.");
						for (int i = 0; i < 4; i++) {
							val = (byte) Integer.parseInt(octets[i]);
							modifyBinary.put(val);
						}
					}
					break;
				case Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER:
					// Same conditions and four-byte encoding as the subnet mask.
					if (!originalDnsServer.equals(dnsServer)
							&& isStaticIp == true) {
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER);
						modifyBinary
								.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER_LEN);
						String octets[] = dnsServer.split("\\.");
						for (int i = 0; i < 4; i++) {
							val = (byte) Integer.parseInt(octets[i]);
							modifyBinary.put(val);
						}
					}
					break;

				case Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE:
					// A changed code of up to 12 characters is sent as a 12-byte field,
					// zero-padded because allocate zero-fills; a longer code sends nothing and the
					// change is dropped.
					if (originalSecurityCode.equals(securityCode) == false) {
						ByteBuffer securityCodeBuf = ByteBuffer
								.allocate(Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN);
						if (securityCode.length() <= Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN) {
							securityCodeBuf.put(securityCode.getBytes());
							modifyBinary
									.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE);
							modifyBinary
									.putShort((short) Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN);
							modifyBinary.put(securityCodeBuf.array());
						}
					}
					break;
				}
			}

			// flip sets the limit to the bytes written, so the caller reads records from position
			// 0.
			modifyBinary.flip();

			Log.d("Remote Setting", "modifyBinary " + modifyBinary.limit());
			return modifyBinary;
		}
		
		// With no pending entries the buffer comes back empty, limit 0.
		modifyBinary.flip();
		return modifyBinary;
	}

	// Channel Active Status
	public int getChannelId(int channel) {
		// Unlike the other per-channel getters this has no range check, so a channel outside 0..3
		// throws ArrayIndexOutOfBoundsException.
		return channelId[channel];
	}

	/**
	 * Channels outside 0..3 report inactive rather than throwing.
	 */
	public boolean getChannelActive(int channel) {
		if ((channel >= 0) && (channel <= 3))
			return channelActive[channel];

		return false;
	}

	// Channel - 0~3 => Channel 1~ 4
	// if Active: 1.
	// If inactive: 0.
	public void setChanelActive(int channel, boolean active) {
		// The whole mask is re-encoded from all four flags at flush time, so one map entry covers
		// any number of channel changes.
		if ((channel >= 0) && (channel <= 3)) {
			channelActive[channel] = active;
			_modifyMap.put(Setting_Offset.OFFSET_MAC_4_DIV_SLAVES_ACTIVE_FLAG, 1);
		}
	}

	// Resolution
	public CameraResolution getChannelResolution(int channel) {
		if ((channel >= 0) && (channel <= 3))
			return channelResolution[channel];

		return CameraResolution.Error;
	}

	public void setChannelResolution(int channel, CameraResolution resolution) {
		// Marks both the channel and the shared PIP entry; only flagged channels are written out.
		if ((channel >= 0) && (channel <= 3)) {
			channelResolution[channel] = resolution;
			channelResolutionModify[channel] = true;
			_modifyMap.put(Setting_Offset.OFFSET_PIP,
					Setting_Offset.OFFSET_PIP_LEN);
		}
	}

	// Quality
	public CameraQuality getChannelQuality(int channel) {
		if ((channel >= 0) && (channel <= 3))
			return channelQuality[channel];
		return CameraQuality.Error;
	}

	public void setChannelQuality(int channel, CameraQuality quality) {
		// Marks the channel's quality flag; a flush sends only the quality byte of flagged
		// channels.
		if ((channel >= 0) && (channel <= 3)) {
			channelQuality[channel] = quality;
			channelQualityModify[channel] = true;
			_modifyMap.put(Setting_Offset.OFFSET_PIP,
					Setting_Offset.OFFSET_PIP_LEN);
		}
	}

	// Motion Sensitivity
	public MotionSensitivity getChannelMotionSensitivity(int channel) {
		if ((channel >= 0) && (channel <= 3))
			return channelMotionSensitivity[channel];
		return MotionSensitivity.Error;
	}

	public void setChannelMotionSensitivity(int channel,
			MotionSensitivity sensitivity) {
		// Marks the channel so its enable and, if enabled, sensitivity bytes are resent.
		if ((channel >= 0) && (channel <= 3)) {
			channelMotionSensitivity[channel] = sensitivity;
			channelMotionSensitivityModify[channel] = true;
			_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION,
					Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
		}
	}

	// Channel Schedule Record - Mode3
	public ArrayList<RecordSchedulerItem> getRecordSchedulerM3ByChannel(int channel) {
		// Returns the stored list itself, so edits to it change the schedule without marking it
		// modified; channels outside 0..3 give null.
		if ((channel >= 0) && (channel <= 3))
			return recordSchedulerM3.get(channel);

		return null;
	}

	/**
	 * List 4 is the all-channels schedule, sent first in the schedule record.
	 */
	public ArrayList<RecordSchedulerItem> getRecordSchedulerM3AllChannels() {
		return recordSchedulerM3.get(4);
	}

	public void setRecordSchedulerM3ByChannel(int channel,
			ArrayList<RecordSchedulerItem> schedule) {
		if ((channel >= 0) && (channel <= 3)) {
			// Stores the caller's list object itself; a later setBinarySetting clears and refills
			// that same object, and a flush needs at least five items in it.
			recordSchedulerM3.set(channel, schedule);
			_modifyMap.put(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD,
					Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);
		}
	}

	public void setRecordSchedulerM3AllChannels(ArrayList<RecordSchedulerItem> schedule) {
		// Replaces the all-channels list and marks the whole 150-byte schedule block, which
		// resends all five groups.
		recordSchedulerM3.set(4, schedule);
		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD,
				Setting_Offset.OFFSET_SCREEN_MODE3_SCHEDULE_RECORD_LEN);
	}

	// Per Channel Motion Area
	public boolean[][] getChannelMotionArea(int channel) {
		// Returns the stored 3x3 array itself, so writes into it change the setting without
		// marking it modified; an out-of-range channel gets a fresh all-false grid.
		if ((channel >= 0) && (channel <= 3))
			return channelMotionArea[channel];

		return new boolean[3][3];
	}

	public void setChannelMotionArea(int channel, boolean[][] motionArea) {
		// Copies cell by cell rather than keeping the caller's array; motionArea must be at least
		// 3x3 or the copy throws.
		if ((channel >= 0) && (channel <= 3)) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++)
					channelMotionArea[channel][j][k] = motionArea[j][k];
			}
			channelMotionAreaModify[channel] = true;
			_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION,
					Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
		}
	}

	public MotionRecordTime getMotionRecordTime() {
		return motionRecordTime;
	}

	/**
	 * Error matches no case and keeps the default 30; the chosen value is written into every
	 * channel's stop condition and all four channels are marked.
	 */
	public void setMotionRecordTime(MotionRecordTime t) {
		byte value = 30;
		motionRecordTime = t;
		switch (motionRecordTime) {
		case Time_30_sec:
			value = 30;
			break;
		case Time_60_sec:
			value = 60;
			break;
		case Time_120_sec:
			value = 120;
			break;
		}
		for (int i = 0; i < MAX_SUPPORT_CHANNEL; i++) {
			channelStopCondition[i] = value;
			channelStopConditionModify[i] = true;
		}
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_DETECTION,
				Setting_Offset.OFFSET_MOTION_DETECTION_LEN);
	}

	public MotionDetect getMotionDetect() {
		return motionDetect;
	}

	public void setMotionDetect(MotionDetect d) {
		// Marks both the enable and the period blocks; the flush decides from motionDetect whether
		// a period record is needed.
		motionDetect = d;
		_modifyMap.put(Setting_Offset.OFFSET_ALARM_MOTION_DETECTION,
				Setting_Offset.OFFSET_ALARM_MOTION_DETECTION_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_MOTION_ALARM_PERIOD,
				Setting_Offset.OFFSET_MOTION_ALARM_PERIOD_LEN);
	}

	// Video Loss
	public VideoLoss getVideoLoss() {
		return videoLoss;
	}

	public void setVideoLoss(VideoLoss d) {
		// Marks both the enable and period blocks, enable first, so the flush can send the flag
		// and, for 5 or 10 seconds, the period.
		videoLoss = d;
		_modifyMap.put(Setting_Offset.OFFSET_LOST_LINK,
				Setting_Offset.OFFSET_LOST_LINK_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD,
				Setting_Offset.OFFSET_LOST_LINK_ALARM_PERIOD_LEN);
	}

	// Language
	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language l) {
		// Encoded at flush time as the language's position in languageMap.
		language = l;
		_modifyMap.put(Setting_Offset.OFFSET_LANGUAGE,
				Setting_Offset.OFFSET_LANGUAGE_LEN);
	}

	// Enable/Disable RSSI
	public boolean getRSSI() {
		return RSSI;
	}

	public void setRSSI(boolean bool) {
		// Flushed as a single byte, 1 for true and 0 for false.
		RSSI = bool;
		_modifyMap.put(Setting_Offset.OFFSET_DISP_RSSI,
				Setting_Offset.OFFSET_DISP_RSSI_LEN);
	}

	// Display Date Time on OSD
	public boolean getDisplayDateTime() {
		return displayDateTime;
	}

	public void setDisplayDateTime(boolean bool) {
		// Flushed as a single byte, 1 for true and 0 for false.
		displayDateTime = bool;
		_modifyMap.put(Setting_Offset.OFFSET_DISP_DATE_TIME,
				Setting_Offset.OFFSET_DISP_DATE_TIME_LEN);
	}

	// Record Date Time SET/CLEAR
	public boolean getRecordDateTime() {
		return recordDateTime;
	}

	public void setRecordDateTime(boolean bool) {
		// Flushed as a single byte, 1 for true and 0 for false.
		recordDateTime = bool;
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_DATE_TIME,
				Setting_Offset.OFFSET_RECORD_DATE_TIME_LEN);
	}

	// Idle Display option
	public IdleDisplay getIdleDisplay() {
		return idleDisplay;
	}

	public void setIdleDisplay(IdleDisplay d) {
		// Encoded at flush time as the option's position in idleDisplayMap.
		idleDisplay = d;
		_modifyMap.put(Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION,
				Setting_Offset.OFFSET_IDLE_DISPLAY_ACTION_LEN);
	}

	public PowerSaving getPowerSaving() {
		return powerSaving;
	}

	public void setPowerSaving(PowerSaving ps) {
		// Encoded at flush time as the option's position in powerSavingMap.
		powerSaving = ps;
		_modifyMap.put(Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL,
				Setting_Offset.OFFSET_SCREEN_POWER_SAVE_INTERVAL_LEN);
	}

	public StorageStatus getUSBStorageStatus() {
		return USBStorageStatus;
	}

	public void setUSBStorageStatus(StorageStatus s) {
		// Marks both storage blocks, but the record-mode byte is built from the main storage's
		// status, so setting the USB status while the SD card is main resends the SD card's mode.
		USBStorageStatus = s;
		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE,
				Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE,
				Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}

	public StorageStatus getSDCardStorageStatus() {
		return SDCardStorageStatus;
	}

	public void setSDCardStorageStatus(StorageStatus s) {
		// Same marking as setUSBStorageStatus; the value only reaches the record-mode byte while
		// the SD card is main.
		SDCardStorageStatus = s;
		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE,
				Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE,
				Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}

	public MainStorage getMainStorage() {
		return mainStorage;
	}

	public void setMainStorage(MainStorage ms) {
		// Marks both blocks so the storage selector and the record mode of the newly main storage
		// are sent together.
		mainStorage = ms;
		_modifyMap.put(Setting_Offset.OFFSET_MAIN_STORAGE,
				Setting_Offset.OFFSET_MAIN_STORAGE_LEN);
		_modifyMap.put(Setting_Offset.OFFSET_RECORD_MODE,
				Setting_Offset.OFFSET_RECORD_MODE_LEN);
	}

	// Network Setting
	public boolean netIsStaticIp() {
		return isStaticIp;
	}

	public void setNetIsStaticIp(boolean isStatic) {
		// The flag is sent only if it differs from the loaded value, and the address setters only
		// send while this is true.
		isStaticIp = isStatic;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP,
				Setting_Offset.OFFSET_NETWORK_DHCP_OR_STATIC_IP_LEN);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipaddr) {
		ipAddress = ipaddr;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_IP_ADDRESS,
				Setting_Offset.OFFSET_NETWORK_IP_ADDRESS_LEN);
	}

	public String getNetMask() {
		return netMask;
	}

	public void setNetMask(String addr) {
		// Also parsed at flush time, and its octets must not carry spaces, because only the IP
		// address octets are trimmed.
		netMask = addr;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK,
				Setting_Offset.OFFSET_NETWORK_NETWORK_SUBNET_MASK_LEN);
	}

	public String getDefaultGw() {
		return defaultGw;
	}

	public void setDefaultGw(String defaultGw) {
		// Parsed at flush time and sent only if static IP is on and the value differs from the
		// loaded one.
		this.defaultGw = defaultGw;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY,
				Setting_Offset.OFFSET_NETWORK_NETWORK_DEFAULT_GATEWAY_LEN);
	}

	public String getDnsServer() {
		return dnsServer;
	}

	public void setDnsServer(String dnsServer) {
		// Parsed at flush time under the same static-IP and changed-value conditions as the
		// gateway.
		this.dnsServer = dnsServer;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER,
				Setting_Offset.OFFSET_NETWORK_NETWORK_DNS_SERVER_LEN);
	}

	public String getSecurityCode() {
		return securityCode;
	}

	public void setSecurityCode(String securityCode) {
		// Sent at flush time only if it differs from the loaded code and is at most 12 characters
		// long.
		this.securityCode = securityCode;
		_modifyMap.put(Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE,
				Setting_Offset.OFFSET_NETWORK_NETWORK_SECURITY_CODE_LEN);
	}
}
