/*
 * Tests the capture component against sensors that are folders of PNG files, set up once under a
 * system property. Recorder gathers every listener event into a queue, and until blocks until a
 * given number of endCapture events. Each test builds a capture for one serial, switches its
 * operation mode, and compares the event names seen. It then sets the mode back to Inactive. One
 * base, with finger 1 enrolled as code 1234, is shared by all the tests.
 */
package com.welberel.biosol;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welberel.biosol.WelberelFPCapture.OperationMode;

class WelberelFPCaptureTest
{
	/** Records the events it gets, by name, and whether they came on the Swing thread. */
	static class Recorder extends CaptureAdapter implements MultiCaptureListener2
	{
		final BlockingQueue<String> names = new LinkedBlockingQueue<String>();
		final Map<String, CaptureEvent> last = new ConcurrentHashMap<String, CaptureEvent>();
		final Set<Boolean> onSwingThread = ConcurrentHashMap.newKeySet();
		/**
		 * Set on the test thread and read on the event thread, hence volatile.
		 */
		volatile boolean reject;

		private void record(String name, CaptureEvent e)
		{
			last.put(name, e);
			onSwingThread.add(EventQueue.isDispatchThread());
			names.add(name);
		}

		/** The names of the events up to the count-th endCapture. */
		List<String> until(int endCaptures) throws InterruptedException
		{
			List<String> seen = new ArrayList<String>();
			while (endCaptures > 0)
			{
				// Waits up to 20 seconds per event; a timeout fails with the names seen so far.
				String name = names.poll(20, TimeUnit.SECONDS);
				assertNotNull(name, "no event after " + seen);
				seen.add(name);
				if (name.equals("endCapture")) endCaptures--;
			}
			return seen;
		}

		public void startSearch(CaptureEvent e) { record("startSearch", e); }
		public void recognized(CaptureEvent e) { record("recognized", e); }
		public void notRecognized(CaptureEvent e) { record("notRecognized", e); }
		public void captured(CaptureEvent e) { record("captured", e); }
		public void endCapture(CaptureEvent e) { record("endCapture", e); }
		public void searchError(CaptureEvent e) { record("searchError", e); }
		public void candidates(CaptureEvent e) { record("candidates", e); }
		public void error(CaptureEvent e) { record("error", e); }

		public void existingFingerprint(CaptureEvent e)
		{
			// The listener answers existingFingerprint by writing reject into the event, and the
			// test then expects the next endCapture with captureOK false.
			e.reject = reject;
			record("existingFingerprint", e);
		}
	}

	/**
	 * One sensor with two images gives two captures: seed 1 matches the enrolled finger, seed 5
	 * does not.
	 */
	private static final List<String> RECOGNIZED_THEN_NOT = List.of("captured", "startSearch", "recognized", "endCapture",
			"captured", "startSearch", "notRecognized", "endCapture");

	@TempDir
	static Path dir;
	static WelberelFPBase base;
	static int ann;

	/** Stand-in sensors in a folder of their own, and a base that knows finger 1 as code 1234. */
	@BeforeAll
	static void sensors() throws Exception
	{
		// The property must be set before reconnectAllSensors so the sensor list is read from this
		// folder.
		System.setProperty("nkbiosol.sensors", dir.toString());
		Fingers.sensor(dir, "A-ID", 1, 5);
		Fingers.sensor(dir, "B-EN", 2, 1);
		Fingers.sensor(dir, "C-VF", 1, 5);
		Fingers.sensor(dir, "D-ONE", 1);
		new WelberelFPCapture().reconnectAllSensors();
		base = WelberelFPBaseTest.base();
		// Enrolled from impression 1, while sensor files hold impressions 5 and up, so matches
		// never compare identical images.
		ann = base.enrollImage(Fingers.impression(1, 1), Fingers.DPI, "1234", 0, 0);
	}

	static WelberelFPCapture capture(String serial, WelberelFPBase base, Recorder recorder)
	{
		WelberelFPCapture capture = new WelberelFPCapture();
		capture.setSensorSerialNumber(serial);
		capture.setResolution(Fingers.DPI);
		capture.setBase(base);
		capture.addCaptureListener(recorder);
		return capture;
	}

	@Test
	void listsAndSelectsSensors() throws Exception
	{
		WelberelFPCapture capture = new WelberelFPCapture();
		// Four folders give four sensors, indexed in serial order A to D.
		assertEquals(4, WelberelFPCapture.getSensorCount());
		assertEquals("B-EN", WelberelFPCapture.getAvailableSensorNumber(1));
		capture.setSensorIndex(2);
		assertEquals("C-VF", capture.getSensorSerialNumber());
		capture.setSensorSerialNumber("D-ONE");
		assertEquals(3, capture.getSensorIndex());
		capture.setSensorSerialNumber("none");
		assertEquals(-1, capture.getSensorIndex());
		assertEquals(505, capture.getResolution());
		capture.setResolution(500);
		assertEquals(500, capture.getResolution());

		Files.createDirectories(dir.resolve("E-NEW"));
		assertEquals(4, WelberelFPCapture.getSensorCount());
		// A new folder counts only after reconnecting; it is deleted and reconnected again so
		// later tests see four sensors.
		capture.reconnectAllSensors();
		assertEquals(5, WelberelFPCapture.getSensorCount());
		Files.delete(dir.resolve("E-NEW"));
		capture.reconnectAllSensors();
	}

	@Test
	void identifiesOnTheSwingThreadAndOnTheExecutor() throws Exception
	{
		Recorder recorder = new Recorder();
		WelberelFPCapture capture = capture("A-ID", base, recorder);
		capture.setOperationMode(OperationMode.Identification);
		assertEquals(RECOGNIZED_THEN_NOT, recorder.until(2));
		assertEquals(ann, recorder.last.get("recognized").id);
		assertEquals("1234", recorder.last.get("recognized").code);
		assertEquals(2, recorder.last.get("endCapture").captureIndex);
		// By default every event is expected on the Swing thread.
		assertEquals(Set.of(true), recorder.onSwingThread);
		assertEquals(Fingers.WIDTH, capture.getImage().getWidth());
		capture.setOperationMode(OperationMode.Inactive);

		recorder.onSwingThread.clear();
		// With setThreadEvent(true), the same sequence is expected entirely off the Swing thread.
		capture.setThreadEvent(true);
		capture.setTerminal(new Object());
		capture.setOperationMode(OperationMode.Identification);
		assertEquals(RECOGNIZED_THEN_NOT, recorder.until(2));
		assertEquals(Set.of(false), recorder.onSwingThread);
		assertEquals(1234, WelberelFPCaptureStandIn.resultCode(capture));
		capture.setOperationMode(OperationMode.Inactive);
	}

	@Test
	void reportsASearchErrorWithoutAnActiveBase() throws Exception
	{
		Recorder recorder = new Recorder();
		// This base is never made active, so the search yields searchError instead of startSearch.
		WelberelFPCapture capture = capture("D-ONE", new WelberelFPBase(), recorder);
		capture.setOperationMode(OperationMode.Identification);
		assertEquals(List.of("captured", "searchError", "endCapture"), recorder.until(1));
		assertNotNull(recorder.last.get("searchError").errorMessage);
		capture.setOperationMode(OperationMode.Inactive);
	}

	@Test
	void enrolsTheCurrentCaptureAndRejectsAnExistingFinger() throws Exception
	{
		Recorder recorder = new Recorder();
		recorder.reject = true;
		WelberelFPCapture capture = capture("B-EN", base, recorder);
		// B-EN holds seed 2 then seed 1: the first capture ends normally, and the second matches
		// ann and is rejected by the recorder.
		capture.setExistenceVerification(true);
		capture.setOperationMode(OperationMode.Enrollment);
		assertEquals(List.of("captured", "endCapture", "existingFingerprint", "endCapture"), recorder.until(2));
		assertEquals(ann, recorder.last.get("existingFingerprint").id);
		assertFalse(recorder.last.get("endCapture").captureOK);
		capture.setOperationMode(OperationMode.Inactive);

		// Works after the mode is back to Inactive; the finger index given is stored in the
		// record.
		int id = capture.enroll("5678", 3);
		assertEquals(3, base.getInfo(id).fingerIndex);
		assertNotEquals(0, base.identifyImage(Fingers.impression(2, 3), Fingers.DPI).id);
		int grouped = capture.enroll2("grouped", 4, 9);
		assertEquals("grouped", base.getInfo(grouped).code);
		assertEquals(9, base.getPersonInfo("grouped").group);
	}

	@Test
	void sendsCandidates() throws Exception
	{
		Recorder recorder = new Recorder();
		WelberelFPCapture capture = capture("D-ONE", base, recorder);
		capture.setOperationMode(OperationMode.Candidates);
		assertEquals(List.of("captured", "startSearch", "candidates", "endCapture"), recorder.until(1));
		assertEquals(ann, recorder.last.get("candidates").candidates[0]);
		capture.setOperationMode(OperationMode.Inactive);
	}

	@Test
	void verifiesIdentifiesAndWorksOnTheCurrentCapture() throws Exception
	{
		Recorder recorder = new Recorder();
		WelberelFPCapture verifier = capture("C-VF", base, recorder);
		// Each verify takes C-VF's next image: seed 1 returns ann's id and seed 5 returns 0; the
		// third call, with only 100 ms, is also expected to return 0.
		assertEquals(ann, verifier.verify("1234", 5000));
		assertEquals(0, verifier.verify("1234", 5000));
		assertEquals(0, verifier.verify("1234", 100));
		assertEquals(ann, verifier.identifyExternal(dir.resolve("A-ID/00.png").toString()).id);

		WelberelFPCapture capture = capture("D-ONE", base, recorder);
		// No capture has happened yet on this component, so enroll must fail.
		assertThrows(WelberelFPException.class, () -> capture.enroll("none", 0));
		capture.setOperationMode(OperationMode.Identification);
		recorder.until(1);
		capture.setOperationMode(OperationMode.Inactive);
		assertTrue(capture.getLastSearchTime() > 0);
		// repeatSearch reuses the held capture, so the events start at startSearch with no
		// captured.
		capture.repeatSearch();
		assertEquals(List.of("startSearch", "recognized", "endCapture"), recorder.until(1));
		assertTrue(capture.getLastMatchedScore() >= 40);
		assertEquals(capture.getLastMatchedScore(), capture.getLastMatchScore());
		assertEquals(ann, base.identifyTemplate(capture.makeTemplate("1234", 2)).id);
		assertEquals(Fingers.HEIGHT, capture.getFPImage().getHeight());
		assertEquals(Fingers.WIDTH, BioLibrary.decompressImage(capture.getCompressedImage()).getWidth());
		assertTrue(capture.isJoined1toN());

		// 300x400 in 200x200: fitted, 150x200 centred; unfitted, drawn at its size, centred.
		capture.setSize(200, 200);
		BufferedImage fitted = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		capture.paint(fitted.getGraphics());
		// Fitted, the 150-pixel-wide image spans x 25 to 175, so x=10 is black background.
		assertEquals(0, fitted.getRGB(10, 100) & 0xFFFFFF);
		assertNotEquals(0, fitted.getRGB(100, 100) & 0xFFFFFF);
		capture.setStretch(false);
		BufferedImage unfitted = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		capture.paint(unfitted.getGraphics());
		// Unfitted and centred, screen (0,0) shows image point (50,100), on the edge of the
		// footprint where the mask is about 0.3, so gray stays above roughly 180.
		assertTrue((unfitted.getRGB(0, 0) & 0xFF) > 100);

		capture.clear();
		assertNull(capture.getImage());
		assertNull(capture.getCompressedImage());
	}
}
