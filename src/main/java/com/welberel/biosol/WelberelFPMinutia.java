/*
 * Holds one minutia point as public x and y coordinates.
 */
package com.welberel.biosol;

public class WelberelFPMinutia 
{
	public int x;
	public int y;
}
