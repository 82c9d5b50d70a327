/*
 * Checks that a Barcode keeps every field after a write to and read from a Parcel. It also checks
 * that getFormatString names each single format, while OneD and UNKNOWN both yield "Unknown".
 */
package com.talreren.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
	@Test
	public void travelsThroughParcel() {
		Barcode barcode = new Barcode();
		barcode.format = Barcode.EAN_13;
		barcode.formatString = "EAN-13";
		barcode.displayValue = "4006381333931";
		barcode.rawValue = new byte[] { 4, 0, 6 };
		barcode.cornerPoints = new Point[] { new Point(1, 2), new Point(30, 2), new Point(30, 20), new Point(1, 20) };
		barcode.boundingBox = new Rect(1, 2, 30, 20);
		Parcel parcel = Parcel.obtain();
		barcode.writeToParcel(parcel, 0);
		// Rewinds to the start so createFromParcel reads what was just written rather than
		// starting past the end.
		parcel.setDataPosition(0);
		Barcode copy = Barcode.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(barcode.format, copy.format);
		assertEquals(barcode.formatString, copy.formatString);
		assertEquals(barcode.displayValue, copy.displayValue);
		assertArrayEquals(barcode.rawValue, copy.rawValue);
		// Points and Rect are compared by value, so the copy needs equal objects, not the same
		// ones.
		assertArrayEquals(barcode.cornerPoints, copy.cornerPoints);
		assertEquals(barcode.boundingBox, copy.boundingBox);
	}

	@Test
	public void namesSingleFormatsOnly() {
		long[] formats = { Barcode.CODE_39, Barcode.CODE_128, Barcode.CODE_93, Barcode.CODABAR, Barcode.ITF,
				Barcode.EAN_13, Barcode.EAN_8, Barcode.UPC_A, Barcode.UPC_E, Barcode.INDUSTRIAL_25,
				Barcode.QR_CODE, Barcode.PDF417, Barcode.DATAMATRIX, Barcode.OneD, Barcode.UNKNOWN };
		String[] names = { "Code 39", "Code 128", "Code 93", "Codabar", "Interleaved 2 of 5",
				"EAN-13", "EAN-8", "UPC-A", "UPC-E", "Industrial 2 of 5",
				"QRCode", "PDF417", "DataMatrix", "Unknown", "Unknown" };
		// formats and names pair up by index, so both arrays must stay the same length and order.
		for (int i = 0; i < formats.length; i++)
			assertEquals(names[i], Barcode.getFormatString(formats[i]));
	}
}
