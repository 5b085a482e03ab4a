package com.torvovio.vario.listeners;

import com.torvovio.update.UpdateProgress;
import com.torvovio.update.UpdateResult;

/**
 * Told how a download or an update goes, then how it ended.
 */
public interface IUpdatingListener {
	void updatingProgress(UpdateProgress progress);

	/**
	 * A failed download ends here too, for example as UpdateResult.UnknownError.
	 */
	void updatingComplete(UpdateResult result);
}
