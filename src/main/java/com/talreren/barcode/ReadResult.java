package com.talreren.barcode;

/**
 * The outcome of one read with public fields: an error code, its message, and the barcodes found.
 */
public class ReadResult {
	public int errorCode;
	public String errorString;
	public Barcode[] barcodes;
}
