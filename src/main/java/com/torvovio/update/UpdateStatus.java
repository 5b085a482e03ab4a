/*
 * Stages of an update; downloads report Downloading in each progress event.
 */
package com.torvovio.update;

public enum UpdateStatus {

	Downloading,
	Installing,
	Complete
	
}
