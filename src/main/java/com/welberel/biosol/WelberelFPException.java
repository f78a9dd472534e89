/*
 * Unchecked exception this package throws for its own errors, such as short image data, unset
 * terminals or active sensors.
 */
package com.welberel.biosol;

public class WelberelFPException extends RuntimeException
{
	private static final long serialVersionUID = -1780700684851688373L;

	public WelberelFPException ()
	{
	}

	public WelberelFPException(String message, Throwable cause) {
		super(message, cause);
	}

	public WelberelFPException(String message) {
		super(message);
	}

	public WelberelFPException(Throwable cause) {
		super(cause);
	}
}
