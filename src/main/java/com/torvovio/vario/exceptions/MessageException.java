package com.torvovio.vario.exceptions;

/**
 * Checked exception for a dongle message that can't be built or a reply that can't be read.
 */
public class MessageException extends Exception {

	/**
	 * A fixed value keeps the serialized form stable across compatible changes.
	 */
	private static final long serialVersionUID = 4211657309146290318L;

	/**
	 * Carries only a message, with no cause attached.
	 */
	public MessageException(String message){
		super(message);
	}
}
