/*
 * Checked exception for flight errors, carrying an optional message and cause.
 */
package com.torvovio.vario.exceptions;

public class FlightException extends Exception {

	private static final long serialVersionUID = 1191240217007453077L;

	public FlightException(){
		super();
	}
	
	public FlightException(String message, Throwable cause){
		super(message, cause);
	}
	
	public FlightException(String message){
		super(message);
	}
	
	public FlightException(Throwable cause){
		super(cause);
	}
}
