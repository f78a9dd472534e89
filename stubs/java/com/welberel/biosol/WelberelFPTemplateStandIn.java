package com.welberel.biosol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import com.machinezoo.fingerprintio.ansi378v2004.Ansi378v2004Minutia;

/**
 * Stand-in for the vendor's native library nkbiosoljava: WelberelFPTemplate's native calls.
 * Minutiae are read, in pixels, from the template's ANSI INCITS 378-2004 form.
 */
final class WelberelFPTemplateStandIn
{
	private static List<Ansi378v2004Minutia> minutiae(WelberelFPTemplate template)
	{
		return WelberelFPBaseStandIn.minutiae(WelberelFPBaseStandIn.decode(template));
	}

	static int getMinutiaeCount(WelberelFPTemplate template)
	{
		return minutiae(template).size();
	}

	static WelberelFPMinutia getMinutiaPoint(WelberelFPTemplate template, int index)
	{
		Ansi378v2004Minutia minutia = minutiae(template).get(index);
		WelberelFPMinutia point = new WelberelFPMinutia();
		point.x = minutia.positionX;
		point.y = minutia.positionY;
		return point;
	}

	/** Writes the data, as Base64 text when encode is set; returns the bytes written. */
	static int exportToFile(WelberelFPTemplate template, String filePath, boolean encode)
	{
		byte[] bytes = encode ? Base64.getEncoder().encode(template.data) : template.data;
		try
		{
			Files.write(Paths.get(filePath), bytes);
		}
		catch (IOException e)
		{
			throw new WelberelFPException(e);
		}
		return bytes.length;
	}
}
