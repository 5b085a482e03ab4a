/*
 * Downloads an application package from the URL in the update parameters and, once the download
 * succeeds, opens it with the system package installer through a view intent. Download progress is
 * passed straight to the caller's listener. runUpdate stores that listener in a field before the
 * download starts, and processUpdate relies on it being set, so processUpdate must not be called
 * on its own before runUpdate.
 */
package com.torvovio.update.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.IUpdateRunner;
import com.torvovio.update.UpdateDownloadFile;
import com.torvovio.update.UpdateParameters;
import com.torvovio.update.UpdateProgress;
import com.torvovio.update.UpdateResult;
import com.torvovio.update.UpdateRunnerBase;
import com.torvovio.update.UpdateStatus;
import com.torvovio.vario.listeners.IUpdatingListener;

import java.io.File;

public class UpdateApplication extends UpdateRunnerBase implements IUpdateRunner {
	private FbLogger logger = null;
	private final Context context;
	private IUpdatingListener listener = null;

	public UpdateApplication(Context context) {
		super(context);

		this.context = context;
		this.logger = new FbLogger(context, UpdateApplication.class.getSimpleName());
	}

	@Override
	public void runUpdate(UpdateParameters parameters, IUpdatingListener listener) {
		// Kept in a field because the anonymous download callback and processUpdate both report
		// through it after this method returns.
		this.listener = listener;

		final UpdateDownloadFile downloadFile = new UpdateDownloadFile();
		downloadFile.downloadFile(parameters.url, parameters.downloadFilePath, new IUpdatingListener() {
			@Override
			public void updatingProgress(UpdateProgress progress) {
				UpdateApplication.this.listener.updatingProgress(progress);
			}

			@Override
			public void updatingComplete(UpdateResult result) {
				if (result == UpdateResult.Success) {
					updateFile = downloadFile.getDownloadedFile();

					logger.fine("File is downloaded to " + updateFile.getAbsolutePath());
					processUpdate(updateFile);
				} else {
					logger.severe("Failed to download firmware update " + parameters.url);

					// A failed download reaches the caller, with cleanup, only when the downloader
					// left a file behind; otherwise the failure is only logged.
					if (downloadFile.getDownloadedFile() != null) {
						cleanUp();
						UpdateApplication.this.listener.updatingComplete(result);
					}
				}
			}
		});
	}

	public void processUpdate(File file) {
		listener.updatingProgress(new UpdateProgress(UpdateStatus.Installing, null, null, null));

		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

		context.startActivity(install);
		// Success means the installer screen was launched, not that the package was installed.
		listener.updatingComplete(UpdateResult.Success);
	}
}
