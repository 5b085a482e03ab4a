/*
 * Serializable snapshot of an update's progress: its stage, bytes done out of the total, and an
 * outcome. The download leaves the outcome null.
 */
package com.torvovio.update;

import java.io.Serializable;

public class UpdateProgress implements Serializable {

	private static final long serialVersionUID = 6359521335484059691L;
	public UpdateStatus status = null;
	public UpdateResult result = null;
	public Long current = null;
	public Long total = null;
	
	public UpdateProgress(UpdateStatus status, Long current, Long total, UpdateResult result) {
		this.status = status;
		this.current = current;
		this.total = total;
		this.result = result;
	}
	
}
