package com.welberel.biosol;

/**
 * Stand-in for the vendor's native library nkbiosoljava: WelberelFPMultiCapture's native calls.
 * The sensors are the manager's own list; terminals are devices: the stand-in only keeps their
 * active flag.
 */
final class WelberelFPMultiCaptureStandIn
{
	/** Gives the sensor its position: add puts it at the end of the list next. */
	static void addN(WelberelFPMultiCapture multi, WelberelFPCapture sensor, String serialNumber, String extraInfo)
	{
		sensor.setItemIndex(multi.count());
	}

	/** Adds each listed sensor not yet added; returns how many. */
	static int discoverAll(WelberelFPMultiCapture multi)
	{
		int count = 0;
		for (int i = 0; i < WelberelFPCapture.getSensorCount(); i++)
		{
			String serial = WelberelFPCapture.getAvailableSensorNumber(i);
			if (multi.findSensor(serial) == null)
			{
				multi.add(serial, "", 0);
				count++;
			}
		}
		return count;
	}

	/** The manager clears its own list. */
	static void clearN(WelberelFPMultiCapture multi)
	{
	}

	static void destroy(WelberelFPMultiCapture multi)
	{
	}

	/** The multi-terminal stays in the manager's own field. */
	static void setMultiTerminalN(WelberelFPMultiCapture multi, Object newTerminal)
	{
	}

	static void setTerminalActiveN(WelberelFPMultiCapture multi, Object multiTerminal, Object terminal, boolean active)
	{
		WelberelFPCaptureStandIn.terminals.put(terminal, active);
	}
}
