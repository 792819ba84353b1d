/*
 * Checked exception for signing failures; each of the four constructors simply passes its message
 * and cause to Exception.
 */
package com.welronix.tedetis.eddos;

public class EDDOSException extends Exception
{
	public EDDOSException() {
		super();
	}

	public EDDOSException(String message, Throwable cause) {
		super(message, cause);
	}

	public EDDOSException(String message) {
		super(message);
	}

	public EDDOSException(Throwable cause) {
		super(cause);
	}


}
