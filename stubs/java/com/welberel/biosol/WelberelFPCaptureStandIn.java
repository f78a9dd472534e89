package com.welberel.biosol;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static com.welberel.biosol.StandInDispatcher.call;
import static com.welberel.biosol.StandInDispatcher.get;
import static com.welberel.biosol.StandInDispatcher.set;

import com.machinezoo.sourceafis.FingerprintTemplate;

/**
 * Stand-in for the vendor's native library nkbiosoljava: the sensor driver behind
 * WelberelFPCapture. The folder named by system property nkbiosol.sensors holds one folder per
 * sensor, named by its serial number; its image files (ImageIO formats or .wsq), in name order,
 * are the fingers placed on it one after another. An active sensor places them about 0.3 s
 * apart on a thread of its own, which feeds the component's nextImage and the events of its
 * mode. Terminals are devices: the stand-in only keeps them and their active flag.
 */
final class WelberelFPCaptureStandIn
{
	static final long PLACEMENT_INTERVAL = 300;
	/** OperationMode's ordinals, as setModeN gets them. */
	private static final int INACTIVE = 0, ENROLLMENT = 1, IDENTIFICATION = 2, VISUALIZE = 4, CANDIDATE_SEARCH = 5;
	private static final int START_SEARCH = 1, RECOGNIZED = 2, NOT_RECOGNIZED = 3, CAPTURED = 4, END_CAPTURE = 5,
			SEARCH_ERROR = 6, EXISTING_FINGERPRINT = 7, CANDIDATES = 8;

	private static final Field nativeData = StandInDispatcher.field(WelberelFPCapture.class, "nativeData");
	private static final Field sensorIndex = StandInDispatcher.field(WelberelFPCapture.class, "sensorIndex");
	private static final Field sensorSerialNumber = StandInDispatcher.field(WelberelFPCapture.class, "sensorSerialNumber");
	private static final Field resolution = StandInDispatcher.field(WelberelFPCapture.class, "resolution");
	private static final Method nextImage = StandInDispatcher.method(WelberelFPCapture.class, "nextImage", int.class, int.class, byte[].class);
	private static final Method postEvent = StandInDispatcher.method(WelberelFPCapture.class, "postEvent", CaptureEvent.class);

	/** Terminals and their active flags. */
	static final Map<Object, Boolean> terminals = Collections.synchronizedMap(new IdentityHashMap<Object, Boolean>());
	private static List<String> serials;
	private static final Map<WelberelFPCapture, Sensor> sensors = new WeakHashMap<WelberelFPCapture, Sensor>();
	private static long handles = 0;

	/** The driver's state for one component. */
	private static class Sensor
	{
		int mode, next, placements, lastResultCode = -1;
		Thread thread;
		Integer result;
		boolean reject;
		WelberelFPImage current;
		FingerprintTemplate currentTemplate;
		double lastSearchTime;
	}

	private static synchronized Sensor sensor(WelberelFPCapture capture)
	{
		return sensors.computeIfAbsent(capture, c ->
		{
			set(nativeData, c, ++handles);
			return new Sensor();
		});
	}

	private static synchronized List<String> serials()
	{
		if (serials == null)
		{
			String folder = System.getProperty("nkbiosol.sensors");
			File[] dirs = folder == null ? null : new File(folder).listFiles(File::isDirectory);
			serials = new ArrayList<String>();
			for (File dir : dirs == null ? new File[0] : dirs)
				serials.add(dir.getName());
			Collections.sort(serials);
		}
		return serials;
	}

	private static WelberelFPImage read(File file)
	{
		try
		{
			return BioLibraryStandIn.decompressWSQ(Files.readAllBytes(file.toPath()));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The next finger placed on the sensor, or null when none is left. */
	private static WelberelFPImage nextFinger(WelberelFPCapture capture, Sensor s)
	{
		File[] files = new File(System.getProperty("nkbiosol.sensors", "."), capture.getSensorSerialNumber()).listFiles(File::isFile);
		if (files == null) return null;
		Arrays.sort(files);
		synchronized (s)
		{
			while (s.next < files.length)
			{
				WelberelFPImage image = read(files[s.next++]);
				if (image != null) return image;
			}
		}
		return null;
	}

	private static boolean joined(WelberelFPCapture capture)
	{
		return capture.getBase() != null && capture.getBase().isActive();
	}

	private static WelberelFPBase joinedBase(WelberelFPCapture capture)
	{
		if (!joined(capture)) throw new WelberelFPException("No active base");
		return capture.getBase();
	}

	private static FingerprintTemplate extract(WelberelFPCapture capture, WelberelFPImage image)
	{
		return WelberelFPBaseStandIn.extract(image, (Integer) get(resolution, capture));
	}

	private static CaptureEvent event(WelberelFPCapture capture, int kind, int placement, boolean ok)
	{
		CaptureEvent e = capture.createEvent();
		e.kind = kind;
		e.captureIndex = placement;
		e.captureOK = ok;
		e.readerNumber = capture.getItemIndex();
		return e;
	}

	private static void post(WelberelFPCapture capture, int kind, int placement, boolean ok)
	{
		call(postEvent, capture, event(capture, kind, placement, ok));
	}

	/** Posts the event for a result and waits for setResultCode. */
	private static void await(WelberelFPCapture capture, Sensor s, CaptureEvent e) throws InterruptedException
	{
		synchronized (s)
		{
			s.result = null;
		}
		e.waitingResult = true;
		call(postEvent, capture, e);
		synchronized (s)
		{
			while (s.result == null)
				s.wait();
		}
	}

	private static void run(WelberelFPCapture capture, Sensor s)
	{
		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				Thread.sleep(PLACEMENT_INTERVAL);
				WelberelFPImage image = nextFinger(capture, s);
				if (image != null) place(capture, s, image);
			}
		}
		catch (InterruptedException e)
		{
			// Inactive: the sensor stops.
		}
	}

	private static void place(WelberelFPCapture capture, Sensor s, WelberelFPImage image) throws InterruptedException
	{
		int placement = ++s.placements;
		call(nextImage, capture, image.width, image.height, image.data);
		int mode = s.mode;
		FingerprintTemplate template = mode == VISUALIZE ? null : extract(capture, image);
		if (mode == ENROLLMENT && capture.isExistenceVerification() && joined(capture))
		{
			IdentifyResult found = WelberelFPBaseStandIn.identify(capture.getBase(), template);
			if (found.id != 0)
			{
				CaptureEvent e = event(capture, EXISTING_FINGERPRINT, placement, true);
				e.id = found.id;
				e.code = found.code;
				e.fingerIndex = found.fingerIndex;
				s.reject = false;
				await(capture, s, e);
				if (s.reject)
				{
					post(capture, END_CAPTURE, placement, false);
					return;
				}
			}
		}
		synchronized (s)
		{
			s.current = image;
			s.currentTemplate = template;
		}
		if (mode == VISUALIZE) return;
		post(capture, CAPTURED, placement, true);
		if (mode == IDENTIFICATION || mode == CANDIDATE_SEARCH)
			search(capture, s, template, placement, mode);
		post(capture, END_CAPTURE, placement, true);
	}

	/** startSearch, then the identification's or the candidates' event; searchError without an active base. */
	private static void search(WelberelFPCapture capture, Sensor s, FingerprintTemplate template, int placement, int mode)
			throws InterruptedException
	{
		if (!joined(capture))
		{
			CaptureEvent e = event(capture, SEARCH_ERROR, placement, true);
			e.errorMessage = "No active base";
			e.errorRoutine = "identify";
			call(postEvent, capture, e);
			return;
		}
		post(capture, START_SEARCH, placement, true);
		long start = System.nanoTime();
		if (mode != IDENTIFICATION)
		{
			CaptureEvent e = event(capture, CANDIDATES, placement, true);
			e.candidates = WelberelFPBaseStandIn.candidates(capture.getBase(), template);
			call(postEvent, capture, e);
			return;
		}
		IdentifyResult found = WelberelFPBaseStandIn.identify(capture.getBase(), template);
		s.lastSearchTime = (System.nanoTime() - start) / 1e6;
		CaptureEvent e = event(capture, found.id != 0 ? RECOGNIZED : NOT_RECOGNIZED, placement, true);
		if (found.id != 0)
		{
			e.id = found.id;
			e.code = found.code;
			e.fingerIndex = found.fingerIndex;
			if (capture.getTerminal() != null)
			{
				await(capture, s, e);
				return;
			}
		}
		call(postEvent, capture, e);
	}

	/** The last accepted placement's template. */
	private static FingerprintTemplate current(WelberelFPCapture capture)
	{
		Sensor s = sensor(capture);
		synchronized (s)
		{
			if (s.current == null) throw new WelberelFPException("No capture");
			if (s.currentTemplate == null) s.currentTemplate = extract(capture, s.current);
			return s.currentTemplate;
		}
	}

	/** The last result code that a listener gave back, -1 before any. */
	static int resultCode(WelberelFPCapture capture)
	{
		return sensor(capture).lastResultCode;
	}

	// Native calls of WelberelFPCapture

	static void setModeN(WelberelFPCapture capture, int mode)
	{
		Sensor s = sensor(capture);
		s.mode = mode;
		if (mode != INACTIVE && s.thread == null)
		{
			s.next = 0;
			s.thread = new Thread(() -> run(capture, s), "sensor " + capture.getSensorSerialNumber());
			s.thread.setDaemon(true);
			s.thread.start();
		}
		else if (mode == INACTIVE && s.thread != null)
		{
			Thread thread = s.thread;
			s.thread = null;
			thread.interrupt();
			try
			{
				thread.join(1000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	static void destroy(WelberelFPCapture capture)
	{
		setModeN(capture, INACTIVE);
		synchronized (WelberelFPCaptureStandIn.class)
		{
			sensors.remove(capture);
		}
		set(nativeData, capture, 0L);
	}

	/** The base stays in the component's own field. */
	static void setBaseN(WelberelFPCapture capture, WelberelFPBase newBase)
	{
	}

	/** The terminal stays in the component's own field. */
	static void setTerminalN(WelberelFPCapture capture, Object newTerminal)
	{
	}

	/** The setting stays in the component's own field. */
	static void setExistenceVerificationN(WelberelFPCapture capture, boolean value)
	{
	}

	static int getSensorCount()
	{
		return serials().size();
	}

	static String getAvailableSensorNumber(int index)
	{
		List<String> list = serials();
		if (index < 0 || index >= list.size()) throw new WelberelFPException("No sensor at " + index);
		return list.get(index);
	}

	static void reconnectAllSensors(WelberelFPCapture capture)
	{
		synchronized (WelberelFPCaptureStandIn.class)
		{
			serials = null;
		}
		serials();
	}

	static int getSensorIndexN(WelberelFPCapture capture)
	{
		return (Integer) get(sensorIndex, capture);
	}

	/** Selecting by index sets the serial number. */
	static void setSensorIndexN(WelberelFPCapture capture, int index)
	{
		List<String> list = serials();
		set(sensorSerialNumber, capture, index >= 0 && index < list.size() ? list.get(index) : "");
		sensor(capture).next = 0;
	}

	static String getSensorSerialNumberN(WelberelFPCapture capture)
	{
		return (String) get(sensorSerialNumber, capture);
	}

	/** Selecting by serial number sets the index, -1 when no such sensor is listed. */
	static void setSensorSerialNumberN(WelberelFPCapture capture, String serialNumber)
	{
		set(sensorIndex, capture, serials().indexOf(serialNumber));
		sensor(capture).next = 0;
	}

	static int getResolutionN(WelberelFPCapture capture)
	{
		return (Integer) get(resolution, capture);
	}

	/** The setting stays in the component's own field. */
	static void setResolutionN(WelberelFPCapture capture, int value)
	{
	}

	static double getLastSearchTime(WelberelFPCapture capture)
	{
		return sensor(capture).lastSearchTime;
	}

	/** Identifies the current capture again, with the same events, on a thread of its own. */
	static void repeatSearch(WelberelFPCapture capture)
	{
		FingerprintTemplate template = current(capture);
		Sensor s = sensor(capture);
		Thread thread = new Thread(() ->
		{
			try
			{
				search(capture, s, template, s.placements, IDENTIFICATION);
				post(capture, END_CAPTURE, s.placements, true);
			}
			catch (InterruptedException e)
			{
				// Stopped while waiting for a result.
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The next placement within the timeout, compared with the code's records: the matching id or 0. */
	static int verify(WelberelFPCapture capture, String code, int timeout) throws InterruptedException
	{
		WelberelFPBase base = joinedBase(capture);
		Sensor s = sensor(capture);
		long deadline = System.currentTimeMillis() + timeout;
		do
		{
			WelberelFPImage image = nextFinger(capture, s);
			if (image != null)
			{
				call(nextImage, capture, image.width, image.height, image.data);
				return WelberelFPBaseStandIn.verifyCode(base, extract(capture, image), code);
			}
			Thread.sleep(50);
		}
		while (System.currentTimeMillis() < deadline);
		return 0;
	}

	static IdentifyResult identifyExternal(WelberelFPCapture capture, String fileName)
	{
		WelberelFPBase base = joinedBase(capture);
		WelberelFPImage image = read(new File(fileName));
		if (image == null) throw new WelberelFPException("Not an image: " + fileName);
		return WelberelFPBaseStandIn.identify(base, extract(capture, image));
	}

	static int getLastMatchScore(WelberelFPCapture capture)
	{
		return capture.getBase() == null ? 0 : WelberelFPBaseStandIn.getLastMatchScore(capture.getBase());
	}

	static int enroll(WelberelFPCapture capture, String code, int fingerIndex)
	{
		return WelberelFPBaseStandIn.enroll(joinedBase(capture), current(capture), code, fingerIndex, 0);
	}

	static WelberelFPTemplate makeTemplate(WelberelFPCapture capture, String code, int fingerIndex, TemplateFormat templateFormat)
	{
		return WelberelFPBaseStandIn.encode(current(capture), templateFormat, code, fingerIndex);
	}

	static boolean isJoined1toN(WelberelFPCapture capture)
	{
		return joined(capture);
	}

	/** Releases a placement that waits for its result. */
	static void setResultCode(WelberelFPCapture capture, int resultCode)
	{
		Sensor s = sensor(capture);
		synchronized (s)
		{
			s.result = s.lastResultCode = resultCode;
			s.notifyAll();
		}
	}

	/** The listeners' decision on an existing fingerprint. */
	static void setReject(WelberelFPCapture capture, boolean reject)
	{
		sensor(capture).reject = reject;
	}
}
