/*
 * Holds four public integer counts as plain fields, with no behaviour.
 */
package com.welberel.biosol;

public class WelberelFPCount 
{
	public int total;
	public int enrolled;
	public int autoLearning;
	public int licensed;
}
