package com.welberel.biosol;

import java.util.EventListener;

/**
 * Receives events from Capture objects (either WelberelFPCapture or MultiCapture)
 * If you want to receive ExistingFingerprint events and candidates from MultiCapture, 
 * you may need to use CaptureListener2
 *
 */

public interface CaptureListener extends EventListener {
	/**
	 * A search for the current fingerprint has been started
	 */
	public void startSearch(CaptureEvent e);

	/**
	 * The current fingerprint was recognized
	 */
	public void recognized(CaptureEvent e);

	/**
	 * The current fingerprint was not recognized
	 */
	public void notRecognized(CaptureEvent e);

	/**
	 * A fingerprint was captured and is already represented as image
	 */
	public void captured(CaptureEvent e);

	/**
	 * The capture/identification process has finished
	 */
	public void endCapture(CaptureEvent e);

	/**
	 * Called by MultiCapture when an existing fingerprint is placed in a different sensor
	 */
	public void existingFingerprint(CaptureEvent e);
	
	/**
	 * Called by MultiCapture when an internal error occurs during a search
	 */
	public void searchError(CaptureEvent e);
}
