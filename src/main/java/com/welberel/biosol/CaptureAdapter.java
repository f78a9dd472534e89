/*
 * Empty implementations of each CaptureListener2 callback, so a listener can extend this class and
 * override only the events it needs.
 */
package com.welberel.biosol;

/**
 * A no-op implementation of CaptureListener2
 *
 */
public class CaptureAdapter implements CaptureListener2 {

	public void startSearch(CaptureEvent e) {
	}

	public void recognized(CaptureEvent e) {
	}

	public void notRecognized(CaptureEvent e) {
	}

	public void captured(CaptureEvent e) {
	}

	public void endCapture(CaptureEvent e) {
	}

	public void existingFingerprint(CaptureEvent e) {
	}

	public void searchError(CaptureEvent e) {
	}

	public void candidates(CaptureEvent e) {
	}
}
