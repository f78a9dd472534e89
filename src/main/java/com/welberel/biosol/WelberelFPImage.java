/*
 * Holds an 8-bit gray image as a width, a height and a byte array of width times height bytes. It
 * can be built from raw bytes or loaded from a file and saved to one. Files ending in .wsq go
 * through the BioLibrary compression calls, and other files go through ImageIO. I/O failures
 * surface as WelberelFPException.
 */
package com.welberel.biosol;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class WelberelFPImage 
{
	int width;
	int height;
	byte[] data;
	public int getWidth(){ return width; }
	public int getHeight(){ return height; }
	
	public WelberelFPImage() 
	{
		this.width = 0;
		this.height = 0;
		this.data = null;
	}

	public WelberelFPImage(int width, int height, byte[] rawData) 
	{
		int size = width * height;
		
		// A 4x3 image needs at least 12 bytes, and fewer throws.
		if(rawData == null || size > rawData.length) throw new WelberelFPException("Insufficient raw data");

		this.width = width;
		this.height = height;

		// An exact-length array is kept without copying, so later changes to rawData show in the
		// image. With 20 bytes for 4x3, only the first 12 are copied.
		if(rawData.length == size)
		{
			this.data = rawData;
		}
		else
		{
			this.data = new byte[size];
			System.arraycopy(rawData, 0, data, 0, size);
		}
	}
	
	WelberelFPImage(int width, int height)
	{
		this.width = width;
		this.height = height;
		// Starts with every pixel zero.
		this.data = new byte[width * height];
	}
	
	/**
	 * Reads a .wsq file through the native WSQ call, any other through ImageIO as 8-bit gray.
	 */
	public void load(String fileName)
	{
		WelberelFPImage image;
		try
		{
			if (isWSQ(fileName))
			{
				image = BioLibrary.decompressFPImage(Files.readAllBytes(Paths.get(fileName)));
			}
			else
			{
				image = toGray(ImageIO.read(new File(fileName)));
			}
		}
		catch (IOException e)
		{
			throw new WelberelFPException(e);
		}
		// ImageIO.read returns null when no reader knows the file, and toGray passes that null on.
		if (image == null) throw new WelberelFPException("Not an image: " + fileName);
		// Fields change only after a successful read, so a failed load leaves the image as it was.
		this.width = image.width;
		this.height = image.height;
		this.data = image.data;
	}

	/**
	 * Writes a .wsq file through the native WSQ call, any other in the ImageIO format its
	 * extension names.
	 */
	public void save(String fileName)
	{
		try
		{
			if (isWSQ(fileName))
			{
				Files.write(Paths.get(fileName), BioLibrary.compressImage(this));
			}
			else
			{
				// Takes the text after the last dot, so "scan.png" gives "png"; a name with no dot
				// uses the whole name as the format.
				String format = fileName.substring(fileName.lastIndexOf('.') + 1);
				// ImageIO.write returns false when no writer handles the format.
				if (!ImageIO.write(BioLibrary.toBufferedImage(this), format, new File(fileName)))
					throw new WelberelFPException("No writer for " + format);
			}
		}
		catch (IOException e)
		{
			throw new WelberelFPException(e);
		}
	}

	/**
	 * The image drawn as 8-bit gray; null gives null.
	 */
	static WelberelFPImage toGray(BufferedImage image)
	{
		if (image == null) return null;
		BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		// Java2D converts colour pixels to gray while drawing into the gray image.
		gray.getGraphics().drawImage(image, 0, 0, null);
		return BioLibrary.toFPImage(gray);
	}

	private static boolean isWSQ(String fileName)
	{
		// Case-insensitive, so ".WSQ" also counts.
		return fileName.toLowerCase().endsWith(".wsq");
	}
}
