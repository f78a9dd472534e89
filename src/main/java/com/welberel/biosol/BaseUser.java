/*
 * Callback through which a fingerprint base hands itself to registered users.
 */
package com.welberel.biosol;

/**
 * @hide
 */
interface BaseUser {
	public void setBase(WelberelFPBase base);
}
