/*
 * Runs each BarcodeReader read overload against bad input and checks the error code and message it
 * returns. A read that passes every input check ends in assertRefused. The file tests cover a
 * missing file, an unsupported type and accepted types. The bitmap tests cover null and the pixel
 * configs, and the buffer tests cover null and invalid dimensions. The async tests repeat some of
 * these cases through onWorker to show the same results arrive on another thread.
 */
package com.talreren.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The read jobs through BarcodeReader and the stand-in engine, whose licence check refuses every key:
 * a read that reaches the engine reports DBRERR_LICENSE_INVALID.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderTest {
	/**
	 * Gives each test an empty directory that is deleted afterwards, so written images and the
	 * missing "none.png" can't clash between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final BarcodeReader reader = new BarcodeReader("any key");

	/**
	 * Every result checked here, refused reads included, must carry a null barcodes array.
	 */
	private static void assertResult(int errorCode, String errorString, ReadResult result) {
		assertEquals(errorCode, result.errorCode);
		assertEquals(errorString, result.errorString);
		assertNull(result.barcodes);
	}

	private static void assertRefused(ReadResult result) {
		assertResult(BarcodeReader.DBRERR_LICENSE_INVALID, "License is invalid.", result);
	}

	/**
	 * Writes a real 8x8 image in the given ImageIO format, so the reader gets a file whose content
	 * matches its extension.
	 */
	private String image(String name, String type) throws Exception {
		File file = folder.newFile(name);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), type, file);
		return file.getPath();
	}

	@Test
	public void readsFileByItsType() throws Exception {
		// The missing file fails first as not found, while "a.txt" exists but is rejected by its
		// extension.
		assertResult(BarcodeReader.DBRERR_FILE_NOT_FOUND, "File is not found.",
				reader.readSingle(new File(folder.getRoot(), "none.png").getPath(), Barcode.UNKNOWN));
		assertResult(BarcodeReader.DBRERR_FILETYPE_NOT_SUPPORTED, "File type is not supported yet.",
				reader.readSingle(folder.newFile("a.txt").getPath(), Barcode.UNKNOWN));
		// The upper-case ".PNG" still reaches the engine, so the extension match ignores case.
		assertRefused(reader.readSingle(image("a.PNG", "png"), Barcode.UNKNOWN));
		assertRefused(reader.readSingle(image("a.gif", "gif"), Barcode.QR_CODE));
	}

	@Test
	public void readsBitmapOfAcceptedConfig() {
		assertResult(BarcodeReader.DBRERR_NULL_POINTER, "The object isn't set to an instance.",
				reader.readSingle((Bitmap) null, Barcode.UNKNOWN));
		// ALPHA_8 and ARGB_4444 are rejected as invalid formats, while ARGB_8888 on the next line
		// gets through.
		for (Bitmap.Config config : new Bitmap.Config[] { Bitmap.Config.ALPHA_8, Bitmap.Config.ARGB_4444 })
			assertResult(BarcodeReader.DBRERR_IMAGE_FORMAT_INVALID, "Image format is invalid.",
					reader.readSingle(Bitmap.createBitmap(8, 8, config), Barcode.UNKNOWN));
		assertRefused(reader.readSingle(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Barcode.UNKNOWN));
	}

	@Test
	public void readsBufferAndRectOfValidSize() {
		// NV21 holds 8*8 = 64 luma bytes plus half as many chroma bytes, 96 in all.
		byte[] nv21 = new byte[8 * 8 * 3 / 2];
		String nullPointer = "The object isn't set to an instance.";
		String invalid = "Parameter(s) is not valid.";
		assertResult(BarcodeReader.DBRERR_NULL_POINTER, nullPointer, reader.readSingle(null, 8, 8, Barcode.UNKNOWN));
		// Zero width is invalid, and 8 by 13 would need 8*13*3/2 = 156 bytes, more than the 96
		// supplied.
		assertResult(BarcodeReader.DBRERR_PARAMETER_INVALID, invalid, reader.readSingle(nv21, 0, 8, Barcode.UNKNOWN));
		assertResult(BarcodeReader.DBRERR_PARAMETER_INVALID, invalid, reader.readSingle(nv21, 8, 13, Barcode.UNKNOWN));
		assertRefused(reader.readSingle(nv21, 8, 8, Barcode.UNKNOWN));

		// readSingleRect takes width and height before the format and the four rect values, so the
		// cases below vary those two.
		assertResult(BarcodeReader.DBRERR_NULL_POINTER, nullPointer, reader.readSingleRect(null, 8, 8, Barcode.UNKNOWN, 0, 0, 4, 4));
		assertResult(BarcodeReader.DBRERR_PARAMETER_INVALID, invalid, reader.readSingleRect(nv21, 8, 0, Barcode.UNKNOWN, 0, 0, 4, 4));
		assertResult(BarcodeReader.DBRERR_PARAMETER_INVALID, invalid, reader.readSingleRect(nv21, 13, 8, Barcode.UNKNOWN, 0, 0, 4, 4));
		// A 4x4 rect at (2,2) lies inside the 8x8 frame.
		assertRefused(reader.readSingleRect(nv21, 8, 8, Barcode.UNKNOWN, 2, 2, 4, 4));
	}

	/**
	 * Runs one async read and returns the result passed to its callback. If the callback runs on
	 * the calling thread, the assertion throws before complete, so get times out instead of
	 * returning.
	 */
	private ReadResult onWorker(Consumer<FinishCallback> read) throws Exception {
		Thread caller = Thread.currentThread();
		CompletableFuture<ReadResult> done = new CompletableFuture<>();
		read.accept(result -> {
			assertNotSame(caller, Thread.currentThread());
			done.complete(result);
		});
		return done.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void readsAsyncOnWorkerThread() throws Exception {
		byte[] nv21 = new byte[8 * 8 * 3 / 2];
		assertResult(BarcodeReader.DBRERR_FILE_NOT_FOUND, "File is not found.",
				onWorker(callback -> reader.readSingleAsync("none.png", Barcode.UNKNOWN, callback)));
		assertResult(BarcodeReader.DBRERR_NULL_POINTER, "The object isn't set to an instance.",
				onWorker(callback -> reader.readSingleAsync((Bitmap) null, Barcode.UNKNOWN, callback)));
		assertRefused(onWorker(callback -> reader.readSingleAsync(nv21, 8, 8, Barcode.UNKNOWN, callback)));
		assertResult(BarcodeReader.DBRERR_PARAMETER_INVALID, "Parameter(s) is not valid.",
				onWorker(callback -> reader.readSingleRectAsync(nv21, 8, 13, Barcode.UNKNOWN, 2, 2, 4, 4, callback)));
		// A null buffer reports null pointer even when paired with an empty rect.
		assertResult(BarcodeReader.DBRERR_NULL_POINTER, "The object isn't set to an instance.",
				onWorker(callback -> reader.readSingleRectAsync(null, 8, 8, Barcode.UNKNOWN, 0, 0, 0, 0, callback)));
	}
}
