/*
 * Plain data holder for the outcome of a one-to-one template match.
 */
package com.welberel.biosol;

public class WelberelFP1to1Result {
	public boolean matched;
	public int score;
	public int minutiaeCount1, minutiaeCount2;
	public int matchingMinutiaeCount;
	public int dx, dy;
	public int rotationAngle;
	
	// TODO: store more results
}
