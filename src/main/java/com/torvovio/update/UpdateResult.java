/*
 * Final outcomes of an update; the download reports Success or UnknownError.
 */
package com.torvovio.update;

public enum UpdateResult {
	Success,
	VerificationFailed,
	NoConnection,
	InvalidFile,
	FailedToEnterBootloader,
	UnknownError
}
