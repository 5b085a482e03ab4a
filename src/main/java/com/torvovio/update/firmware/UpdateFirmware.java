/*
 * Flashes firmware to a connected flight cell through a Bluetooth bootloader. runUpdate downloads
 * the image, and processUpdate hands it to the updater. If the cell is not yet in bootloader mode,
 * a countdown timer keeps asking it to enter that mode until a status broadcast reporting the
 * bootloader version type cancels the timer and starts flashing. Flashing then alternates: each
 * reply from the cell is fed to the updater, and the next message the updater prepares is sent.
 * Errors during flashing and the final result go through updateComplete, which leaves flashing
 * mode on the service, unregisters the receiver and notifies the listener.
 */
package com.torvovio.update.firmware;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.IUpdateRunner;
import com.torvovio.update.UpdateDownloadFile;
import com.torvovio.update.UpdateParameters;
import com.torvovio.update.UpdateProgress;
import com.torvovio.update.UpdateResult;
import com.torvovio.update.UpdateRunnerBase;
import com.torvovio.vario.VarioApplication;
import com.torvovio.vario.broadcasts.CellStatusBroadcasts;
import com.torvovio.vario.dongle.messaging.BluetoothBootloaderMessage;
import com.torvovio.vario.dongle.messaging.FlashingMessage;
import com.torvovio.vario.dongle.messaging.IFirmwareUpdater;
import com.torvovio.vario.dongle.messaging.IMessage;
import com.torvovio.vario.dongle.messaging.VersionNameMessage;
import com.torvovio.vario.exceptions.FirmwareUpdateException;
import com.torvovio.vario.exceptions.MessageException;
import com.torvovio.vario.listeners.IUpdatingListener;
import com.torvovio.vario.services.BluetoothService;
import com.torvovio.vario.services.IDongleService;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

public class UpdateFirmware extends UpdateRunnerBase implements IUpdateFirmwareWorkflow, IMessage, IUpdateRunner {
	/**
	 * The enter-bootloader timer runs for 5 * 2000 = 10000 ms and ticks every 2000 ms. The same
	 * attempt count also limits the wait for the next message to five 100 ms sleeps.
	 */
	private static final int BOOTLOADER_NUMBER_OF_ENTRY_ATTEMPTS = 5;
	private static final int BOOTLOADER_ENTRY_RETRY_DELAY = 2000;

	private FbLogger logger = null;
	private Activity activity = null;
	private IDongleService service = null;
	private CountDownTimer timeout = null;
	/**
	 * Only assigned when the service is a BluetoothService. processUpdate and runUpdate use it
	 * without a null check, so they need that service.
	 */
	private IFirmwareUpdater updater;
	private IUpdatingListener listener = null;
	private CellStatusReceiver cellStatusReceiver = null;
	/**
	 * When true, processUpdate starts flashing at once even if the service does not report
	 * bootloader mode.
	 */
	private boolean recovering = false;

	public UpdateFirmware(Activity activity, boolean recovering) {
		super(activity);

		this.logger = new FbLogger(activity, UpdateFirmware.class.getSimpleName());
		this.activity = activity;
		this.recovering = recovering;

		service = ((VarioApplication) activity.getApplication()).getService();
		// Registers this object as the workflow that the service hands received data to.
		service.setUpdateFirmwareWorkflowListener(this);

		if (service instanceof BluetoothService) {
			updater = new BluetoothBootloaderMessage(activity);
		} else {
			logger.severe("Only Bluetooth bootloader is supported");
		}

		// register cell status receiver
		IntentFilter cellFilter = new IntentFilter("com.torvovio.vario.intent.action.STATUS");
		cellStatusReceiver = new CellStatusReceiver();
		// Registered for the whole update and unregistered in updateComplete, or in runUpdate when
		// the download fails and leaves a file.
		LocalBroadcastManager.getInstance(activity).registerReceiver(cellStatusReceiver, cellFilter);
	}

	public void processUpdate(File file, IUpdatingListener listener) {
		try {
			// The updater has to hold the file before any flashing message can be prepared; a
			// rejected file ends the update as InvalidFile.
			updater.setFile(file);
		} catch (FirmwareUpdateException e) {
			logger.log(Level.SEVERE, "Failed to hand file to updater", e);
			updateComplete(UpdateResult.InvalidFile);
			return;
		}

		if (!service.getConnectionState().equals("disconnected")) {
			logger.fine("Service is connected, check if in bootloader mode");

			if (!service.isInBootloaderMode() && !recovering) {
				logger.fine("Dongle is not in bootloader mode, setting it now");
				logger.fine("Disabling battery monitoring");

				service.disableBatteryMonitoring(false);

				logger.fine("Starting bootloader timeout");

				// If the cell does not answer, each tick sends another enter request. If no
				// bootloader broadcast arrives within 10000 ms, onFinish reports
				// FailedToEnterBootloader.
				timeout = new TimeOut(BOOTLOADER_NUMBER_OF_ENTRY_ATTEMPTS * BOOTLOADER_ENTRY_RETRY_DELAY, BOOTLOADER_ENTRY_RETRY_DELAY);
				timeout.start();
			} else {
				startBootloading();
			}
		} else {
			logger.severe("Cannot flash flight cell as it's not connected");
			updateComplete(UpdateResult.NoConnection);
		}
	}

	private class CellStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// version type 1 means the cell reports its bootloader
			if (intent.hasExtra("com.torvovio.vario.intent.extra.VERSION_TYPE") && intent.getIntExtra("com.torvovio.vario.intent.extra.VERSION_TYPE", -1) == CellStatusBroadcasts.VERSION_TYPE_BOOTLOADER) {
				logger.info("Bootloader Version Type received");

				// The timer is null when flashing started without it, as in the recovering or
				// already-in-bootloader cases.
				if (UpdateFirmware.this.timeout != null)
					UpdateFirmware.this.timeout.cancel();

				startBootloading();
			}
		}
	}

	private class TimeOut extends CountDownTimer {
		public TimeOut(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			logger.info("Trying to enter bootloader mode... tick");
			sendEnterBootloaderMessage();
		}

		@Override
		public void onFinish() {
			logger.warning("Failed to enter bootloader mode");
			updateComplete(UpdateResult.FailedToEnterBootloader);
		}
	};

	private void startBootloading() {
		logger.fine("Service is in bootloader mode, send first message");

		// Marks the service as flashing before the first message goes out, so the cell's replies
		// are treated as flashing data.
		service.setUpdatingFirmware(true);

		sendInitialFlashingMessage();
	}

	private void sendEnterBootloaderMessage() {
		logger.fine("Sending message to enter bootloader mode");

		// create enter bootloader message
		FlashingMessage message = new FlashingMessage(activity);
		message.setType(FlashingMessage.Type.EnterBootloaderMode);

		// send message
		try {
			service.sendMessage(message);

			// request the version name shortly afterwards
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					try {
						service.sendMessage(new VersionNameMessage(activity));
					} catch (IOException e) {
						e.printStackTrace();
					} catch (MessageException e) {
						e.printStackTrace();
					}
				}
			}, 500);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to send message to put dongle into flashing mode", e);
			updateComplete(UpdateResult.UnknownError);
		} catch (MessageException e) {
			logger.log(Level.SEVERE, "Failed to send message to put dongle into flashing mode", e);
			updateComplete(UpdateResult.UnknownError);
		}
	}

	private void sendInitialFlashingMessage() {
		// If the updater has nothing ready right after taking the file, flashing cannot begin and
		// the update ends with UnknownError.
		if (updater.isNext()) {
			if (!sendNextMessage()) {
				updateComplete(UpdateResult.UnknownError);
			}
		} else {
			logger.severe("Failed to start flashing");
			updateComplete(UpdateResult.UnknownError);
		}
	}

	/**
	 * Returns false instead of throwing, leaving each caller to end the update with UnknownError.
	 */
	private boolean sendNextMessage() {
		boolean success = false;

		try {
			service.sendRawMessage(updater.getNextMessage());
			success = true;
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Unable to start flashing", e);
		} catch (MessageException e) {
			logger.log(Level.SEVERE, "Unable to start flashing", e);
		} catch (FirmwareUpdateException e) {
			logger.log(Level.SEVERE, "Unable to start flashing", e);
		}

		return success;
	}

	@Override
	public byte[] getMessage() throws MessageException {
		return null;
	}

	@Override
	public void processMessage(byte[] data) throws MessageException {
		try {
			updater.processMessage(data);
		} catch (MessageException e) {
			logger.log(Level.SEVERE, "Failed to process received data, aborting update", e);
			updateComplete(UpdateResult.UnknownError);
			return;
		}

		// Blocks the calling thread for at most 5 * 100 = 500 ms. For example, if the updater
		// becomes ready after the second sleep, retryCount is 3 and the message is sent.
		int retryCount = BOOTLOADER_NUMBER_OF_ENTRY_ATTEMPTS;

		while (!updater.isNext() && retryCount > 0) {
			logger.fine("Next message not ready, wait.  retryCount = " + retryCount);
			retryCount--;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// A message that became ready during the last wait is still sent.
		if (retryCount == 0 && !updater.isNext()) {
			logger.severe("Failed to send message to flight cell due to timeout");
			updateComplete(UpdateResult.NoConnection);
		} else if (updater.isNext()) {
			if (!sendNextMessage()) {
				updateComplete(UpdateResult.UnknownError);
			}
		} else {
			logger.info("No more messages to send, flashing is done");
		}
	}

	@Override
	public void receivedData(byte[] data) {
		// A reply the updater cannot parse aborts the whole update instead of being skipped.
		try {
			updater.processMessage(data);
		} catch (MessageException e) {
			logger.log(Level.SEVERE, "Failed to process received data, aborting update", e);
			updateComplete(UpdateResult.UnknownError);
			return;
		}

		int retryCount = BOOTLOADER_NUMBER_OF_ENTRY_ATTEMPTS;

		while (!updater.isNext() && retryCount > 0) {
			logger.fine("Next message not ready, wait.  retryCount = " + retryCount);
			retryCount--;

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// A message that became ready during the last wait is still sent.
		if (retryCount == 0 && !updater.isNext()) {
			logger.severe("Failed to send message to flight cell due to timeout");
			updateComplete(UpdateResult.NoConnection);
		} else if (updater.isNext()) {
			if (!sendNextMessage()) {
				updateComplete(UpdateResult.UnknownError);
			}
		} else {
			logger.info("No more messages to send, flashing is done");
			// The only place in this class that reports Success, once the updater has nothing left
			// to send after a reply.
			updateComplete(UpdateResult.Success);
		}
	}

	private void updateComplete(UpdateResult result) {
		// The service leaves flashing mode and the receiver is removed before the listener is
		// told, so a listener that starts a new update does not find this one still registered.
		service.setFirmwareFlashingComplete();

		LocalBroadcastManager.getInstance(activity).unregisterReceiver(cellStatusReceiver);
		cleanUp();
		listener.updatingComplete(result);
	}

	@Override
	public void runUpdate(UpdateParameters parameters, IUpdatingListener listener) {
		this.listener = listener;

		// setup updating listener
		updater.setUpdatingListener(new IUpdatingListener() {
			@Override
			public void updatingProgress(UpdateProgress progress) {
				listener.updatingProgress(progress);
			}

			@Override
			public void updatingComplete(UpdateResult result) {
				updateComplete(result);
			}
		});

		// Checked before downloading so that a disconnected cell fails at once. processUpdate
		// checks again because the connection can drop during the download.
		if (service.getConnectionState().equals("disconnected")) {
			listener.updatingComplete(UpdateResult.NoConnection);
		} else {
			final UpdateDownloadFile downloadFile = new UpdateDownloadFile();
			downloadFile.downloadFile(parameters.url, parameters.downloadFilePath, new IUpdatingListener() {
				@Override
				public void updatingProgress(UpdateProgress progress) {
					UpdateFirmware.this.listener.updatingProgress(progress);
				}

				@Override
				public void updatingComplete(UpdateResult result) {
					if (result == UpdateResult.Success) {
						updateFile = downloadFile.getDownloadedFile();

						logger.fine("File is downloaded to " + updateFile.getAbsolutePath());
						processUpdate(updateFile, UpdateFirmware.this.listener);
					} else {
						logger.severe("Failed to download firmware update " + parameters.url);

						// As in the application updater, a failed download reaches the listener
						// only when a partial file exists.
						if (downloadFile.getDownloadedFile() != null) {
							cleanUp();
							LocalBroadcastManager.getInstance(activity).unregisterReceiver(cellStatusReceiver);
							UpdateFirmware.this.listener.updatingComplete(result);
						}
					}
				}
			});
		}
	}
}
