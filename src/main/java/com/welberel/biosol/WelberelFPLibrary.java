/*
 * Static facade that forwards the load status and WSQ compression and decompression to BioLibrary;
 * compression is package-private.
 */
package com.welberel.biosol;

import java.awt.image.BufferedImage;

public class WelberelFPLibrary 
{
	public static boolean isLoaded() { return BioLibrary.isLoaded(); }

	static byte[] compressImage(BufferedImage image) { return BioLibrary.compressImage(image); }
	public static BufferedImage decompressImage(byte[] wsqData) { return BioLibrary.decompressImage(wsqData); }
}
