/*
 * Checked exception wrapping a cause with a message; HoroLogger.log throws it.
 */
package com.welronix.tedetis.actes;

public class TeDeTisException extends Exception
{
	public TeDeTisException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
