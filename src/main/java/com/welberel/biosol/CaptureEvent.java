package com.welberel.biosol;

import java.util.EventObject;

/**
 * Represents a sensor event, from start of capture to identification
 */
public class CaptureEvent extends EventObject {

	/**
	 * Event fields are public and set directly by the capture code, not through setters.
	 */
	private static final long serialVersionUID = -7666939976749600939L;

	int kind;

	boolean waitingResult;

	public WelberelFPCapture sensor;

	/**
	 * -1 means no capture index has been assigned.
	 */
	public int captureIndex = -1;

	public boolean captureOK = false;

	/**
	 * 0 means no identified record.
	 */
	public int id = 0;

	public String code = "";
	/**
	 * Index of the finger in the format: 0 to 9, or -1 for no specific finger.
	 * Then a prefix if available:
	 * <ul>
	 * <li>0x0100 Right hand</li>
	 * <li>0x0200 Left hand</li>
	 * <li>0x0300 Right foot</li>
	 * <li>0x0400 Left foot</li>
	 * <li>0x0500 Right leg</li>
	 * <li>0x0600 Left leg</li>
	 * </ul>
	 */
	public int fingerIndex = -1;

	/** 0= 1st, 1=2nd, etc */
	public int readerNumber = 0;

	public boolean reject = false;
	public String errorMessage;
	public String errorRoutine;
	/**
	 * -1 means no result code has been set.
	 */
	public int resultCode = -1;
	public int[] candidates;

	@Deprecated
	public CaptureEvent(Object source) {
		super(source);
	}

	/**
	 * Keeps a typed reference to the sensor besides the untyped EventObject source.
	 */
	public CaptureEvent(WelberelFPCapture source) {
		super(source);
		this.sensor = source;
	}
}
