package com.welberel.biosol.example;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import com.welberel.biosol.BioLibrary;
import com.welberel.biosol.CaptureAdapter;
import com.welberel.biosol.CaptureEvent;
import com.welberel.biosol.WelberelFPBase;
import com.welberel.biosol.WelberelFPCapture;
import com.welberel.biosol.WelberelFPCapture.OperationMode;

/**
 * Shows the first sensor in a window, bound to a fingerprint base in a local file.
 * Arguments: the base's file, then a code to enrol each captured finger under it; without a
 * code, each captured finger is identified.
 */
public class FingerprintExample
{
	public static void main(String[] args)
	{
		// The library's classes load the native library when first used.
		WelberelFPBase base = new WelberelFPBase();
		System.out.println("Native library: " + BioLibrary.getVersion());
		// The base's file must be given as the first argument; without it this line throws before
		// anything is active.
		base.setServerAddress("local:" + args[0]);
		base.setActive(true);
		if (WelberelFPCapture.getSensorCount() == 0)
		{
			System.out.println("No sensor found");
			base.setActive(false);
			return;
		}

		String code = args.length > 1 ? args[1] : null;
		WelberelFPCapture capture = new WelberelFPCapture();
		capture.setSensorIndex(0);
		capture.setBase(base);
		capture.addCaptureListener(new CaptureAdapter()
		{
			@Override
			public void endCapture(CaptureEvent e)
			{
				if (code != null && e.captureOK)
					System.out.println("Enrolled " + code + " as id " + capture.enroll(code, -1));
			}

			@Override
			public void recognized(CaptureEvent e)
			{
				System.out.println("Recognized id " + e.id + ", code " + e.code);
			}

			@Override
			public void notRecognized(CaptureEvent e)
			{
				System.out.println("Not recognized");
			}
		});
		capture.setOperationMode(code != null ? OperationMode.Enrollment : OperationMode.Identification);

		// Swing components are built and shown on the event dispatch thread.
		EventQueue.invokeLater(() ->
		{
			JFrame frame = new JFrame("Sensor " + capture.getSensorSerialNumber());
			frame.add(capture);
			frame.setSize(320, 440);
			// Dispose rather than exit, so that windowClosed below runs and shuts down the sensor
			// and the base.
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					// The sensor stops before the base is closed, so no capture reaches an
					// inactive base.
					capture.setOperationMode(OperationMode.Inactive);
					base.setActive(false);
				}
			});
			frame.setVisible(true);
		});
	}
}
