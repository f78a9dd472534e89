/*
 * Plain record of a person: code, group number and text.
 */
package com.welberel.biosol;

public class WelberelFPPerson
{
	public String code;
	public int group;
	public String text;
}
