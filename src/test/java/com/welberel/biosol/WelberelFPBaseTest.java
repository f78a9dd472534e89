package com.welberel.biosol;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WelberelFPBaseTest
{
	private static int bases = 0;

	/** An active base on a server address of its own. */
	static WelberelFPBase base()
	{
		return base("yk://base-test-" + ++bases);
	}

	static WelberelFPBase base(String address)
	{
		WelberelFPBase base = new WelberelFPBase();
		base.setServerAddress(address);
		base.setActive(true);
		return base;
	}

	static int enroll(WelberelFPBase base, int seed, String code)
	{
		return base.enrollImage(Fingers.impression(seed, 1), Fingers.DPI, code, 0, 0);
	}

	@Test
	void setsAndReadsTheServerAddress()
	{
		WelberelFPBase base = new WelberelFPBase();
		base.setServerAddress("yk://host");
		assertEquals("yk://host", base.getServerAddress());
		assertEquals(WelberelFPBase.DEFAULT_PORT, base.getServerPort());
		base.setServerAddress("yk://host:6000");
		assertEquals("host", base.getServerHostName());
		assertEquals(6000, base.getServerPort());
		base.setServerAddress("http://web:8080/api/fp");
		assertEquals(8080, base.getServerPort());
		assertEquals("api/fp", base.getServerPath());
		base.setServerAddress("local:prints.db");
		assertEquals("prints.db", base.getFileName());
		assertEquals("local:prints.db", base.getServerAddress());
		base.setServerAddress("plainhost");
		assertEquals("plainhost", base.getServerHostName());
		assertEquals("", base.getFileName());

		assertThrows(IllegalArgumentException.class, () -> base.setServerAddress("host:abc"));
		assertThrows(IllegalArgumentException.class, () -> base.setServerAddress("ftp://h:21"));
		assertEquals("plainhost", base.getServerAddress());

		base.setServerAddress("yk://h");
		base.setFileName("f.db");
		assertEquals("local:f.db", base.getServerAddress());

		WelberelFPBase active = base();
		assertThrows(WelberelFPException.class, () -> active.setServerAddress("yk://other"));
		assertThrows(WelberelFPException.class, () -> active.setFileName("f.db"));
		assertThrows(WelberelFPException.class, () -> active.setServerPath("api"));
		assertEquals("", active.getServerPath());
	}

	@Test
	void connectsAndTellsItsComponents()
	{
		int[] told = { 0 };
		WelberelFPCapture capture = new WelberelFPCapture()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void setBase(WelberelFPBase value)
			{
				told[0]++;
				super.setBase(value);
			}
		};
		WelberelFPBase base = new WelberelFPBase();
		base.setServerAddress("yk://connect-test");
		capture.setBase(base);
		base.setActive(true);
		assertTrue(base.isActive());
		assertTrue(capture.isJoined1toN());
		assertEquals(2, told[0]);
		enroll(base, 1, "ann");
		base.setActive(false);
		assertEquals(3, told[0]);
		assertFalse(capture.isJoined1toN());
		assertEquals(0, base.getFingerprintCount());
		assertThrows(WelberelFPException.class, () -> base.getInfo(1));
	}

	@Test
	void enrolsImagesAndTemplates()
	{
		WelberelFPBase base = base();
		assertEquals(1, enroll(base, 1, "ann"));
		assertEquals(10, base.enrollImage(Fingers.impression(2, 1), Fingers.DPI, "bob", 10, 0));
		assertThrows(WelberelFPException.class, () -> base.enrollImage(Fingers.impression(3, 1), Fingers.DPI, "cy", 10, 0));
		WelberelFPTemplate template = base.getTemplate(1);
		assertEquals(11, base.enrollTemplate(template));
		assertEquals(20, base.enrollTemplate(template, 20));
		assertEquals(4, base.getFingerprintCount());

		base.setActive(false);
		assertThrows(WelberelFPException.class, () -> enroll(base, 3, "cy"));
		assertThrows(WelberelFPException.class, () -> base.enrollTemplate(template));
	}

	@Test
	void identifiesVerifiesAndSearches()
	{
		WelberelFPBase base = base();
		int ann = enroll(base, 1, "ann"), bob = enroll(base, 2, "bob");
		base.setPersonText("ann", "Ann\\tA.");

		IdentifyResult found = base.identifyImage(Fingers.impression(1, 2), Fingers.DPI);
		assertEquals(ann, found.id);
		assertEquals("ann", found.code);
		assertEquals("Ann\tA.", found.returnData);
		assertTrue(found.score >= 40);
		assertEquals(found.score, base.getLastMatchScore());
		assertEquals(1, base.getInfo(ann).numberOfMatches);
		assertNotNull(base.getInfo(ann).dateLastMatched);
		assertEquals(0, base.identifyImage(Fingers.impression(3, 2), Fingers.DPI).id);

		WelberelFPTemplate probe = new WelberelFPTemplate();
		probe.data = base.getTemplate(bob).data;
		assertEquals(bob, base.identifyTemplate(probe).id);
		assertEquals(1, base.getInfo(bob).numberOfMatches);
		assertEquals(bob, base.searchCandidatesTemplate(probe)[0]);
		assertEquals(ann, base.searchCandidatesImage(Fingers.impression(1, 3), Fingers.DPI)[0]);
		assertTrue(base.verifyTemplate(probe, bob) >= 40);
		assertEquals(0, base.verifyTemplate(probe, ann));
		assertThrows(WelberelFPException.class, () -> base.verifyTemplate(probe, 99));

		int ann2 = base.enrollImage(Fingers.impression(1, 4), Fingers.DPI, "ann", 0, 0);
		WelberelFP1to1Result same = base.verifyIds(ann, ann2);
		assertTrue(same.matched);
		assertEquals(same.score, base.getLastMatchScore());
		assertTrue(same.minutiaeCount1 > 10 && same.minutiaeCount2 > 10);
		assertFalse(base.verifyIds(ann, bob).matched);
	}

	@Test
	void enrolsFromSeveralSamples()
	{
		WelberelFPBase base = base();
		assertTrue(base.mergeImage(Fingers.impression(1, 1), Fingers.DPI));
		assertTrue(base.mergeImage(Fingers.impression(1, 2), Fingers.DPI));
		assertFalse(base.mergeImage(Fingers.impression(2, 1), Fingers.DPI));
		assertTrue(base.mergeImage(Fingers.impression(1, 3), Fingers.DPI));
		int id = base.enrollMerged("ann", 0, 0);
		assertEquals(1, base.getFingerprintCount());
		assertEquals(id, base.identifyImage(Fingers.impression(1, 4), Fingers.DPI).id);
		assertThrows(WelberelFPException.class, () -> base.enrollMerged("ann", 0, 0));

		base.mergeImage(Fingers.impression(2, 1), Fingers.DPI);
		base.resetMerge();
		assertThrows(WelberelFPException.class, () -> base.enrollMerged("bob", 0, 0));
	}

	@Test
	void countsQueriesAndDeletes()
	{
		WelberelFPBase base = base();
		int ann = enroll(base, 1, "ann"), bob = enroll(base, 2, "bob"), ann2 = enroll(base, 3, "ann");
		assertEquals(3, base.getFingerprintCount());
		assertEquals(3, base.getSampleCounts().enrolled);
		assertEquals(3, base.getSampleCounts().total);
		assertEquals(2, base.getFingerprintCountForCode("ann"));
		assertEquals("bob", base.getInformationById(bob).code);
		assertNull(base.getInfo(99));
		assertEquals(ann2, base.getInformationByIndex(2).id);
		assertNull(base.getInfoByIndex(3));
		assertArrayEquals(new int[] { ann, ann2 }, base.getIdsForCode("ann"));
		assertEquals(ann2, base.getInfosForCode("ann")[1].id);

		assertTrue(base.delete(bob));
		assertFalse(base.delete(bob));
		assertEquals(2, base.deleteByCode("ann"));
		enroll(base, 2, "bob");
		base.clearDatabase();
		assertEquals(0, base.getFingerprintCount());
	}

	@Test
	void keepsPersonData()
	{
		WelberelFPBase base = base();
		assertTrue(base.setTextForCode("ann", "Line 1\\nC:\\\\data \\\"x\\\""));
		assertEquals("Line 1\nC:\\data \"x\"", base.getPersonInfo("ann").text);
		assertEquals("Line 1\\nC:\\\\data \"x\"", base.getTextForCode("ann"));
		base.setPersonText("bob", "raw\ttext\u0001 C:\\dir");
		assertEquals("raw\ttext\u0001 C:\\dir", base.getPersonInfo("bob").text);
		assertEquals("raw\\ttext\\u0001 C:\\\\dir", base.getTextForCode("bob"));
		base.setPersonGroup("bob", 7);
		assertEquals(7, base.getPersonInfo("bob").group);
		assertEquals("bob", base.getPersonInfo("bob").code);
		assertNull(base.getPersonInfo("nobody"));
	}

	@Test
	void exportsTemplatesInEachFormat(@TempDir Path dir) throws Exception
	{
		WelberelFPBase base = base();
		int id = enroll(base, 1, "ann");
		for (TemplateFormat format : new TemplateFormat[] { TemplateFormat.NKSDK, TemplateFormat.ANSI378_2004, TemplateFormat.ISO19794_2005 })
		{
			WelberelFPTemplate template = base.getTemplate(id, format);
			assertEquals(format, template.format);
			assertEquals("ann", template.code);
			WelberelFPBase other = base();
			int copy = other.enrollTemplate(template);
			assertEquals(copy, other.identifyImage(Fingers.impression(1, 2), Fingers.DPI).id, format.toString());
		}
		WelberelFPTemplate zk = base.getTemplate(id, TemplateFormat.ZK);
		assertEquals(TemplateFormat.NKSDK, zk.format);
		zk.format = TemplateFormat.ZK;
		assertThrows(WelberelFPException.class, () -> base.enrollTemplate(zk));

		WelberelFPTemplate template = base.getTemplate(id);
		int count = template.getMinutiaeCount();
		assertTrue(count > 10);
		assertEquals(count, base.getTemplate(id, TemplateFormat.ISO19794_2005).getMinutiaeCount());
		WelberelFPMinutia last = template.getMinutiaPoint(count - 1);
		assertTrue(last.x > 0 && last.x < Fingers.WIDTH && last.y > 0 && last.y < Fingers.HEIGHT);
		base.getTemplateCoordinates(template);
		WelberelFPTemplate broken = new WelberelFPTemplate();
		broken.data = new byte[] { 1, 2, 3 };
		assertThrows(WelberelFPException.class, () -> base.getTemplateCoordinates(broken));

		Path plain = dir.resolve("t.bin"), encoded = dir.resolve("t.txt");
		assertEquals(template.getDataSize(), template.exportToFile(plain.toString(), false));
		assertArrayEquals(template.data, Files.readAllBytes(plain));
		template.exportToFile(encoded.toString(), true);
		assertArrayEquals(template.data, Base64.getDecoder().decode(Files.readAllBytes(encoded)));
	}

	@Test
	void sharesRecordsThroughFilesAndServers(@TempDir Path dir)
	{
		String file = "local:" + dir.resolve("prints.db");
		WelberelFPBase local = base(file);
		int id = enroll(local, 1, "ann");
		local.setPersonGroup("ann", 3);
		local.setActive(false);
		local.setActive(true);
		assertEquals("ann", local.getInfo(id).code);
		WelberelFPBase reopened = base(file);
		assertEquals(id, reopened.identifyImage(Fingers.impression(1, 2), Fingers.DPI).id);
		assertEquals(3, reopened.getPersonInfo("ann").group);

		WelberelFPBase first = base("yk://shared-test:5200"), second = base("yk://shared-test:5200");
		int shared = enroll(first, 2, "bob");
		assertEquals("bob", second.getInfo(shared).code);
		assertEquals(0, base().getFingerprintCount());
	}

	@Test
	void keepsEngineSettings()
	{
		WelberelFPBase base = base();
		base.setExtractionAlgorithm(WelberelFPConsts.EA_MINDTCT);
		assertEquals(WelberelFPConsts.EA_MINDTCT, base.getExtractionAlgorithm());
		assertThrows(WelberelFPException.class, () -> base.setExtractionAlgorithm(7));
		assertEquals(WelberelFPConsts.EA_MINDTCT, base.getExtractionAlgorithm());
		base.setUseParallelBase(true);
		assertTrue(base.isUseParallelBase());
		base.setUseWSQ(true);
		assertTrue(base.isUseWSQ());
		base.setLocalExtraction(true);
		assertTrue(base.isLocalExtraction());
		assertFalse(base.getServerVersion().isEmpty());
		assertThrows(WelberelFPException.class, () -> base.executeExternal("status"));
	}
}
