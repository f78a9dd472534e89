/*
 * Tests the native library wrapper. They load it by name in this JVM and from a folder in a child
 * JVM, and check that both report the same version. They round-trip gray noise through WSQ
 * compression by every entry point and expect identical pixels back. They save and reload PNG and
 * WSQ files.
 */
package com.welberel.biosol;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BioLibraryTest
{
	/** Run in a JVM of its own: loads the library from the folder given and prints its version. */
	public static void main(String[] args) throws Exception
	{
		// args[0] is the library folder; print, not println, leaves no line break, so the parent
		// can compare the output exactly with its own version string.
		BioLibrary.load(new File(args[0]));
		System.out.print(BioLibrary.getVersion());
	}

	@Test
	void loadsByNameAndFromFolder() throws Exception
	{
		BioLibrary.load();
		assertTrue(WelberelFPLibrary.isLoaded());
		String version = BioLibrary.getVersion();
		assertFalse(version.isEmpty());

		// Building the path from java.home starts the child on the same JVM, and it gets the same
		// class path so this class and the library wrapper resolve there too.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Merging stderr into stdout puts a failing child's stack trace into out, which is the
		// message of the exit-code assertion below; target/native is relative to the working
		// directory.
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), BioLibraryTest.class.getName(),
				"target/native").redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor(), out);
		assertEquals(version, out);
	}

	private static BufferedImage noise(int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		byte[] pixels = new byte[width * height];
		// The fixed seed 7 gives the same pixels on every run; one byte per pixel matches the
		// TYPE_BYTE_GRAY raster filled below.
		new Random(7).nextBytes(pixels);
		image.getRaster().setDataElements(0, 0, width, height, pixels);
		return image;
	}

	@Test
	void compressesAndDecompressesToTheSamePixels()
	{
		BufferedImage image = noise(40, 30);
		byte[] pixels = BioLibrary.toFPImage(image).data;
		byte[] wsq = BioLibrary.compressImage(image);

		assertArrayEquals(pixels, BioLibrary.toFPImage(BioLibrary.decompressImage(wsq)).data);
		assertArrayEquals(pixels, BioLibrary.toFPImage(WelberelFPLibrary.decompressImage(wsq)).data);
		WelberelFPImage fp = BioLibrary.decompressFPImage(BioLibrary.compressImage(BioLibrary.toFPImage(image)));
		assertEquals(40, fp.getWidth());
		assertArrayEquals(pixels, fp.data);

		// Four arbitrary bytes are not a WSQ stream, and the test expects null rather than an
		// exception.
		assertNull(BioLibrary.decompressImage(new byte[] { 1, 2, 3, 4 }));
		// A colour image is expected to be refused by toFPImage.
		assertThrows(WelberelFPException.class, () -> BioLibrary.toFPImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)));
	}

	@Test
	void savesAndLoadsPngAndWsq(@TempDir Path dir)
	{
		WelberelFPImage image = BioLibrary.toFPImage(noise(33, 21));
		// Both files go through the same save and load calls, so only the extension differs
		// between the two passes.
		for (String name : new String[] { "finger.png", "finger.wsq" })
		{
			String file = dir.resolve(name).toString();
			image.save(file);
			WelberelFPImage loaded = new WelberelFPImage();
			loaded.load(file);
			assertEquals(33, loaded.getWidth());
			assertEquals(21, loaded.getHeight());
			assertArrayEquals(image.data, loaded.data, name);
		}
		assertThrows(WelberelFPException.class, () -> new WelberelFPImage().load(dir.resolve("none.png").toString()));
	}
}
