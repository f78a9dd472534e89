/*
 * Plain record of one enrolled fingerprint, its dates and its match count.
 */
package com.welberel.biosol;

import java.util.Date;

public class WelberelFPInfo
{
	public int id;
	public String code;
	public int fingerIndex;
	public Date dateEnrolled;
	public Date dateLastMatched;
	public int numberOfMatches;
}
