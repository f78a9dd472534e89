/*
 * Manages a list of WelberelFPCapture sensors that share settings and report to one set of
 * MultiCaptureListeners. add gives each sensor this object's event and existence-verification
 * settings, registers it natively and chooses its base. With cloneBase on, each sensor has its own
 * WelberelFPBase, loaded with the shared base's settings and kept in step by the server setters;
 * with it off, all sensors use the shared base. One GatherListener on every sensor passes its
 * events on. setModeAll switches every sensor's mode, base activity and terminal, and reports
 * failures as error events.
 */
package com.welberel.biosol;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.Vector;

import com.welberel.biosol.WelberelFPCapture.OperationMode;

public class WelberelFPMultiCapture implements Iterable<WelberelFPCapture> 
{
	static
	{
		BioLibrary.load();
	}

	@Override
	public void finalize()
	{
		// Unlike WelberelFPCapture.finalize, the native release is skipped while nativeData is
		// zero.
		if(nativeData != 0) destroy();
	}
	
	private native void destroy();
	
	private boolean existenceVerification;
    private boolean threadEvent = false;
	
	public WelberelFPBase getBase() { return base; }
	/**
	 * Reads only the shared base, even when sensors have cloned bases.
	 */
	public String getServerAddress() { return base.getServerAddress(); }
	
	public void setServerAddress(String value) 
	{
		// Refused while any sensor is not Inactive; the key and local-extraction setters make no
		// such check.
		verifyCanChange("setServerAddress");
		base.setServerAddress(value); 
		if(cloneBase) for(WelberelFPCapture sensor : sensorList) sensor.getBase().setServerAddress(value);
	}

	public String getServerKey() { return base.getServerKey(); }
	/**
	 * Like the server address, these setters reach cloned bases too.
	 */
	public void setServerKey(String value) 
	{
		base.setServerKey(value);
		if(cloneBase) for(WelberelFPCapture sensor : sensorList) sensor.getBase().setServerKey(value);
	}
	public boolean isLocalExtraction(){ return base.isLocalExtraction(); }
	public void setLocalExtraction(boolean value)
	{
		base.setLocalExtraction(value);
		if(cloneBase) for(WelberelFPCapture sensor : sensorList) sensor.getBase().setLocalExtraction(value);
	}

	private long nativeData = 0;
	/**
	 * Shared by all sensors when cloneBase is off, and the source of settings for cloned bases
	 * when it is on.
	 */
	private WelberelFPBase base = new WelberelFPBase();
	private Object multiTerminal = null;

	private void verifyCanChange(String routine)
	{
		// For example, the message is "setServerAddress: there are active components".
		if(countActive() > 0) throw new WelberelFPException(routine + ": there are active components");
	}

	public Object getMultiTerminal() { return multiTerminal; }
	public void setMultiTerminal(Object value) 
	{
		multiTerminal = value;
		setMultiTerminalN(value);
	}
	
	private native void setMultiTerminalN(Object newTerminal);

	/**
	 * List order gives the indexes used by sensorAt and removeAt.
	 */
	private Vector<WelberelFPCapture> sensorList = new Vector<WelberelFPCapture>();
	private GatherListener gatherListener = new GatherListener();
	private boolean cloneBase = true;

	public boolean isCloneBase() { return cloneBase; }
	public void setCloneBase(boolean value) 
	{ 
		cloneBase = value;
		// Reapplies the base choice to every existing sensor.
		for(WelberelFPCapture sensor : sensorList) setSensorCloneBase(sensor, value);
	}
	
	private boolean continueOnError = false;

	public boolean isContinueOnError() { return continueOnError; }
	public void setContinueOnError(boolean value) { continueOnError = value; }

	public boolean isExistenceVerification() { return existenceVerification; }
	public void setExistenceVerification(boolean value)
	{
		existenceVerification = value;
		for(WelberelFPCapture sensor : sensorList) sensor.setExistenceVerification(value);
	}

	public boolean isThreadEvent() {
		return threadEvent;
	}
	public void setThreadEvent(boolean value){
		threadEvent = value;
		for(WelberelFPCapture sensor : sensorList) sensor.setThreadEvent(value);
	}

	public WelberelFPMultiCapture()
	{
	}

	public WelberelFPCapture add(String serialNumber, String extraInfo, int resolution) 
	{
		// Serial numbers starting with NK: or ZK\, in any letter case, need multiTerminal set
		// first; "nk:5" throws without it.
		if((serialNumber.toUpperCase().startsWith("NK:") || serialNumber.toUpperCase().startsWith("ZK\\")) && multiTerminal == null) throw new WelberelFPException("Cannot add serial number " + serialNumber + ": multiTerminal not set.");

		WelberelFPCapture sensor = new WelberelFPCapture();
		// Serial number, event thread and existence verification are set before addN; resolution
		// is set after it, and only when nonzero, so 0 keeps the sensor's default.
		sensor.setSensorSerialNumber(serialNumber);
		sensor.setThreadEvent(threadEvent);
		sensor.setExistenceVerification(existenceVerification);
		addN(sensor, serialNumber, extraInfo);
		if(resolution != 0) sensor.setResolution(resolution);
		
		setSensorCloneBase(sensor, cloneBase);
		// Every sensor gets the same GatherListener instance.
		sensor.addCaptureListener(gatherListener);
		sensorList.add(sensor);
		return sensor;
	}

	public void remove(String serialNumber) 
	{
		// Matches case-sensitively, unlike findSensor, and removes only the first match. The break
		// leaves the Vector's iterator right after the removal, before it can fail. Only the Java
		// list changes here.
		for(WelberelFPCapture sensor : sensorList) if(sensor.getSensorSerialNumber().equals(serialNumber)) { sensorList.remove(sensor); break; }
	}

	public void removeAt(int index) 
	{
		// Vector.remove throws for an index out of range.
		sensorList.remove(index);
	}

	private void setSensorCloneBase(WelberelFPCapture sensor, boolean cloneBase) 
	{
		if(cloneBase)
		{
			// A sensor that already has a base keeps that object and gets the shared settings
			// copied into it; a new base is made only when it has none.
			WelberelFPBase newBase = sensor.getBase() == null? new WelberelFPBase() : sensor.getBase();
			newBase.setServerAddress(base.getServerAddress()); 
			newBase.setServerKey(base.getServerKey());
			newBase.setLocalExtraction(base.isLocalExtraction());
			newBase.setUseParallelBase(base.isUseParallelBase());
			sensor.setBase(newBase);
		}
		else
		{
			sensor.setBase(base); 
		}
	}
	
	private native void addN(WelberelFPCapture sensor, String serialNumber, String extraInfo);
	
	public int count() 
	{
		return sensorList.size();
	}

	private int countActive() 
	{
		int result = 0;
		// Counts every sensor whose mode is not Inactive.
		for(WelberelFPCapture sensor : sensorList) if(!sensor.getOperationMode().equals(OperationMode.Inactive)) ++result;
		return result;
	}
	
	public void clear() 
	{
		// Sensors are switched off before the native list is cleared and before the Java list is
		// emptied.
		setModeAll(OperationMode.Inactive);
		clearN();
		sensorList.clear();
	}
	
	public native int discoverAll();
	
	private native void clearN();

	/**
	 * Returns false after failures when continueOnError is set. Otherwise the first failure is
	 * thrown, so earlier sensors are already switched and later ones are untouched.
	 */
	public boolean setModeAll(OperationMode opMode) 
	{
		boolean result = true;

		for(WelberelFPCapture sensor : sensorList)
		{
			try
			{
				switch(opMode)
				{
				case Inactive: 
					{
						if(cloneBase)
							sensor.getBase().setActive(false);
						else
							base.setActive(countActive() > 1);
					}
					break;
				case Enrollment:
				case Identification:	
				case Candidates: 
					// These modes activate the sensor's base first; Development and Visualize
					// leave base activity as it is.
					sensor.getBase().setActive(true);
					break;
				default:
					break;
				}
				// The mode changes after the base so a new active mode finds its base already set.
				sensor.setOperationMode(opMode);
			}
			catch (WelberelFPException e)
			{
				fireError(sensor, e, "setModeAll");		
				if(!continueOnError) throw e;
				result = false;
			}

			// The terminal step runs even when the mode change failed under continueOnError.
			Object terminal = sensor.getTerminal();
			if(terminal != null)
			{
				try
				{
					boolean active = opMode != OperationMode.Inactive;
					setTerminalActive(sensor, active);
					// Setting the same terminal again pushes it to native after the terminal is
					// activated.
					if(active) sensor.setTerminal(terminal);
				}
				catch (Exception e)
				{
					fireError(sensor, e, "setModeAll");
					// Terminal failures of any type are wrapped before being thrown.
					if(!continueOnError) throw new WelberelFPException("Terminal exception", e);
					result = false;
				}
			}
		}
		
		return result;
	}

	private void setTerminalActive(WelberelFPCapture sensor, boolean active) 
	{
		// Without a multiTerminal, terminals are never switched.
		if(multiTerminal == null) return;
		
		Object terminal = sensor.getTerminal();
		if(terminal != null) setTerminalActiveN(multiTerminal, terminal, active);
	}

	@Override
	public Iterator<WelberelFPCapture> iterator()
	{
		// Iterates the live Vector, so changing the list during a loop over it fails fast.
		return sensorList.iterator();
	}

	public WelberelFPCapture sensorAt(int index) 
	{
		// Throws for an index out of range.
		return sensorList.elementAt(index);
	}

	public WelberelFPCapture findSensor(String serialNumber) 
	{
		for(WelberelFPCapture c : this)
		{
			String sn = c.getSensorSerialNumber();
			// Case-insensitive; the first match wins, and null means none.
			if(sn.equalsIgnoreCase(serialNumber))
				return c;
		}
		return null;
	}
	
	private native void setTerminalActiveN(Object multiTerminal, Object terminal, boolean active); 

	public void addCaptureListener(MultiCaptureListener listener) 
	{
		listenerList.add(listener);
	}

	public void addCaptureListener(MultiCaptureListener2 listener) 
	{
		listenerList.add(listener);
	}

	public void removeCaptureListener(MultiCaptureListener listener) 
	{
		listenerList.remove(listener);
	}

	private Vector<MultiCaptureListener> listenerList = new Vector<MultiCaptureListener>();

	/**
	 * Each event reaches every MultiCaptureListener unchanged, still carrying the sensor it was
	 * created for. It runs on whatever thread that sensor delivers events on.
	 */
	private class GatherListener implements CaptureListener2
	{
		@Override
		public void captured(CaptureEvent e) 
		{
			for (MultiCaptureListener listener : listenerList) listener.captured(e); 
		}

		@Override
		public void endCapture(CaptureEvent e) 
		{
			for (MultiCaptureListener listener : listenerList) listener.endCapture(e); 
		}

		@Override
		public void existingFingerprint(CaptureEvent e) 
		{
			for (MultiCaptureListener listener : listenerList) listener.existingFingerprint(e); 
		}

		@Override
		public void notRecognized(CaptureEvent e) 
		{
			for (MultiCaptureListener listener : listenerList) listener.notRecognized(e); 
		}

		@Override
		public void recognized(CaptureEvent e) 
		{
			for (MultiCaptureListener listener : listenerList) listener.recognized(e); 
		}

		@Override
		public void searchError(CaptureEvent e) 
		{
			for (MultiCaptureListener listener : listenerList) listener.searchError(e); 
		}

		@Override
		public void startSearch(CaptureEvent e) 
		{
			for (MultiCaptureListener listener : listenerList) listener.startSearch(e); 
		}

		@Override
		public void candidates(CaptureEvent e) 
		{
			// Only MultiCaptureListener2 listeners receive candidate lists.
			for (MultiCaptureListener listener : listenerList) 
				if (listener instanceof MultiCaptureListener2)
					((MultiCaptureListener2)listener).candidates(e); 
		}
	}
	
	private void fireError(WelberelFPCapture c, Exception exc, String routine) 
	{
		for (MultiCaptureListener listener : listenerList)
		{
			// Each listener gets its own event, built for the failing sensor.
			CaptureEvent e = new CaptureEvent(c);
			e.errorMessage = exc.getMessage();
			e.errorRoutine = routine;
			// With threadEvent set, the listener runs at once on the caller's thread; otherwise it
			// is queued on the AWT event thread.
			if(threadEvent)
				listener.error(e);
			else
				EventQueue.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						listener.error(e);
					}
				});
		}			
	}
}
