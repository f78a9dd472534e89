/*
 * Tests the container of several sensors against two folders: M1 holds a known finger and M2 an
 * unknown one. It checks discovering, adding, finding and removing sensors. It checks that
 * settings reach every sensor and their own base copies, and that setModeAll switches all sensors
 * at once. Events from all sensors reach one listener, tagged by reader number. It also covers
 * what happens when one sensor's base cannot connect.
 */
package com.welberel.biosol;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welberel.biosol.WelberelFPCapture.OperationMode;
import com.welberel.biosol.WelberelFPCaptureTest.Recorder;

class WelberelFPMultiCaptureTest
{
	@TempDir
	static Path dir;

	/** Two stand-in sensors: M1 with a known finger, M2 with an unknown one. */
	@BeforeAll
	static void sensors() throws Exception
	{
		// The property is global to the JVM, so it is reset here before reconnecting, replacing
		// the folder another test class may have set.
		System.setProperty("nkbiosol.sensors", dir.toString());
		Fingers.sensor(dir, "M1", 1);
		Fingers.sensor(dir, "M2", 5);
		new WelberelFPCapture().reconnectAllSensors();
	}

	@Test
	void addsFindsAndRemovesSensors()
	{
		WelberelFPMultiCapture multi = new WelberelFPMultiCapture();
		// Without a multi terminal, serials of these forms are refused; after setMultiTerminal,
		// NK:1 is accepted below.
		assertThrows(WelberelFPException.class, () -> multi.add("NK:1", "", 0));
		assertThrows(WelberelFPException.class, () -> multi.add("zk\\2", "", 0));
		// discoverAll returns how many sensors it newly added, so a second call adds none.
		assertEquals(2, multi.discoverAll());
		assertEquals(0, multi.discoverAll());
		assertEquals(1, multi.sensorAt(1).getItemIndex());
		// The lookup ignores case: m2 finds M2.
		assertSame(multi.sensorAt(1), multi.findSensor("m2"));
		multi.setMultiTerminal(new Object());
		WelberelFPCapture terminal = multi.add("NK:1", "", 0);
		assertEquals(2, terminal.getItemIndex());
		assertEquals(3, multi.count());
		// Iteration follows the same order as sensorAt.
		int seen = 0;
		for (WelberelFPCapture sensor : multi)
			assertSame(multi.sensorAt(seen++), sensor);
		assertEquals(3, seen);

		multi.remove("NK:1");
		// Removing NK:1 and then index 0 leaves M2 alone at index 0.
		multi.removeAt(0);
		assertEquals("M2", multi.sensorAt(0).getSensorSerialNumber());
		multi.clear();
		assertEquals(0, multi.count());
	}

	@Test
	void carriesSettingsToItsSensors()
	{
		WelberelFPMultiCapture multi = new WelberelFPMultiCapture();
		multi.discoverAll();
		// Settings given to the container reach sensors already added, each on its own base copy
		// with the same address, key and extraction flag.
		multi.setServerAddress("yk://multi-settings");
		multi.setServerKey("key");
		multi.setLocalExtraction(true);
		multi.setExistenceVerification(true);
		multi.setThreadEvent(true);
		for (WelberelFPCapture sensor : multi)
		{
			assertNotSame(multi.getBase(), sensor.getBase());
			assertEquals("yk://multi-settings", sensor.getBase().getServerAddress());
			assertEquals("key", sensor.getBase().getServerKey());
			assertTrue(sensor.getBase().isLocalExtraction());
			assertTrue(sensor.isExistenceVerification());
			assertTrue(sensor.isThreadEvent());
		}
		// Without cloning, every sensor shares the container's base.
		multi.setCloneBase(false);
		for (WelberelFPCapture sensor : multi)
			assertSame(multi.getBase(), sensor.getBase());

		multi.sensorAt(0).setOperationMode(OperationMode.Visualize);
		// While any sensor is out of Inactive, changing the address is expected to fail.
		assertThrows(WelberelFPException.class, () -> multi.setServerAddress("yk://other"));
		multi.sensorAt(0).setOperationMode(OperationMode.Inactive);
	}

	@Test
	void switchesAllSensorsAndGathersTheirEvents() throws Exception
	{
		// A separate base on the same address enrols ann, and the sensors' bases are expected to
		// see that record.
		WelberelFPBaseTest.enroll(WelberelFPBaseTest.base("yk://multi-mode"), 1, "ann");
		WelberelFPMultiCapture multi = new WelberelFPMultiCapture();
		multi.setServerAddress("yk://multi-mode");
		multi.discoverAll();
		Recorder recorder = new Recorder();
		multi.addCaptureListener(recorder);
		Object terminal = new Object();
		multi.setMultiTerminal(new Object());
		// The terminals map records TRUE for this sensor's terminal while the mode is on and FALSE
		// after Inactive.
		multi.sensorAt(0).setTerminal(terminal);

		assertTrue(multi.setModeAll(OperationMode.Identification));
		assertEquals(Boolean.TRUE, WelberelFPCaptureStandIn.terminals.get(terminal));
		for (WelberelFPCapture sensor : multi)
		{
			assertTrue(sensor.getBase().isActive());
			assertEquals(OperationMode.Identification, sensor.getOperationMode());
		}
		List<String> events = recorder.until(2);
		assertTrue(events.containsAll(List.of("recognized", "notRecognized")), events.toString());
		// readerNumber is the sensor's index: M1 at 0 recognizes, M2 at 1 does not.
		assertEquals(0, recorder.last.get("recognized").readerNumber);
		assertEquals(1, recorder.last.get("notRecognized").readerNumber);
		multi.setModeAll(OperationMode.Inactive);
		assertEquals(Boolean.FALSE, WelberelFPCaptureStandIn.terminals.get(terminal));
		assertFalse(multi.sensorAt(0).getBase().isActive());

		multi.setModeAll(OperationMode.Candidates);
		// Each sensor has one image, so two endCapture events close the round.
		assertTrue(recorder.until(2).contains("candidates"));
		multi.setModeAll(OperationMode.Inactive);

		multi.setCloneBase(false);
		// With a shared base, setModeAll activates the container's own base and Inactive
		// deactivates it.
		multi.setModeAll(OperationMode.Identification);
		assertTrue(multi.getBase().isActive());
		recorder.until(2);
		multi.setModeAll(OperationMode.Inactive);
		assertFalse(multi.getBase().isActive());
	}

	@Test
	void reportsASensorWhoseBaseCannotConnect() throws Exception
	{
		WelberelFPMultiCapture multi = new WelberelFPMultiCapture();
		multi.setServerAddress("yk://multi-error");
		multi.discoverAll();
		// A database file in a missing folder makes sensor 0's base fail to connect.
		multi.sensorAt(0).getBase().setServerAddress("local:" + dir.resolve("missing/prints.db"));
		Recorder recorder = new Recorder();
		multi.addCaptureListener(recorder);

		// Without continueOnError the exception propagates after an error event naming setModeAll,
		// and sensor 1 is left Inactive.
		assertThrows(WelberelFPException.class, () -> multi.setModeAll(OperationMode.Identification));
		assertEquals("error", recorder.names.poll(10, TimeUnit.SECONDS));
		assertEquals("setModeAll", recorder.last.get("error").errorRoutine);
		assertEquals(OperationMode.Inactive, multi.sensorAt(1).getOperationMode());

		multi.setContinueOnError(true);
		// With continueOnError, setModeAll returns false, the failing sensor stays Inactive and
		// the other still switches.
		assertFalse(multi.setModeAll(OperationMode.Identification));
		assertEquals(OperationMode.Inactive, multi.sensorAt(0).getOperationMode());
		assertEquals(OperationMode.Identification, multi.sensorAt(1).getOperationMode());
		multi.setModeAll(OperationMode.Inactive);
	}
}
