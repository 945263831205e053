/*
 * Checks RemoteSetting against a hand-built 2052-byte settings image. image() puts a known value
 * at each offset the getters read, and loaded() hands that image to setBinarySetting. Each test
 * then either reads the values back, or edits them and drains the patch. drain() decodes
 * modifySettingbinary into "offset=hex" strings, so an expected list fixes both the offsets each
 * setter writes and the order of the records. Every drain must clear isModifiy, and a second drain
 * with no edits in between gives nothing.
 */
package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.fensavia.streaminglib.RemoteSetting.*;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingTest {

    /** A settings image with a value at each offset that RemoteSetting reads. */
    private static ByteBuffer image() {
        ByteBuffer b = ByteBuffer.allocate(2052);
        // Byte 484 holds one bit per channel, starting at bit 0. 0x05 sets bits 0 and 2, so
        // channels 0 and 2 read active and channel 1 does not.
        b.put(484, (byte) 0x05); // channels 1 and 3 active
        // The four ID bytes read as a little-endian int, which gives 0x04030201.
        b.put(12, (byte) 0x01).put(13, (byte) 0x02).put(14, (byte) 0x03).put(15, (byte) 0x04);
        // Each channel has a 4-byte block from 1306. Byte 1 is the resolution (0 VGA, 1 CIF) and
        // byte 2 is the quality (0 high, 1 middle, 2 low).
        b.put(1306 + 1, (byte) 0).put(1306 + 2, (byte) 0); // channel 1 VGA, high
        b.put(1310 + 1, (byte) 1).put(1310 + 2, (byte) 2); // channel 2 CIF, low
        // Each channel has a 16-byte motion block from 1177. Byte 4 switches PIR on and byte 3
        // picks the level (0 high, 1 low, 2 PIR only); a 0 at byte 4 reads as OFF.
        b.put(1177 + 4, (byte) 0); // channel 1 motion off
        b.put(1193 + 4, (byte) 1).put(1193 + 3, (byte) 1); // channel 2 PIR or low motion
        b.put(1209 + 4, (byte) 1).put(1209 + 3, (byte) 2); // channel 3 PIR
        b.put(1225 + 4, (byte) 1).put(1225 + 3, (byte) 0); // channel 4 PIR or high motion
        // Bytes 8 and 9 carry the 3x3 area row by row from the top bit: 0xAA 0x80 is 10101010 1,
        // which is the pattern 101/010/101.
        b.put(1177 + 8, (byte) 0xAA).put(1177 + 9, (byte) 0x80); // channel 1 area 101/010/101
        // Byte 7 of each motion block is that channel's motion record time; 60 in all four blocks
        // reads as Time_60_sec.
        for (int i = 0; i < 4; i++)
            b.put(1177 + 16 * i + 7, (byte) 60);
        for (int g = 0; g < 5; g++) {
            for (int k = 0; k < 5; k++) {
                // The schedule table at 1826 is five groups of five 6-byte items; group 0 serves
                // all channels and group g serves channel g-1. An item's bytes are mode, day,
                // start hour, start minute, end hour and end minute. For example, g=0 and k=1 give
                // 1, 1, 0, 1, 10, 31, which reads as Continuous_Recording, Mon_Sat, 0:01 to 10:31.
                int at = 1826 + g * 30 + k * 6;
                b.put(at, (byte) (k % 3)).put(at + 1, (byte) (g + k)).put(at + 2, (byte) g).put(at + 3, (byte) k)
                        .put(at + 4, (byte) (g + 10)).put(at + 5, (byte) (k + 30));
            }
        }
        // 1164=1 picks USB as the main storage and 1154=1 turns cycling on for it; with USB as
        // main, the SD card status reads Disable.
        b.put(1164, (byte) 1).put(1154, (byte) 1); // USB, with cycle
        // Video loss and motion detect each pair an enable byte with a seconds byte, at 2046 and
        // 2047.
        b.put(1159, (byte) 1).put(2046, (byte) 10);
        b.put(1160, (byte) 1).put(2047, (byte) 5);
        b.put(1153, (byte) 5); // Trad_Ch
        b.put(1168, (byte) 1).put(1170, (byte) 1).put(1158, (byte) 0);
        b.put(1161, (byte) 1).put(1815, (byte) 2);
        b.put(2015, (byte) 1);
        // The static IP address, net mask, gateway and DNS server, four bytes each, starting at
        // 2018.
        b.put(2018, new byte[] { 10, 0, 0, 5, (byte) 255, (byte) 255, (byte) 255, 0, 10, 0, 0, 1, 10, 0, 0, 2 });
        b.position(2034);
        // The security code field starts at 2034; the 0xFF after the four digits does not appear
        // in the code read back.
        b.put("1234".getBytes()).put((byte) 0xFF);
        // The relative puts moved the position, so it is set back to 0 before the buffer is handed
        // over.
        b.position(0);
        return b;
    }

    private static RemoteSetting loaded(ByteBuffer image) {
        RemoteSetting setting = new RemoteSetting();
        setting.setBinarySetting(image);
        return setting;
    }

    /** The drained records as "offset=hex data". */
    private static List<String> drain(RemoteSetting setting) {
        // Each record is a 2-byte offset, a 2-byte data length and that many data bytes, read
        // until the patch is used up.
        ByteBuffer patch = setting.modifySettingbinary();
        List<String> records = new ArrayList<String>();
        while (patch.hasRemaining()) {
            StringBuilder record = new StringBuilder(patch.getShort() + "=");
            for (int len = patch.getShort(); len > 0; len--)
                record.append(String.format("%02x", patch.get()));
            records.add(record.toString());
        }
        // Draining must also clear the modified flag.
        assertFalse(setting.isModifiy());
        return records;
    }

    @Test
    public void loadsEverySetting() {
        RemoteSetting s = loaded(image());
        assertTrue(s.getChannelActive(0));
        assertFalse(s.getChannelActive(1));
        assertTrue(s.getChannelActive(2));
        assertEquals(0x04030201, s.getChannelId(0));
        assertEquals(CameraResolution.VGA, s.getChannelResolution(0));
        assertEquals(CameraResolution.CIF, s.getChannelResolution(1));
        assertEquals(CameraQuality.HIGH, s.getChannelQuality(0));
        assertEquals(CameraQuality.LOW, s.getChannelQuality(1));
        assertEquals(MotionSensitivity.OFF, s.getChannelMotionSensitivity(0));
        assertEquals(MotionSensitivity.PIR_ON_OR_MOTION_LOW, s.getChannelMotionSensitivity(1));
        assertEquals(MotionSensitivity.PIR_ON, s.getChannelMotionSensitivity(2));
        assertEquals(MotionSensitivity.PIR_ON_OR_MOTION_HIGH, s.getChannelMotionSensitivity(3));
        assertArrayEquals(new boolean[][] { { true, false, true }, { false, true, false }, { true, false, true } },
                s.getChannelMotionArea(0));
        assertEquals(MotionRecordTime.Time_60_sec, s.getMotionRecordTime());

        RecordSchedulerItem all = s.getRecordSchedulerM3AllChannels().get(1);
        assertEquals(RecordSchedulerEnable.Continuous_Recording, all.recordEnableMode());
        assertEquals(RecordSchedulerDate.Mon_Sat, all.recordDateIndex());
        assertEquals(Arrays.asList(0, 1, 10, 31), Arrays.asList(all.recordStartHour(), all.recordStartMinute(),
                all.recordEndHour(), all.recordEndMinute()));
        // Channel 3 maps to group 4, where item 2 holds mode 2, day 6 and start hour 4.
        RecordSchedulerItem ch4 = s.getRecordSchedulerM3ByChannel(3).get(2);
        assertEquals(RecordSchedulerEnable.Motion_Detection_Recording, ch4.recordEnableMode());
        assertEquals(RecordSchedulerDate.Wed, ch4.recordDateIndex());
        assertEquals(4, ch4.recordStartHour());

        assertEquals(MainStorage.USB_Device, s.getMainStorage());
        assertEquals(StorageStatus.Enable_With_Cycle, s.getUSBStorageStatus());
        assertEquals(StorageStatus.Disable, s.getSDCardStorageStatus());
        assertEquals(VideoLoss.Time_10_sec, s.getVideoLoss());
        assertEquals(MotionDetect.Time_5_sec, s.getMotionDetect());
        assertEquals(Language.Trad_Ch, s.getLanguage());
        assertTrue(s.getRSSI());
        assertTrue(s.getDisplayDateTime());
        assertFalse(s.getRecordDateTime());
        assertEquals(IdleDisplay.Display_Smart_QUAD, s.getIdleDisplay());
        assertEquals(PowerSaving.Screen_Always_On, s.getPowerSaving());
        assertTrue(s.netIsStaticIp());
        assertEquals("10.0.0.5", s.getIpAddress());
        assertEquals("255.255.255.0", s.getNetMask());
        assertEquals("10.0.0.1", s.getDefaultGw());
        assertEquals("10.0.0.2", s.getDnsServer());
        assertEquals("1234", s.getSecurityCode());
        assertFalse(s.isModifiy());
    }

    @Test
    public void channelEditsDrainAsTheirRecords() {
        RemoteSetting s = loaded(image());
        s.setChanelActive(1, true);
        s.setChanelActive(0, false);
        s.setChannelResolution(2, CameraResolution.CIF);
        s.setChannelQuality(3, CameraQuality.MIDDLE);
        assertTrue(s.isModifiy());
        // The two active edits merge into one record: 0x05 with bit 1 set and bit 0 cleared is
        // 0x06. Channel 2's resolution lands at 1306+4*2+1=1315 and channel 3's quality at
        // 1306+4*3+2=1320; the value 1 means CIF and MIDDLE.
        assertEquals(Arrays.asList("484=06", "1315=01", "1320=01"), drain(s));
        assertEquals(Arrays.asList(), drain(s));

        // An edit left undrained is dropped when a new image is loaded.
        s.setChanelActive(1, false);
        s.setBinarySetting(image());
        assertFalse(s.isModifiy());
    }

    @Test
    public void motionEditsDrainAsTheirRecords() {
        RemoteSetting s = loaded(image());
        s.setChannelMotionSensitivity(0, MotionSensitivity.PIR_ON_OR_MOTION_LOW);
        s.setChannelMotionSensitivity(1, MotionSensitivity.OFF);
        s.setChannelMotionArea(2, new boolean[][] { { true, false, false }, { false, false, false }, { false, false, true } });
        s.setMotionRecordTime(MotionRecordTime.Time_120_sec);
        s.setMotionDetect(MotionDetect.Time_10_sec);
        // Records come channel by channel in block order, each channel's edits ahead of its
        // record-time byte (120 is 0x78), with the motion-detect pair last. Channel 2's area
        // 100/000/001 packs to 0x80 0x80 and is sent as all eight bytes from 1217.
        assertEquals(Arrays.asList("1181=01", "1180=01", "1184=78", "1197=00", "1200=78", "1217=8080000000000000",
                "1216=78", "1232=78", "1160=01", "2047=0a"), drain(s));

        // Switching motion detect off writes only the enable byte.
        s.setMotionDetect(MotionDetect.OFF);
        assertEquals(Arrays.asList("1160=00"), drain(s));
    }

    @Test
    public void scheduleEditsDrainAsOneRecordThatReadsBack() {
        RemoteSetting s = loaded(image());
        ArrayList<RecordSchedulerItem> items = new ArrayList<RecordSchedulerItem>();
        for (int k = 0; k < 5; k++) {
            RecordSchedulerItem item = new RecordSchedulerItem();
            // Modes and days are picked by enum order, skipping index 0: modes cycle through 1 to
            // 3 and days run from 1 to 5.
            item.setRecordEnableMode(RecordSchedulerEnable.values()[1 + k % 3]);
            item.setRecordDateIndex(RecordSchedulerDate.values()[1 + k]);
            item.setStartTime(k + 1, 15);
            item.setEndTime(k + 2, 45);
            items.add(item);
        }
        s.setRecordSchedulerM3ByChannel(1, items);
        List<String> records = drain(s);
        // A schedule edit for one channel resends the whole 150-byte table as a single record of
        // 300 hex digits.
        assertEquals(1, records.size());
        assertTrue(records.get(0).startsWith("1826="));
        assertEquals("1826=".length() + 300, records.get(0).length());

        ByteBuffer image = image();
        String data = records.get(0).substring(5);
        // The drained table is copied into a fresh image so that the reload reads what was
        // written.
        for (int i = 0; i < 150; i++)
            image.put(1826 + i, (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16));
        RemoteSetting reloaded = loaded(image);
        List<RecordSchedulerItem> back = reloaded.getRecordSchedulerM3ByChannel(1);
        for (int k = 0; k < 5; k++) {
            assertEquals(items.get(k).recordEnableMode(), back.get(k).recordEnableMode());
            assertEquals(items.get(k).recordDateIndex(), back.get(k).recordDateIndex());
            assertEquals(k + 1, back.get(k).recordStartHour());
            assertEquals(15, back.get(k).recordStartMinute());
            assertEquals(k + 2, back.get(k).recordEndHour());
            assertEquals(45, back.get(k).recordEndMinute());
        }
        // Group 0 still reads as loaded, so the rewrite kept the other groups' data.
        assertEquals(RecordSchedulerDate.Mon_Sat, reloaded.getRecordSchedulerM3AllChannels().get(1).recordDateIndex());
    }

    @Test
    public void oneByteEditsDrainAsTheirRecords() {
        RemoteSetting s = loaded(image());
        s.setMainStorage(MainStorage.SD_Card);
        s.setSDCardStorageStatus(StorageStatus.Enable_Without_Cycle);
        s.setVideoLoss(VideoLoss.Time_5_sec);
        s.setLanguage(Language.German);
        s.setRSSI(false);
        s.setDisplayDateTime(false);
        s.setRecordDateTime(true);
        s.setIdleDisplay(IdleDisplay.Time_5_Sec_Intervals);
        s.setPowerSaving(PowerSaving.Screen_Off_Acter_5_Minutes);
        // Each setter yields its records in call order. SD main storage gives 1164=00, SD status
        // without cycle 1154=00, 5 s video loss 1159=01 with 2046=05, and German 1153=03. RSSI,
        // date display and date recording follow at 1168, 1170 and 1158, then idle display 1161=03
        // and 5-minute screen-off 1815=00.
        assertEquals(Arrays.asList("1164=00", "1154=00", "1159=01", "2046=05", "1153=03", "1168=00", "1170=00",
                "1158=01", "1161=03", "1815=00"), drain(s));
    }

    @Test
    public void networkEditsDrainOnlyWhenChanged() {
        RemoteSetting s = loaded(image());
        s.setIpAddress("10.0.0.6");
        s.setNetMask("255.255.255.0");
        s.setDefaultGw("192.168.1.254");
        s.setDnsServer("10.0.0.2");
        s.setSecurityCode("abc");
        s.setNetIsStaticIp(true);
        // Only changed values are sent: the net mask, DNS server and static flag match the image
        // and give no record. The code "abc" is padded with zeros to 12 bytes.
        assertEquals(Arrays.asList("2018=0a000006", "2026=c0a801fe", "2034=616263000000000000000000"), drain(s));

        // Thirteen characters, one more than the 12-byte field holds, produce no record.
        s.setSecurityCode("abcdefghijklm");
        assertEquals(Arrays.asList(), drain(s));

        // After the switch to DHCP only 2015=00 drains, and the address set afterwards gives no
        // record.
        s.setNetIsStaticIp(false);
        s.setIpAddress("10.0.0.7");
        assertEquals(Arrays.asList("2015=00"), drain(s));
    }

    @Test
    public void highIdByteAndOutOfRangeCodes() {
        ByteBuffer image = image();
        // 0x81 in the low ID byte reads as 0x81, not as a negative byte.
        image.put(12, (byte) 0x81).put(13, (byte) 0).put(14, (byte) 0).put(15, (byte) 0);
        // A mode or day code beyond its enum reads as Error.
        image.put(1826, (byte) 0x7F).put(1827, (byte) 0x90);
        // Language 9, idle display 4 and power-saving code -1 are each beyond their values and
        // read as Error.
        image.put(1153, (byte) 9).put(1161, (byte) 4).put(1815, (byte) -1);
        RemoteSetting s = loaded(image);
        assertEquals(0x81, s.getChannelId(0));
        assertEquals(RecordSchedulerEnable.Error, s.getRecordSchedulerM3AllChannels().get(0).recordEnableMode());
        assertEquals(RecordSchedulerDate.Error, s.getRecordSchedulerM3AllChannels().get(0).recordDateIndex());
        assertEquals(Language.Error, s.getLanguage());
        assertEquals(IdleDisplay.Error, s.getIdleDisplay());
        assertEquals(PowerSaving.Error, s.getPowerSaving());
        // Channel index 4, one past the four channels, also reads as Error.
        assertEquals(CameraResolution.Error, s.getChannelResolution(4));
    }
}
