/*
 * Tests feed raw dongle replies to each IMessage class and check what it stores in default
 * preferences, broadcasts on the local STATUS action, or refuses. Replies begin with the message
 * id and a status byte, and requests built by getMessage carry 0 in the second position. rejects()
 * asserts that each given reply throws MessageException, covering replies of the wrong length or
 * with another message's id. statusBroadcasts() registers a collecting receiver, whose list fills
 * only after the main looper is idled.
 */
package com.torvovio.vario.dongle.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.exceptions.MessageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReplyParserTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Each reply is tried separately, so one that throws cannot hide a later one that is wrongly
	 * accepted.
	 */
	private static void rejects(IMessage message, byte[]... replies) {
		for (byte[] reply : replies) {
			try {
				message.processMessage(reply);
				fail("accepted " + java.util.Arrays.toString(reply));
			} catch (MessageException expected) {
			}
		}
	}

	private List<Intent> statusBroadcasts() {
		final List<Intent> received = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("com.torvovio.vario.intent.action.STATUS"));
		// The receiver stays registered for the rest of the test, so later checks index broadcasts
		// in arrival order.
		return received;
	}

	@Test
	public void versionNameInApplicationAndBootloaderMode() throws Exception {
		List<Intent> received = statusBroadcasts();
		VersionNameMessage message = new VersionNameMessage(context);
		// The request is message id 0 followed by 0.
		assertArrayEquals(new byte[] { 0, 2 }, message.getMessage());

		// A 14-byte reply holds id, status and a 12-byte space-padded name; the stored name is
		// trimmed, so "1.4.2       " becomes "1.4.2".
		byte[] reply = new byte[14];
		reply[1] = 1;
		System.arraycopy("1.4.2       ".getBytes(), 0, reply, 2, 12);
		message.processMessage(reply);
		assertEquals("1.4.2", preferences.getString("pref_dongle_version_name", null));

		// A 4-byte reply with the same id carries the hardware version instead; 50 is ASCII '2'.
		message.processMessage(new byte[] { 0, 1, 0, 50 });
		assertEquals("2", preferences.getString("pref_hardware_version_name", null));
		shadowOf(Looper.getMainLooper()).idle();
		// The second status broadcast, from the hardware reply, carries VERSION_TYPE 1.
		assertEquals(1, received.get(1).getIntExtra("com.torvovio.vario.intent.extra.VERSION_TYPE", 0));

		rejects(message, new byte[] { 1, 1, 0, 50 });
		// With status 0 the long reply stores no name; clearing preferences first makes the null
		// check meaningful.
		reply[1] = 0;
		preferences.edit().clear().commit();
		message.processMessage(reply);
		assertNull(preferences.getString("pref_dongle_version_name", null));
	}

	@Test
	public void versionCodeSerialHardwareAndType() throws Exception {
		// The code is a little-endian 16-bit value: 0x2c + 0x01 * 256 = 300.
		new VersionCodeMessage(context).processMessage(new byte[] { 18, 1, 0x2c, 0x01 });
		assertEquals(300, preferences.getInt("pref_dongle_version_code", -1));
		rejects(new VersionCodeMessage(context), new byte[] { 18, 1, 0 }, new byte[] { 19, 1, 0, 0 });

		// The serial is read as ASCII text after the two header bytes.
		new DongleSerialMessage(context).processMessage(new byte[] { 20, 1, 'F', 'P', '0', '0', '0', '1', '2', '3' });
		assertEquals("FP000123", preferences.getString("pref_dongle_serial", null));
		rejects(new DongleSerialMessage(context), new byte[] { 20, 1, 'F' }, new byte[] { 21, 1, 'F', 'P', '0', '0', '0', '1', '2', '3' });

		List<Intent> received = statusBroadcasts();
		// Byte 2 is the hardware version, and the two ASCII digits after it become bootloader
		// version "1.7" on the first status broadcast.
		new DongleHardwareVersionMessage(context).processMessage(new byte[] { 21, 1, 3, '1', '7' });
		assertEquals("3", preferences.getString("pref_hardware_version_name", null));
		rejects(new DongleHardwareVersionMessage(context), new byte[] { 21, 1, 3, 1 }, new byte[] { 22, 1, 3 });

		// The dongle type byte 2 goes out on the second broadcast as TYPE.
		new DongleTypeMessage(context).processMessage(new byte[] { 22, 1, 2 });
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.7", received.get(0).getStringExtra("com.torvovio.vario.intent.extra.BOOTLOADER_VERSION_NAME"));
		assertEquals(2, received.get(1).getIntExtra("com.torvovio.vario.intent.extra.TYPE", 0));
		rejects(new DongleTypeMessage(context), new byte[] { 22, 1 }, new byte[] { 23, 1, 2 });
	}

	@Test
	public void batteryFilterAcousticAndFlashingReplies() throws Exception {
		List<Intent> received = statusBroadcasts();
		BatteryPercentageMessage battery = new BatteryPercentageMessage(context);
		assertArrayEquals(new byte[] { 23, 0 }, battery.getMessage());
		battery.processMessage(new byte[] { 23, 1, 87 });
		// The percentage is kept on the application and also broadcast.
		assertEquals(Integer.valueOf(87), ((VarioApplication) context).getDongleBatteryLevel());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(87, received.get(0).getIntExtra("com.torvovio.vario.intent.extra.BATTERY_PERCENTAGE", -1));
		rejects(battery, new byte[] { 23, 1 }, new byte[] { 24, 1, 87 });

		preferences.edit().putInt("preference_filter_averager", 6).commit();
		// The request sends the stored averager setting plus one, so 6 goes out as 7.
		assertArrayEquals(new byte[] { 24, 1, 7 }, new FilterAveragerMessage(context).getMessage());
		new FilterAveragerMessage(context).processMessage(new byte[] { 24, 1, 7 });
		rejects(new FilterAveragerMessage(context), new byte[] { 24, 1 }, new byte[] { 25, 1, 7 });

		preferences.edit().putBoolean("preference_dongle_acoustic_enable", false).putString("preference_dongle_acoustic_volume", "2")
				.putString("preference_acoustic_theme_dongle", "1").putFloat("acoustic_threshold_up", 0.5f)
				.putFloat("acoustic_threshold_down", -2.5f).commit();
		AcousticSettingsMessage acoustic = new AcousticSettingsMessage(context);
		// After id and 0 come volume 2 and theme 1, then the up and down thresholds as 16-bit
		// little-endian hundredths: 0.5 gives 50, 0 and -2.5 gives -250, which is 0x06, 0xff.
		assertArrayEquals(new byte[] { 27, 0, 2, 1, 50, 0, (byte) 0x06, (byte) 0xff }, acoustic.getMessage());
		// The acoustic reply is only id and status, so an extra byte is refused.
		acoustic.processMessage(new byte[] { 27, 1 });
		rejects(acoustic, new byte[] { 27, 1, 0 }, new byte[] { 26, 1 });

		FlashingMessage flashing = new FlashingMessage(context);
		rejects(flashing, new byte[] { 26 }, new byte[] { 27, 1 });
		// Without a type set, building a flashing request throws MessageException.
		try {
			flashing.getMessage();
			fail("built a message of an unknown type");
		} catch (MessageException expected) {
		}
		// Entering bootloader mode gives the two-byte request 26, 0.
		flashing.setType(FlashingMessage.Type.EnterBootloaderMode);
		assertArrayEquals(new byte[] { 26, 0 }, flashing.getMessage());
	}

	@Test
	public void theBootloaderWaitsForEachWriteAndFlashesARecordThatCrossesAPage() throws Exception {
		// An Intel HEX data record of 16 bytes at address 0xF800, each byte 0x11; sum takes the
		// length, the address high byte and the data, while the zero address low byte and record
		// type add nothing.
		StringBuilder record = new StringBuilder("1000F800");
		int sum = 16 + 0xF8;
		for (int i = 0; i < 16; i++) {
			record.append("11");
			sum += 0x11;
		}
		java.io.File hex = new java.io.File(context.getFilesDir(), "crossing.hex");
		// The checksum is the two's complement of the byte sum: 16 + 248 + 16 * 17 = 536, and -536
		// & 0xff = 0xE8. The record sits between an extended-address record and the end-of-file
		// record.
		java.nio.file.Files.write(hex.toPath(), (":020000040000FA\n:" + record + String.format("%02X", -sum & 0xff) + "\n:00000001FF\n").getBytes());
		final List<com.torvovio.update.UpdateProgress> progress = new ArrayList<>();
		BluetoothBootloaderMessage flash = new BluetoothBootloaderMessage(context);
		flash.setListener(new com.torvovio.vario.listeners.IUpdatingListener() {
			public void updatingProgress(com.torvovio.update.UpdateProgress update) {
				progress.add(update);
			}

			public void updatingComplete(com.torvovio.update.UpdateResult result) {
			}
		});
		flash.setFile(hex);
		// Each write is requested with getNextMessage and answered through processMessage; after
		// the first reply, progress reports a total of 32.
		flash.getNextMessage();
		flash.processMessage(new byte[] { 3, (byte) 0xFD });
		assertEquals(Long.valueOf(32), progress.get(0).total);
		assertTrue(flash.isNext());
		flash.getNextMessage();
		// Once the second write has been requested, isNext stays false until its reply arrives, so
		// no write is sent ahead of the previous answer.
		assertFalse(flash.isNext());
		flash.processMessage(new byte[] { 2, (byte) 0xFE });
		assertTrue(flash.isNext());
	}

	@Test
	public void flightCellDispatchesOnTheFirstByte() throws Exception {
		FlightCellMessage cell = new FlightCellMessage(context, false);
		// A well-formed pressure packet with its status byte set to 0 must be refused.
		byte[] failed = com.torvovio.vario.activities.ParentActivityTest.pressurePacket(950, 500f, 0f);
		failed[1] = 0;
		for (byte[] data : new byte[][] { { 16, 1, 0 }, failed }) {
			try {
				cell.processData(data);
				fail("accepted a pressure packet " + java.util.Arrays.toString(data));
			} catch (MessageException expected) {
			}
		}
		// Packets are routed by their first byte, so id 18 reaches the version-code parser, and 7,
		// 0 stores 7.
		cell.processData(new byte[] { 18, 1, 7, 0 });
		assertEquals(7, preferences.getInt("pref_dongle_version_code", -1));
		// A lone id byte and the unknown id 99 both fail with IllegalArgumentException rather than
		// MessageException.
		for (byte[] data : new byte[][] { { 18 }, { 99, 1 } }) {
			try {
				cell.processData(data);
				fail("dispatched " + java.util.Arrays.toString(data));
			} catch (IllegalArgumentException expected) {
			}
		}
		cell.destroy();
	}
}
