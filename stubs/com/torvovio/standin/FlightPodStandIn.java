package com.torvovio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the flight pod, the Bluetooth pressure-sensor dongle, which these machines lack. It
 * sits on the far end of the app's serial socket: it reads the requests that the app writes,
 * answers each with the reply the app's message classes expect, and while running sends four
 * pressure packets a second computed from an altitude profile. In bootloader mode it answers the
 * framed erase, write and verify packets of a firmware update and keeps the blocks written.
 *
 * Each message is written whole, and only once the app has read the one before (the app's side of
 * the socket has nothing available), so that one read on the app's side is one message.
 */
public class FlightPodStandIn {
	private static final byte STX = 0x55;
	private static final byte ETX = 0x04;
	private static final byte DLE = 0x05;

	private final InputStream fromApp;
	private final OutputStream toApp;
	private final InputStream appSide;
	private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
	private final Map<Integer, byte[]> writtenBlocks = new TreeMap<Integer, byte[]>();
	private volatile boolean running = false;
	private volatile boolean bootloaderMode = false;
	private volatile boolean erased = false;
	private volatile boolean verified = false;
	private volatile int filterLevel = 0;

	private String versionName = "1.0.0";
	private int versionCode = 1;
	private String serial = "FP000001";
	private int hardwareVersion = 3;
	private int batteryPercentage = 100;
	private double[] altitudeProfile = { 0 };
	private long startedAt = 0;

	/**
	 * @param fromApp what the app writes to the socket
	 * @param toApp what the app will read from the socket
	 * @param appSide the app's own input stream, to see whether it has read the last message
	 */
	public FlightPodStandIn(InputStream fromApp, OutputStream toApp, InputStream appSide) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		this.appSide = appSide;
	}

	public void setIdentity(String versionName, int versionCode, String serial, int hardwareVersion, int batteryPercentage) {
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.serial = serial;
		this.hardwareVersion = hardwareVersion;
		this.batteryPercentage = batteryPercentage;
	}

	/** Altitudes in metres, one a second from the start; the last one holds afterwards. */
	public void setAltitudeProfile(double... altitudes) {
		this.altitudeProfile = altitudes.clone();
	}

	public void setBootloaderMode(boolean bootloaderMode) {
		this.bootloaderMode = bootloaderMode;
	}

	public boolean isBootloaderMode() {
		return bootloaderMode;
	}

	/** The filter level the app last set, as the pod keeps it. */
	public int getFilterLevel() {
		return filterLevel;
	}

	public boolean isVerified() {
		return verified;
	}

	/** The firmware blocks written since the last erase, by their word address. */
	public synchronized Map<Integer, byte[]> getWrittenBlocks() {
		return new TreeMap<Integer, byte[]>(writtenBlocks);
	}

	public void start() {
		running = true;
		startedAt = System.currentTimeMillis();
		thread("FlightPodReader", new Runnable() {
			public void run() {
				readRequests();
			}
		});
		thread("FlightPodWriter", new Runnable() {
			public void run() {
				writeMessages();
			}
		});
		thread("FlightPodSensor", new Runnable() {
			public void run() {
				sendPressurePackets();
			}
		});
	}

	public void stop() {
		running = false;
		outgoing.offer(new byte[0]);
	}

	private static void thread(String name, Runnable runnable) {
		Thread thread = new Thread(runnable, name);
		thread.setDaemon(true);
		thread.start();
	}

	private void readRequests() {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		try {
			while (running) {
				int count = fromApp.read(buffer);
				if (count < 0) {
					return;
				}
				pending.write(buffer, 0, count);
				byte[] data = pending.toByteArray();
				int used = answerAll(data);
				pending.reset();
				pending.write(data, used, data.length - used);
			}
		} catch (IOException e) {
			running = false;
		}
	}

	/**
	 * Answers each whole request and bootloader frame in data; returns how many bytes were used.
	 */
	private int answerAll(byte[] data) {
		int at = 0;
		while (at < data.length) {
			if (data[at] == STX) {
				int end = answerFrame(data, at);
				if (end < 0) {
					break;
				}
				at = end;
			} else {
				int length = data[at] == 27 ? 8 : data[at] == 24 ? 3 : 2;
				if (at + length > data.length) {
					break;
				}
				answer(Arrays.copyOfRange(data, at, at + length));
				at += length;
			}
		}
		return at;
	}

	private void answer(byte[] request) {
		switch (request[0]) {
			case 0:
				if (bootloaderMode) {
					send(new byte[] { 0, 1, 0, (byte) (hardwareVersion == 2 ? 50 : hardwareVersion) });
				} else {
					byte[] reply = new byte[14];
					reply[1] = 1;
					byte[] name = String.format("%-12s", versionName).getBytes();
					System.arraycopy(name, 0, reply, 2, 12);
					send(reply);
				}
				break;
			case 18:
				send(new byte[] { 18, 1, (byte) versionCode, (byte) (versionCode >> 8) });
				break;
			case 20:
				byte[] reply = new byte[10];
				reply[0] = 20;
				reply[1] = 1;
				System.arraycopy(String.format("%-8s", serial).getBytes(), 0, reply, 2, 8);
				send(reply);
				break;
			case 21:
				send(new byte[] { 21, 1, (byte) hardwareVersion, '1', '0' });
				break;
			case 22:
				send(new byte[] { 22, 1, 1 });
				break;
			case 23:
				send(new byte[] { 23, 1, (byte) batteryPercentage });
				break;
			case 24:
				filterLevel = request[2];
				send(new byte[] { 24, 1, request[2] });
				break;
			case 26:
				send(new byte[] { 26, 1 });
				bootloaderMode = true;
				break;
			case 27:
				send(new byte[] { 27, 1 });
				break;
			default:
				break;
		}
	}

	/**
	 * Answers the frame STX STX data checksum ETX (DLE escaping the next byte) that starts at
	 * start; returns where it ends, or -1 while it is not whole.
	 */
	private int answerFrame(byte[] data, int start) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte sum = 0;
		int i = start + 2;
		while (i < data.length) {
			byte b = data[i++];
			if (b == DLE) {
				if (i >= data.length) {
					return -1;
				}
				b = data[i++];
			} else if (b == ETX) {
				byte[] bytes = frame.toByteArray();
				if (sum == 0 && bytes.length > 1) {
					handleFrame(Arrays.copyOf(bytes, bytes.length - 1));
				}
				return i;
			}
			frame.write(b);
			sum += b;
		}
		return -1;
	}

	private void handleFrame(byte[] frame) {
		byte command = frame[0];
		if (command == 0x03) {
			synchronized (this) {
				writtenBlocks.clear();
			}
			erased = true;
			verified = false;
		} else if (command == 0x02 && erased && frame.length > 5) {
			int address = (frame[2] & 0xff) | (frame[3] & 0xff) << 8 | (frame[4] & 0xff) << 16;
			synchronized (this) {
				writtenBlocks.put(address, Arrays.copyOfRange(frame, 5, frame.length));
			}
		} else if (command == 0x08) {
			verified = true;
		} else {
			// the reset frame: the pod restarts its application
			bootloaderMode = command != 0x00;
			return;
		}
		send(new byte[] { command, (byte) -command });
	}

	private void send(byte[] message) {
		outgoing.offer(message);
	}

	private void writeMessages() {
		try {
			while (running) {
				byte[] message = outgoing.take();
				if (message.length == 0) {
					continue;
				}
				while (running && appSide.available() > 0) {
					Thread.sleep(2);
				}
				toApp.write(message);
				toApp.flush();
			}
		} catch (IOException e) {
			running = false;
		} catch (InterruptedException e) {
			running = false;
		}
	}

	private void sendPressurePackets() {
		double lastAltitude = altitudeAt(0);
		try {
			while (running) {
				Thread.sleep(250);
				if (bootloaderMode) {
					continue;
				}
				double seconds = (System.currentTimeMillis() - startedAt) / 1000.0;
				double altitude = altitudeAt(seconds);
				double lift = (altitude - lastAltitude) / 0.25;
				lastAltitude = altitude;
				send(pressurePacket(altitude, lift));
			}
		} catch (InterruptedException e) {
			running = false;
		}
	}

	private double altitudeAt(double seconds) {
		int index = (int) Math.floor(seconds);
		if (index >= altitudeProfile.length - 1) {
			return altitudeProfile[altitudeProfile.length - 1];
		}
		double fraction = seconds - index;
		return altitudeProfile[index] + (altitudeProfile[index + 1] - altitudeProfile[index]) * fraction;
	}

	/**
	 * [16, 1, pressure in hundredths of hPa, 4 spare bytes, altitude float, lift float], least
	 * significant byte first; the pressure follows the standard atmosphere.
	 */
	static byte[] pressurePacket(double altitude, double lift) {
		double hectopascals = 1013.25 * Math.pow(1 - 2.25577e-5 * altitude, 5.25588);
		ByteBuffer packet = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		packet.put((byte) 16).put((byte) 1).putInt((int) Math.round(hectopascals * 100)).putInt(0);
		packet.putFloat((float) altitude).putFloat((float) lift);
		return packet.array();
	}
}
