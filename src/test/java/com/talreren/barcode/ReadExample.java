package com.talreren.barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric as the host app:
 * mvn -q test -Dtest=ReadExample -Dlicense=KEY -Dimages=a.png,b.gif
 * It prints one line for each image: the path, the error code and message, and each barcode found.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadExample {
	@Test
	public void read() {
		BarcodeReader reader = new BarcodeReader(System.getProperty("license", ""));
		for (String path : System.getProperty("images", "").split(",")) {
			if (path.isEmpty())
				continue;
			ReadResult result = reader.readSingle(path, Barcode.UNKNOWN);
			StringBuilder line = new StringBuilder(path + ": " + result.errorCode + " " + result.errorString);
			if (result.barcodes != null) {
				for (Barcode barcode : result.barcodes)
					line.append(" [" + barcode.formatString + "] " + barcode.displayValue);
			}
			System.out.println(line);
		}
	}
}
