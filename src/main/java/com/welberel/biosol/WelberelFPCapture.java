/*
 * Shows and drives one fingerprint sensor as a Swing component backed by native state. Setters
 * store a Java value and forward it to a native method, and getters re-read the native value when
 * nativeData is nonzero. The native side calls nextImage with gray frames, which are drawn by
 * paintComponent. It also calls postEvent with events that reach CaptureListeners either on the
 * AWT event thread or, when threadEvent is set, through a per-component queue drained on a shared
 * thread pool. For events that wait on a result, fireEvent hands a result code back to native.
 */
package com.welberel.biosol;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JComponent;

public class WelberelFPCapture extends JComponent implements BaseUser
{
	private static final long serialVersionUID = 8790084973029258998L;

	static
	{
		// Runs at class initialization, before any instance exists or any native method of this
		// class is called.
		BioLibrary.load();
	}

	/**
	 * Zero makes the getters return the cached Java fields and makes setExistenceVerification skip
	 * its native call.
	 */
	private long nativeData = 0;
	private WelberelFPBase base;
	private Object terminal;

	/**
	 * CaptureListener2 listeners are stored here as CaptureListener, so removeCaptureListener also
	 * removes them.
	 */
	private Vector<CaptureListener> listenerList = new Vector<CaptureListener>();

	private int sensorIndex = -1;
	private String sensorSerialNumber = "";
	/**
	 * Returned until native state exists to report the sensor's own value.
	 */
	private int resolution = 505;
	private int idNumber;
	private int itemIndex;
	private boolean existenceVerification = false;

	/**
	 * setModeN receives the ordinal, so reordering these constants changes what native code is
	 * told.
	 */
	public static enum OperationMode
	{
		Inactive,
		Enrollment,
		Identification,
		Development,
		Visualize,
		Candidates
	}

	private OperationMode operationMode = OperationMode.Inactive;
	
	public void addCaptureListener(CaptureListener listener){ listenerList.add(listener); }
	public void addCaptureListener(CaptureListener2 listener){ listenerList.add(listener); }
	public void removeCaptureListener(CaptureListener listener){ listenerList.remove(listener); }

	public WelberelFPBase getBase() { return base; }
	
	@Override 
	public void setBase(WelberelFPBase value) 
	{ 
		// The native side is told on every call, even when value is already the base.
		setBaseN(value);
		
		// The old base drops this user before the new one adds it, so this method keeps the
		// component registered with at most one base.
		if(base != value) 
		{ 
			if(base != null) base.removeUser(this);
			base = value; 
			if(value != null) base.addUser(this); 
		} 
	}

	public OperationMode getOperationMode(){ return operationMode; }
	
	public void setOperationMode(OperationMode value)
	{
		if(value != operationMode) 
		{
			// The current base is pushed to native again before each real mode change.
			if(base != null) setBaseN(base);

			setModeN(value.ordinal());
			// The field changes only after setModeN returns, so a throwing native call leaves the
			// old mode in place.
			operationMode = value; 
		}
	}
	
	private native void setModeN(int mode);

	@Override 
    protected void finalize() throws Throwable
	{
		super.finalize();
		// Runs the native release even when nativeData is zero, unlike
		// WelberelFPMultiCapture.finalize.
		destroy();
	}
	
	private native void destroy();
	private native void setBaseN(WelberelFPBase newBase);

	public Object getTerminal() 
	{
		return terminal;
	}

	public void setTerminal(Object newTerminal) 
	{
		terminal = newTerminal;
		setTerminalN(newTerminal);
	}
	
	private native void setTerminalN(Object newTerminal);

	public static native int getSensorCount();
	
	public static native String getAvailableSensorNumber(int index);
	
	public int getSensorIndex() 
	{
		// The native value overwrites the cache, so later reads without native state return the
		// last value seen.
		if(nativeData != 0) sensorIndex = getSensorIndexN();
		return sensorIndex;
	}
	
	public void setSensorIndex(int value) 
	{
		// The cached field is set first, so it is what the getter returns while nativeData is
		// zero.
		sensorIndex = value;
		setSensorIndexN(value);
	}
	
	public String getSensorSerialNumber() 
	{
		if(nativeData != 0) sensorSerialNumber = getSensorSerialNumberN();
		return sensorSerialNumber;
	}
	
	public void setSensorSerialNumber(String value) 
	{
		sensorSerialNumber = value;
		setSensorSerialNumberN(value);
	}
	
	public int getResolution() 
	{
		if(nativeData != 0) resolution = getResolutionN();
		return resolution;
	}
	
	public void setResolution(int value) 
	{
		resolution = value;
		setResolutionN(value);
	}

	private native int getSensorIndexN();
	private native void setSensorIndexN(int index);
	private native String getSensorSerialNumberN();
	private native void setSensorSerialNumberN(String serialNumber);
	private native int getResolutionN();
	private native void setResolutionN(int resolution);

	public native void reconnectAllSensors();
	
	private boolean stretch = true;
	public boolean isStretch() {
		return stretch;
	}
	public void setStretch(boolean value) 
	{
		// No repaint follows, so the change shows on the next paint.
		stretch = value;
	}

	private BufferedImage currentImage;
	
	public void clear()
	{
		// With a null image, paintComponent returns early and the component paints nothing.
		currentImage = null;
		repaint();
	}
	
    public BufferedImage getImage()
    {
    	return currentImage;
    }

    public WelberelFPImage getFPImage()
    {
    	return BioLibrary.toFPImage(currentImage);
    }

    public byte[] getCompressedImage()
    {
    	if(currentImage == null) return null;
    	return BioLibrary.compressImage(currentImage);
    }

    public boolean isExistenceVerification() {
		return existenceVerification;
	}

	public void setExistenceVerification(boolean value) 
	{
		existenceVerification = value;
		// Without native state the value is only stored here.
		if(nativeData != 0) setExistenceVerificationN(value);
	}
	
	private native void setExistenceVerificationN(boolean value);

	public native double getLastSearchTime();
    public native void repeatSearch();
	public native int verify(String code, int timeout);
    public native IdentifyResult identifyExternal(String fileName);
	/**
	 * Same value as getLastMatchScore under a second name.
	 */
	public int getLastMatchedScore() { return getLastMatchScore(); }
	public native int getLastMatchScore();
	public native int enroll(String code, int fingerIndex);
	/**
	 * Enrolls as enroll does, then puts that code's person in the group.
	 */
	public int enroll2(String code, int fingerIndex, int group)
	{
		// Needs a non-null base, and the group is set only after enroll returns, so a throwing
		// enroll sets no group.
		int id = enroll(code, fingerIndex);
		base.setPersonGroup(code, group);
		return id;
	}
	public native WelberelFPTemplate makeTemplate(String code, int fingerIndex, TemplateFormat templateFormat);
	/**
	 * Uses NKSDK as the template format.
	 */
	public WelberelFPTemplate makeTemplate(String code, int fingerIndex){ return makeTemplate(code, fingerIndex, TemplateFormat.NKSDK); }

    public int getIDNumber() {
		return idNumber;
	}

	public void setIDNumber(int value) 
	{
		idNumber = value;
	}

	public int getItemIndex() {
		return itemIndex;
	}
	
	void setItemIndex(int value) 
	{
		itemIndex = value;
	}
	
	public native boolean isJoined1toN();
	
    /**
     * Picks the delivery path in postEvent; false sends events to the AWT event thread.
     */
    private boolean threadEvent = false;
	public boolean isThreadEvent() { 
		return threadEvent;
	}
	public void setThreadEvent(boolean value){
		threadEvent = value;
	}
	
    /**
     * paintComponent
     * @param g Graphics
     */
	@Override
	public void paintComponent(Graphics g)
	{
		// Shrinks the image to fit and keeps its aspect ratio, but never enlarges it, then centres
		// it. For a 200x100 component and a 400x300 image, fw=2.0 and fh=3.0, so hd=100 and
		// wd=(int)(400/3.0)=133, giving dx=33 and dy=0.
		int wt = this.getWidth();
		int ht = this.getHeight();
		
		// Nothing is drawn without an image or when the component has no area, which also keeps
		// the ratios below finite.
		if(currentImage == null || wt == 0 || ht == 0) return;

		int w = currentImage.getWidth();
		int h = currentImage.getHeight();
		int wd = w;
		int hd = h;
	    double fw = w / (double)wt;
	    double fh = h / (double)ht;
	    // With stretch off, an image larger than the component keeps its size, and the negative
	    // offsets crop it equally on both sides.
	    if(stretch && (fw > 1 || fh > 1))
	    { 
	    	if (fw > fh)
	    	{
	    		wd = wt; 
	    		hd = (int) (h / fw);
	    	}
	    	else
	    	{
	    		hd = ht; 
	    		wd = (int) (w / fh);
	    	}
	    }
	    
	    int dx = (wt - wd) / 2;
		int dy = (ht - hd) / 2;
		
		g.drawImage(currentImage, dx, dy, wd, hd, null);
	}

	/**
	 * Shared by every instance; the cached pool makes threads on demand and reuses idle ones.
	 */
	static private Executor executor;
	static
	{
		 executor = Executors.newCachedThreadPool();
	}
    
	// Callbacks:
	private static final int EVCAP_InicioPesquisa = 0x01;
	private static final int EVCAP_Reconheceu = 0x02;
	private static final int EVCAP_NaoReconheceu = 0x03;
	private static final int EVCAP_Capturou = 0x04;
	private static final int EVCAP_FimCaptura = 0x05;
	private static final int EVCAP_ErroPesquisa = 0x06;
	private static final int EVCAP_ImpressaoExistente = 0x07;
	private static final int EVCAP_Candidatas = 0x08;
	
	// Callback:
	@SuppressWarnings("unused")
    private void nextImage(int width, int height, byte[] data)
	{
		BufferedImage image;
		
		// A frame of the same size overwrites the current image in place, so an image got earlier
		// from getImage shows the new pixels.
		if (currentImage == null || currentImage.getWidth() != width || currentImage.getHeight() != height)
			image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		else
			image = currentImage;

		WritableRaster r = image.getRaster();
		// The gray raster takes one byte per pixel, so data needs at least width*height bytes.
		r.setDataElements(0, 0, width, height, data);

		this.currentImage = image;
		this.repaint();
	}
	
	// Callback:
	@SuppressWarnings("unused")
	private synchronized void postEvent(CaptureEvent e)
	{
		// Synchronized with getFirstEvent and popFirstEvent, so all three use the queue under one
		// monitor.
		if (!this.threadEvent)
		{
			EventQueue.invokeLater(() -> 
			{
            	fireEvent(e);
			});
		}
		else
		{
			if (eventQueue == null) eventQueue = new Vector<CaptureEvent>();
			boolean wasEmpty = eventQueue.isEmpty();
			eventQueue.addElement(e);
			// A drainer is started only when the queue was empty. Posting A starts one and posting
			// B does not. The drainer fires A, pops and finds B, fires B, pops and exits. So each
			// component has at most one drainer, and events keep their order.
			if (wasEmpty) executor.execute(this::dispatchEvents);
		}
	}
	
	private void dispatchEvents()
	{
		do
		{
			// The event stays queued while its listeners run, so posts made meanwhile see a
			// non-empty queue and start no second drainer.
			CaptureEvent e = getFirstEvent();
			fireEvent(e);
		}
		while (popFirstEvent());
	}

	private synchronized CaptureEvent getFirstEvent()
	{
		return eventQueue.elementAt(0);
	}

	private synchronized boolean popFirstEvent()
	{
		eventQueue.removeElementAt(0);
		return !eventQueue.isEmpty();
	}

	private Vector<CaptureEvent> eventQueue;
	
	/**
	 * Kinds not listed are ignored. The finally block still reports a waited-on result to native
	 * when a listener throws, and the exception then propagates.
	 */
	private void fireEvent(CaptureEvent e)
	{
		try
		{
			switch (e.kind)
			{
			case EVCAP_InicioPesquisa:
			{
				callListeners((CaptureListener l) -> l.startSearch(e));
				break;
			}
			case EVCAP_Reconheceu:
			{
				callListeners((CaptureListener l) -> l.recognized(e));
				break;
			}
			case EVCAP_NaoReconheceu:
			{
				callListeners((CaptureListener l) -> l.notRecognized(e));
				break;
			}
			case EVCAP_Capturou:
			{
				callListeners((CaptureListener l) -> l.captured(e));
				break;
			}
			case EVCAP_FimCaptura:
			{
				callListeners((CaptureListener l) -> l.endCapture(e));
				break;
			}
			case EVCAP_ErroPesquisa:
			{
				callListeners((CaptureListener l) -> l.searchError(e));
				break;
			}
			case EVCAP_ImpressaoExistente:
			{
				callListeners((CaptureListener l) -> l.existingFingerprint(e));
				// Native code receives e.reject as it stands after every listener has run.
				setReject(e.reject);
				break;
			}
			case EVCAP_Candidatas:
			{
				// Plain CaptureListeners are skipped for this kind.
				callListeners((CaptureListener l) -> { if(l instanceof CaptureListener2) ((CaptureListener2)l).candidates(e); });
				break;
			}
			default: { }
			}
		}
		finally
		{ // devolve-se o resultado de um comando assincrono.
			if(e.waitingResult)
			{
				// -1 means no listener set a result; a recognized event derives one from its code and
				// id, others default to 0.
				if(e.resultCode == -1) 
					if(e.kind == EVCAP_Reconheceu)
						e.resultCode = BioLibrary.tryParseInt(e.code, e.id);
					else
						e.resultCode = 0;
				
				setResultCode(e.resultCode);
			}
		}
	}
	
	private native void setResultCode(int resultCode);

	/**
	 * CallListeners
	 * @param lc ListenerCaller
	 */
	private void callListeners(ListenerCaller lc)
	{
		// Listeners must not add or remove listeners on this component while being called, since
		// the Vector's iterator fails fast.
		for (CaptureListener listener : listenerList)
		{
			lc.run(listener);
		}
	}
	
	/**
	 * Lets fireEvent pass one lambda per event kind and reuse the same loop.
	 */
	private interface ListenerCaller
	{
		void run(CaptureListener l);
	}
	
	CaptureEvent createEvent()
	{
		return new CaptureEvent(this);
	}
	
	private native void setReject(boolean reject);
	
}
