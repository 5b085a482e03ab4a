/*
 * Checked exception for failures during a firmware update, carrying an optional message and cause.
 */
package com.torvovio.vario.exceptions;

public class FirmwareUpdateException extends Exception {

	private static final long serialVersionUID = -3146362187797059629L;

	public FirmwareUpdateException(){
		super();
	}
	
	public FirmwareUpdateException(String message, Throwable cause){
		super(message, cause);
	}
	
	public FirmwareUpdateException(String message){
		super(message);
	}
	
	public FirmwareUpdateException(Throwable cause){
		super(cause);
	}
}
