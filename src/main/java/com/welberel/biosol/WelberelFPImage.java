package com.welberel.biosol;

/**
 * Grayscale image, one byte per pixel, row by row.
 */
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
		
		// Rejects null data or fewer than width*height bytes; extra bytes are allowed.
		if(rawData == null || size > rawData.length) throw new WelberelFPException("Insufficient raw data");

		this.width = width;
		this.height = height;

		// An exact-size array is kept as given, without a copy, so later changes by the caller
		// show through.
		if(rawData.length == size)
		{
			this.data = rawData;
		}
		else
		{
			this.data = new byte[size];
			// Only the first width*height bytes are kept.
			System.arraycopy(rawData, 0, data, 0, size);
		}
	}
	
	WelberelFPImage(int width, int height)
    {
	 	this.width = width;
	 	this.height = height;
	 	this.data = new byte[width * height];
	}
	
	public void load(String fileName)
	{
	}

	public void save(String fileName)
	{
	}
}
