package com.welberel.biosol;

/**
 * @see Capture class
 */

public interface MultiCaptureListener extends CaptureListener {

	/**
	 * An error has happened with this capture
	 */
	void error(CaptureEvent e);
}
