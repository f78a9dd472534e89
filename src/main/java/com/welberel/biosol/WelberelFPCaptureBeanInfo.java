package com.welberel.biosol;

import java.beans.SimpleBeanInfo;

/**
 * NK CaptureBeanInfo
 */
public class WelberelFPCaptureBeanInfo extends SimpleBeanInfo
{
}
