/*
 * Loads the native biometric library at most once per JVM, tracked by a static flag. It wraps the
 * native WSQ compress and decompress calls by copying pixels between 8-bit grayscale BufferedImage
 * rasters and WelberelFPImage byte arrays. Most wrappers call load() first, so the native methods
 * are bound before they are used. Two helpers parse integers only when the whole text is a number.
 */
package com.welberel.biosol;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Java side of the native biometric library: loads it once per JVM and converts between
 * BufferedImage and WelberelFPImage around the native WSQ calls.
 */
public class BioLibrary {
	/**
	 * Shared by both load methods: whichever succeeds first sets it, and later calls return
	 * without loading again.
	 */
	private static boolean loaded = false;
	private static final boolean debug = false;

	private static void outDebug(String s) {
		if (debug) {
			System.out.println(s);
		}
	}

	public static final String LIBNAME = "nkbiosoljava";

	static void load() {
		if (!loaded) {
			String arch = System.getProperty("os.arch");
			String libName;
			// An os.arch such as "amd64" ends in "64" and selects nkbiosoljava_64; anything else
			// uses the plain name.
			if (arch.endsWith("64"))
				libName = LIBNAME + "_64";
			else
				libName = LIBNAME;

			System.loadLibrary(libName);
			loaded = true;
		}
	}

	/**
	 * Load the native library from a path
	 */
	public static void load(File path) throws IOException {
		if (loaded)
			return;
		String osName = System.getProperty("os.name");
		String fileName;

		// The path variant builds nkbiosoljava.dll or libnkbiosoljava.so and never adds the 64-bit
		// suffix.
		if (osName.contains("Windows"))
			fileName = LIBNAME + ".dll";
		else
			fileName = "lib" + LIBNAME + ".so";

		File fullPath = new File(path, fileName);
		// System.load needs an absolute path; getCanonicalPath supplies one and can throw
		// IOException.
		System.load(fullPath.getCanonicalPath());
		loaded = true;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	static byte[] compressImage(BufferedImage image) {
		load();
		return compressWSQ(toFPImage(image));
	}

	static byte[] compressImage(WelberelFPImage fpImage) {
		load();
		return compressWSQ(fpImage);
	}

	public static WelberelFPImage toFPImage(BufferedImage image) {
		load();
		// TYPE_BYTE_GRAY stores one byte per pixel, which matches the byte array that the copy
		// below fills.
		if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			throw new WelberelFPException("Can only compress grayscale images.");
		}

		WritableRaster raster = image.getRaster();
		WelberelFPImage fpi = new WelberelFPImage(raster.getWidth(), raster.getHeight());
		// Copies the whole raster, width times height bytes, into the array that the
		// WelberelFPImage constructor allocated.
		raster.getDataElements(0, 0, fpi.width, fpi.height, fpi.data);
		return fpi;
	}

	public static BufferedImage decompressImage(byte[] wsqData) {
		load();
		return toBufferedImage(decompressWSQ(wsqData));
	}

	public static WelberelFPImage decompressFPImage(byte[] wsqData) {
		load();
		return decompressWSQ(wsqData);
	}

	public static BufferedImage toBufferedImage(WelberelFPImage fpImage) {
		if (fpImage == null) {
			return null;
		}

		// The new raster holds width times height bytes, and setDataElements fills them from
		// fpImage.data.
		BufferedImage image = new BufferedImage(fpImage.width, fpImage.height, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster r = image.getRaster();
		r.setDataElements(0, 0, fpImage.width, fpImage.height, fpImage.data);
		return image;
	}

	/**
	 * Get the library full version string
	 */
	public static native String getVersion();

	static Integer tryParseInt(String text) {
		NumberFormat nf = NumberFormat.getIntegerInstance();
		ParsePosition pp = new ParsePosition(0);
		Object number = nf.parseObject(text, pp);
		// Rejects partial parses: "42" gives 42, but "42x" stops at index 2 of 3 and gives null.
		if ((number == null) || (pp.getIndex() < text.length())) {
			return null;
		}
		return ((Number) number).intValue();
	}

	static int tryParseInt(String text, int defaultValue) {
		NumberFormat nf = NumberFormat.getIntegerInstance();
		ParsePosition pp = new ParsePosition(0);
		Object number = nf.parseObject(text, pp);
		// Same whole-text check as above, but it returns defaultValue instead of null.
		if ((number == null) || (pp.getIndex() < text.length())) {
			return defaultValue;
		}
		return ((Number) number).intValue();
	}

	// Funciones nativas
	private static native byte[] compressWSQ(WelberelFPImage fpImage);

	private static native WelberelFPImage decompressWSQ(byte[] wsqData);

}
