/*
 * Barcode holds one decoded barcode and carries it across process boundaries through a Parcel. It
 * stores a single-bit format flag, the name of that format, the display text, the raw bytes, the
 * corner points and the bounding box. The format constants are single bits that callers can OR
 * together into a mask. writeToParcel and readFromParcel must keep the same field order, because a
 * Parcel is read back by position. CREATOR builds an empty instance and fills it through
 * readFromParcel.
 */
package com.talreren.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
	public static final long CODE_39                    = 0x0000000000000001L;
	public static final long CODE_128                   = 0x0000000000000002L;
	public static final long CODE_93                    = 0x0000000000000004L;
	public static final long CODABAR                    = 0x0000000000000008L;
	public static final long ITF                        = 0x0000000000000010L;
	public static final long EAN_13                     = 0x0000000000000020L;
	public static final long EAN_8                      = 0x0000000000000040L;
	public static final long UPC_A                      = 0x0000000000000080L;
	public static final long UPC_E                      = 0x0000000000000100L;
	public static final long INDUSTRIAL_25              = 0x0000000000000200L;
	/**
	 * OneD is the OR of the ten bits 0x001 through 0x200, so it covers every one-dimensional
	 * format above.
	 */
	public static final long OneD                       = 0x00000000000003FFL;
	public static final long QR_CODE                    = 0x0000000004000000L;
	public static final long PDF417                     = 0x0000000002000000L;
	public static final long DATAMATRIX                 = 0x0000000008000000L;

	/**
	 * Equals OneD | PDF417 | QR_CODE | DATAMATRIX (0x3FF | 0x2000000 | 0x4000000 | 0x8000000),
	 * which sets every format bit defined here.
	 */
	public static final long UNKNOWN                    = 0x000000000E0003FFL;

	/**
	 * Compares with ==, so a combined mask such as OneD or UNKNOWN falls through to "Unknown".
	 */
	static String getFormatString(long format)
	{
		String fmt = "Unknown";
		if (format == CODE_39)
			fmt = "Code 39";
		else if (format == CODE_128)
			fmt = "Code 128";
		else if (format == CODE_93)
			fmt = "Code 93";
		else if (format == QR_CODE)
			fmt = "QRCode";
		else if (format == CODABAR)
			fmt = "Codabar";
		else if (format == EAN_13)
			fmt = "EAN-13";
		else if (format == EAN_8)
			fmt = "EAN-8";
		else if (format == UPC_A)
			fmt = "UPC-A";
		else if (format == UPC_E)
			fmt = "UPC-E";
		else if (format == ITF)
			fmt = "Interleaved 2 of 5";
		else if (format == INDUSTRIAL_25)
			fmt = "Industrial 2 of 5";
		else if (format == PDF417)
			fmt = "PDF417";
		else if (format == DATAMATRIX)
			fmt = "DataMatrix";
		return fmt;
	}

	public long format;
	public String formatString;
	public String displayValue;
	public byte[] rawValue;
	public Point[] cornerPoints;
	public Rect boundingBox;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(format);
		dest.writeString(formatString);
		dest.writeString(displayValue);
		// The length is written ahead of the bytes so that readFromParcel can size its array, and
		// rawValue must not be null here.
		dest.writeInt(rawValue.length);
		dest.writeByteArray(rawValue);
		dest.writeTypedArray(cornerPoints, flags);
		dest.writeParcelable(boundingBox, flags);
	}

	public void readFromParcel(Parcel in) {
		format = in.readLong();
		formatString = in.readString();
		displayValue = in.readString();
		// Reads that leading length to allocate the array before readByteArray fills it.
		rawValue = new byte[in.readInt()];
		in.readByteArray(rawValue);
		cornerPoints = in.createTypedArray(Point.CREATOR);
		boundingBox = in.readParcelable(Rect.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<Barcode> CREATOR =  new Parcelable.Creator<Barcode>() {
	    public Barcode createFromParcel(Parcel in) {
	        Barcode barcode = new Barcode();
	        barcode.readFromParcel(in);
	        return barcode;
	    }

	    public Barcode[] newArray(int size) {
	        return new Barcode[size];
	    }
	};
}
