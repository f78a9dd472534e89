package com.welberel.biosol;

/**
 * Result of an identification: matched record id and code, score and finger.
 */
public class IdentifyResult {
	public int id;
	public String code;
	/**
	 * Higher means a closer match, as returned by the native matcher.
	 */
	public int score;
	
	/**
	 * Index of the finger in the format: 0 to 9, or -1 for no specific finger. Then a prefix if available:
	 * <ul>
	 * <li>0x0100 Right hand</li>
	 * <li>0x0200 Left hand</li>
	 * <li>0x0300 Right foot</li>
	 * <li>0x0400 Left foot</li>
	 * <li>0x0500 Right leg</li>
	 * <li>0x0600 Left leg</li>
	 * </ul>
	 */
	public int fingerIndex;
	/** This is a field to return data associated with the template and the result */
	public String returnData;
	// TODO: store more results
}
