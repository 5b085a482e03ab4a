/*
 * Keeps one Bluetooth serial connection to the dongle and reports its state as broadcasts. connect
 * opens the socket on a background thread, which then becomes the read loop. Every chunk read is
 * copied and posted to the main-thread handler, where FlightCellMessage parses it; a failure or
 * end of stream posts connectionLost. Once connected, a DongleStatusMonitor runs; it stops on
 * bootloader status, on loss, on a new connect and on destroy, and restarts after flashing. socket
 * and outputStream are shared by the connect thread, write and closeSocket under the service's
 * lock.
 */
package com.torvovio.vario.services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.firmware.IUpdateFirmwareWorkflow;
import com.torvovio.vario.bluetooth.BluetoothManager;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.dongle.messaging.DongleStatusMonitor;
import com.torvovio.vario.dongle.messaging.FlightCellMessage;
import com.torvovio.vario.dongle.messaging.IMessage;
import com.torvovio.vario.exceptions.MessageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;

/**
 * The link to the dongle over a Bluetooth serial (RFCOMM) socket. Connecting and reading run on
 * their own threads; each read is handed to the FlightCellMessage on the main thread. While
 * connected, DongleStatusMonitor asks the dongle for its status.
 */
public class BluetoothService extends Service implements IDongleService {
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private FbLogger logger = null;
	private final IBinder binder = new LocalBinder();
	private Handler handler = null;
	/**
	 * Volatile because getConnectionState may be called from other threads while the main thread
	 * sets it.
	 */
	private volatile String connectionState = CellStatusBroadcasts.CONNECTION_STATUS_DISCONNECTED;
	private BluetoothSocket socket = null;
	private OutputStream outputStream = null;
	private FlightCellMessage flightCellMessage = null;
	private DongleStatusMonitor statusMonitor = null;
	/**
	 * Handle returned by enableMonitoring; disableMonitoring needs it back to stop that monitor.
	 */
	private PendingIntent monitorIntent = null;
	private boolean bootloaderMode = false;
	private BroadcastReceiver statusReceiver = null;

	/**
	 * Clients in the same process get this instance from the binder that onBind returns.
	 */
	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logger = new FbLogger(this, BluetoothService.class.getSimpleName());
		// Posted work runs on the main thread in posting order, so parsed data, state changes and
		// monitor start-up never overlap.
		handler = new Handler(Looper.getMainLooper());
		flightCellMessage = new FlightCellMessage(getApplicationContext(), false);

		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(CellStatusBroadcasts.EXTRA_VERSION_TYPE, 0) == CellStatusBroadcasts.VERSION_TYPE_BOOTLOADER) {
					logger.fine("Dongle is in bootloader mode");
					bootloaderMode = true;
					// A status request during flashing would break the flash; flashing's end starts
					// the monitor again.
					disableBatteryMonitoring(false);
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(CellStatusBroadcasts.CELL_STATUS_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		closeSocket();
		disableBatteryMonitoring(false);
		flightCellMessage.destroy();
		super.onDestroy();
	}

	/**
	 * Opens the serial link to the device, closing any earlier one.
	 */
	public void connect(final BluetoothDevice device) {
		// Closing first makes the old read loop fail, and because its socket is no longer current,
		// it ends without reporting a loss.
		closeSocket();
		disableBatteryMonitoring(false);
		bootloaderMode = false;
		// Stored before the attempt, so the address is kept even if connecting fails.
		BluetoothManager.setLastConnectedBluetoothAddress(this, device.getAddress());
		setConnectionState(CellStatusBroadcasts.CONNECTION_STATUS_CONNECTING);

		new Thread(new Runnable() {
			public void run() {
				try {
					BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					newSocket.connect();
					final InputStream inputStream = newSocket.getInputStream();
					// Both fields are published together under the lock that write and closeSocket
					// take.
					synchronized (BluetoothService.this) {
						socket = newSocket;
						outputStream = newSocket.getOutputStream();
					}
					// The monitor starts only after outputStream is set, so its first status
					// request can be written.
					handler.post(new Runnable() {
						public void run() {
							setConnectionState(CellStatusBroadcasts.CONNECTION_STATUS_CONNECTED);
							statusMonitor = new DongleStatusMonitor(BluetoothService.this);
							monitorIntent = statusMonitor.enableMonitoring(BluetoothService.this, DongleStatusMonitor.START_UP);
						}
					});
					// This thread now reads until the socket fails or closes.
					read(newSocket, inputStream);
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Could not connect to " + device.getAddress(), e);
					connectionLost();
				}
			}
		}, "BluetoothConnect").start();
	}

	private void read(BluetoothSocket readSocket, InputStream inputStream) {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				int count = inputStream.read(buffer);
				if (count < 0) {
					throw new IOException("The dongle closed the connection");
				}
				// The buffer is refilled by the next read while the post may still be queued, so
				// each chunk is copied: a 20-byte read posts its own 20-byte array.
				final byte[] data = Arrays.copyOf(buffer, count);
				handler.post(new Runnable() {
					public void run() {
						// A parse failure is logged and dropped; reading goes on.
						try {
							flightCellMessage.processData(data);
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Could not process data from the dongle", e);
						}
					}
				});
			}
		} catch (IOException e) {
			// Only the current socket's failure tears down; a socket already replaced or closed
			// ends quietly.
			if (readSocket == socket) {
				logger.log(Level.SEVERE, "Lost the connection to the dongle", e);
				connectionLost();
			}
		}
	}

	private void connectionLost() {
		// Posted so teardown runs after chunks already queued; unlike connect and destroy, it
		// clears the status.
		handler.post(new Runnable() {
			public void run() {
				closeSocket();
				disableBatteryMonitoring(true);
				setConnectionState(CellStatusBroadcasts.CONNECTION_STATUS_DISCONNECTED);
			}
		});
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Could not close the socket", e);
			}
		}
		// Cleared even when close fails, so write then throws its not-connected IOException.
		socket = null;
		outputStream = null;
	}

	private void setConnectionState(String state) {
		connectionState = state;
		CellStatusBroadcasts.broadcastConnectionState(this, state, CellStatusBroadcasts.TYPE_BLUETOOTH);
	}

	@Override
	public String getConnectionState() {
		return connectionState;
	}

	@Override
	public void sendMessage(IMessage message) throws IOException, MessageException {
		write(message.getMessage());
	}

	@Override
	public void sendRawMessage(IMessage message) throws IOException, MessageException {
		write(message.getMessage());
	}

	/**
	 * Synchronized so whole messages are written and flushed without interleaving, and the stream
	 * cannot be cleared mid-write.
	 */
	private synchronized void write(byte[] data) throws IOException {
		if (outputStream == null) {
			throw new IOException("Not connected to a dongle");
		}
		outputStream.write(data);
		outputStream.flush();
	}

	@Override
	public boolean isInBootloaderMode() {
		return bootloaderMode;
	}

	@Override
	public void disableBatteryMonitoring(boolean clearStatus) {
		// Without a running monitor this does nothing; clearing the field makes repeated calls
		// harmless.
		if (statusMonitor != null) {
			statusMonitor.disableMonitoring(this, monitorIntent, clearStatus);
			statusMonitor = null;
		}
	}

	@Override
	public void setUpdatingFirmware(boolean updatingFirmware) {
		flightCellMessage.setUpdatingFirmware(updatingFirmware);
	}

	/**
	 * Flashing is over: the dongle runs its application again, so its status is asked for anew.
	 */
	@Override
	public void setFirmwareFlashingComplete() {
		flightCellMessage.setUpdatingFirmware(false);
		bootloaderMode = false;
		// Any old monitor is stopped before the fresh one starts, so only one is running.
		disableBatteryMonitoring(true);
		statusMonitor = new DongleStatusMonitor(this);
		monitorIntent = statusMonitor.enableMonitoring(this, DongleStatusMonitor.START_UP);
	}

	@Override
	public void setUpdateFirmwareWorkflowListener(IUpdateFirmwareWorkflow listener) {
		flightCellMessage.setFlashingWorkflowListener(listener);
	}
}
