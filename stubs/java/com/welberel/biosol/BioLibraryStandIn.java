package com.welberel.biosol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * Stand-in for the vendor's native library nkbiosoljava: BioLibrary's native calls. No served
 * package encodes WSQ, so "WSQ" compression writes PNG (lossless); decompression reads real
 * WSQ (JNBIS) and that PNG, or any other ImageIO format, as 8-bit gray.
 */
final class BioLibraryStandIn
{
	static final String VERSION = "nkbiosoljava stand-in 1.0";

	static String getVersion()
	{
		return VERSION;
	}

	static byte[] compressWSQ(WelberelFPImage fpImage)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			ImageIO.write(BioLibrary.toBufferedImage(fpImage), "png", out);
		}
		catch (IOException e)
		{
			throw new WelberelFPException(e);
		}
		return out.toByteArray();
	}

	/** Null for data that decodes to no image. */
	static WelberelFPImage decompressWSQ(byte[] wsqData)
	{
		try
		{
			if (wsqData.length > 1 && (wsqData[0] & 0xFF) == 0xFF && (wsqData[1] & 0xFF) == 0xA0)
			{
				Bitmap bitmap = Jnbis.wsq().decode(wsqData).asBitmap();
				return new WelberelFPImage(bitmap.getWidth(), bitmap.getHeight(), bitmap.getPixels());
			}
			return WelberelFPImage.toGray(ImageIO.read(new ByteArrayInputStream(wsqData)));
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}
}
