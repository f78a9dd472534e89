package com.welberel.biosol;

/**
 * Constants of the fingerprint engine.
 */
public class WelberelFPConsts
{
	/** Extraction algorithm: the main one. */
	public static final int EA_WELBEREL = 0;
	/** Extraction algorithm: the experimental one. */
	public static final int EA_MINDTCT = 1;
}
