package com.talreren.barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class BarcodeReader {
	/**
	 * The operation was successful.
	 */    
	public static final int DBR_OK                                    = 0;
	/**
	 * Unknown error.
	 */    
	public static final int DBRERR_UNKNOWN                            = -10000;
	/**
	 * Not enough memory.
	 */    
	public static final int DBRERR_NOMEMORY                           = -10001;
	/**
	 * The object isn't set to an instance.
	 */    
	public static final int DBRERR_NULL_POINTER                       = -10002;
	/**
	 * License is invalid.
	 */    
	public static final int DBRERR_LICENSE_INVALID                    = -10003;
	/**
	 * License is expired.
	 */    
	public static final int DBRERR_LICENSE_EXPIRED                    = -10004;
	/**
	 * File is not found.
	 */    
	public static final int DBRERR_FILE_NOT_FOUND                     = -10005;   
	/**
	 * File type is not supported.
	 */    
	public static final int DBRERR_FILETYPE_NOT_SUPPORTED             = -10006;
	/**
	 * Index is invalid.
	 */    
	public static final int DBRERR_INDEX_INVALID                      = -10008;
	/**
	 * Barcode format is invalid.
	 */    
	public static final int DBRERR_BARCODE_FORMAT_INVALID             = -10009;
	/**
	 * Image format is invalid.
	 */    
	public static final int DBRERR_IMAGE_FORMAT_INVALID               = -11000;
	/**
	 * Parameter(s) is not valid.
	 */    
	public static final int DBRERR_PARAMETER_INVALID                  = -11001;

	
	private static final String TAG = "TalrerenBarcodeReader";
	
	private static int ARGB_8888 = 0;
	private static int ARGB_8888_Premultiplied = 1;
	private static int RGB_565 = 2;
	private static int NV21 = 3;
	private static int GRAY = 4;

	/**
	 * Returns a power-of-two shrink factor, or 1 when the image fits. The needed memory is taken
	 * as 2.5 times stride*height and compared with maxMemory minus the used heap (totalMemory
	 * minus freeMemory). The linear factor is the square root of that ratio. When it exceeds 1,
	 * it is raised to at least the longer side divided by 3200, then rounded up to a power of
	 * two, at most 2^30. Example: 4000x3000 at stride 16000
	 * needs 120,000,000 bytes; with 30,000,000 free the factor is sqrt(4) = 2, the floor is 1.25,
	 * and the result is 2.
	 */
	private int calcZoomFactor(int width, int height, int stride) {
		int factor = 1;
   		long max = Runtime.getRuntime().maxMemory();
   		long total = Runtime.getRuntime().totalMemory();
   		long free = max - total + Runtime.getRuntime().freeMemory();
		int len = stride * height;
		// len*2 + len/2 gives 2.5 times len.
		len = (len << 1) + (len >> 1);
		double ratio = 1.0 * len / free;
		ratio = Math.sqrt(ratio);
		if (ratio > 1) {
			int longerSide = width;
			if (height > width)
				longerSide = height;
			double rSizeLimit = 1.0 * longerSide / 3200;
			if (ratio < rSizeLimit)
				ratio = rSizeLimit;
			while (true) {
				if (ratio <= factor || factor == 1 << 30)
					break;
				else
					factor <<= 1;
			}
		}
		return factor;
	}

	public BarcodeReader(String licenseKey) {
		nativeInitLicense(licenseKey);
	}
	
	/**
	 * Gets the result.
	 * @param filename	The full path of an image file on disk.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 */
	public ReadResult readSingle(String filename, long barcodeFormat) {
		ReadResult result = new ReadResult();
		result.errorCode = DBR_OK;
		result.errorString = getErrorString(result.errorCode);
		File f = new File(filename);
		if (!f.exists())
		{
			result.errorCode = DBRERR_FILE_NOT_FOUND;
			result.errorString = getErrorString(result.errorCode);
			return result;
		}
		// The extension check ignores case. GIF files go to the native reader by path. JPEG and
		// PNG are decoded to a Bitmap here.
		if (filename.toLowerCase().endsWith(".gif")) {
			Barcode barcode = nativeReadFile(filename, barcodeFormat, result);
			if (barcode != null) {
				result.barcodes = new Barcode[1];
				barcode.formatString = Barcode.getFormatString(barcode.format);
				result.barcodes[0] = barcode;
			}
			result.errorString = getErrorString(result.errorCode);
		}
		else if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg") || filename.toLowerCase().endsWith(".png")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass only reads outWidth and outHeight and returns no pixels. The stride
			// assumes 4 bytes per pixel.
			options.inJustDecodeBounds = true;
		    Bitmap bMap = BitmapFactory.decodeFile(filename, options);
		    int width = options.outWidth;
		    int height = options.outHeight;
		    int stride = width*4;
		    int zoomFactor = calcZoomFactor(width, height, stride);
		    if (zoomFactor > 1)
		    {
		    	// Callers of every path get DBRERR_NOMEMORY when more than a 16x shrink would be
		    	// needed.
		    	if (zoomFactor > 16)
		    	{
		    		result.errorCode = DBRERR_NOMEMORY;
					result.errorString = getErrorString(result.errorCode);
					return result;
		    	}

		    	width /= zoomFactor;
		    	height /= zoomFactor;
		    	options = new BitmapFactory.Options();
		    	// zoomFactor is always a power of two, so it can be used directly as the sample
		    	// size.
		    	options.inSampleSize = zoomFactor;
		    	bMap = BitmapFactory.decodeFile(filename, options);
		    }
		    else
		    {
		    	bMap = BitmapFactory.decodeFile(filename);
		    }
		    // The Bitmap result replaces the one built above. A failed decode gives a null bitmap,
		    // which returns DBRERR_NULL_POINTER.
		    result = readSingle(bMap, barcodeFormat);
		    if (bMap != null)
		    	bMap.recycle();
		}
		else {
			result.errorCode = DBRERR_FILETYPE_NOT_SUPPORTED;
			result.errorString = getErrorString(result.errorCode);
		}
		return result;
	}

	/**
	 * Gets the result.
	 * @param bitmap	A valid Bitmap.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 */
	public ReadResult readSingle(Bitmap bitmap, long barcodeFormat) {
		ReadResult result = new ReadResult();
		result.errorCode = DBR_OK;
		if (bitmap != null)
		{
			int dataFormat = ARGB_8888; 
			Bitmap.Config cfg = bitmap.getConfig();
			// A null config is reported as an invalid image format.
			if(cfg == null)
			{
				result.errorCode = DBRERR_IMAGE_FORMAT_INVALID;
				result.errorString = getErrorString(result.errorCode);
			}
			else
			{
				switch(cfg) 
				{
				case ALPHA_8:
					result.errorCode = DBRERR_IMAGE_FORMAT_INVALID;
					break;
				case ARGB_4444:
					result.errorCode = DBRERR_IMAGE_FORMAT_INVALID;
					break;
				case RGB_565:
					dataFormat = RGB_565;
					break;
				case ARGB_8888:
					// The premultiplied check only runs on API 17 and above. Older devices always
					// send plain ARGB_8888.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
						if (nativeIsPremultiplied(bitmap))
							dataFormat = ARGB_8888_Premultiplied;
					}
					break;
				default:
					result.errorCode = DBRERR_IMAGE_FORMAT_INVALID;
					break;
				}
				if (result.errorCode != DBR_OK) {
					result.errorString = getErrorString(result.errorCode);
					return result;
				}

				int stride = bitmap.getRowBytes();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				int zoomFactor = calcZoomFactor(width, height, stride);
				byte[] pixels = null;
				if (zoomFactor > 1)
				{
					if (zoomFactor > 16)
					{
						result.errorCode = DBRERR_NOMEMORY;
						result.errorString = getErrorString(result.errorCode);
						return result;
					}

					width /= zoomFactor;
					height /= zoomFactor;
					// The scaled copy is reduced to one gray byte per pixel before the native
					// read. dataFormat becomes GRAY below.
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

					stride = scaledBitmap.getRowBytes();
					byte[] scaledPixels = new byte[stride * height];
					ByteBuffer buffer = ByteBuffer.wrap(scaledPixels);
					scaledBitmap.copyPixelsToBuffer(buffer);

					// Downscaled image is converted to 8-bit grayscale
					pixels = new byte[width * height];
					if (scaledBitmap.getConfig() == Bitmap.Config.ARGB_8888)
					{
						for (int y = 0; y < height; y++)
						{
							for (int x = 0; x < width; x++)
							{
								// Bytes 0 to 2 of each 4-byte pixel are read as R, G and B. Byte 3
								// is skipped.
								int r = (scaledPixels[y * stride + x * 4 + 0]) & 0xFF;
								int g = (scaledPixels[y * stride + x * 4 + 1]) & 0xFF;
								int b = (scaledPixels[y * stride + x * 4 + 2]) & 0xFF;
								// The weights add up to 65536, so shifting right by 16 gives a
								// weighted average in the range 0 to 255.
								byte gray = (byte)((r * 19562
										+ g
										* 38550
										+ b
										* 7424) >> 16);

								pixels[y * width + x] = gray;
							}
						}
					}
					else if (scaledBitmap.getConfig() == Bitmap.Config.RGB_565)
					{
						for (int y = 0; y < height; y++)
						{
							for (int x = 0; x < width; x++)
							{
								// Each pixel is two bytes, high byte second. The 5-6-5 fields are
								// widened to 8 bits; for example, a red field of 31 becomes 248.
								short rgb = (short)(scaledPixels[y * stride + x * 2 + 1] << 8 | scaledPixels[y * stride + x * 2] & 0xff);
								int r = ((rgb & 0xF800) >> 11) << 3;
								int g = ((rgb & 0x07E0) >> 5) << 2;
								int b = (rgb & 0x001F) << 3;
								byte gray = (byte)((r * 19562
										+ g
										* 38550
										+ b
										* 7424) >> 16);

								pixels[y * width + x] = gray;
							}
						}
					}
					dataFormat = GRAY;
					scaledBitmap.recycle();
				}
				else
				{
					// The unscaled path sends the raw pixels, including any row padding counted in
					// stride.
					pixels = new byte[stride * height];
					ByteBuffer buffer = ByteBuffer.wrap(pixels);
					bitmap.copyPixelsToBuffer(buffer);
				}

				Barcode barcode = nativeRead(pixels, width, height, dataFormat, barcodeFormat, 0, zoomFactor, result);
				if (barcode != null) {
					result.barcodes = new Barcode[1];
					barcode.formatString = Barcode.getFormatString(barcode.format);
					result.barcodes[0] = barcode;
				}

				result.errorString = getErrorString(result.errorCode);
			}
		}
		else
		{
			result.errorCode = DBRERR_NULL_POINTER;
			result.errorString = getErrorString(result.errorCode);
		}
		return result;
	}

	/**
	 * Gets the result from an image.
	 * @param buffer	A valid byte array.
	 * @param width		The width of the image.
	 * @param height	The height of the image.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 */
	public ReadResult readSingle(byte[] buffer, int width, int height, long barcodeFormat) {
		ReadResult result = new ReadResult();
		result.errorCode = DBR_OK;
		if (buffer != null)
		{
			// width*height is the size of the luminance plane alone. For example, 640x480 needs at
			// least 307,200 bytes.
			if (width <= 0 || height <= 0)
			{
				result.errorCode = DBRERR_PARAMETER_INVALID;
				result.errorString = getErrorString(result.errorCode);
				return result;
			}
			if (width * height > buffer.length)
			{
				result.errorCode = DBRERR_PARAMETER_INVALID;
				result.errorString = getErrorString(result.errorCode);
				return result;
			}
			// The buffer is always treated as NV21 with mode 1 and zoom factor 1. The rectangle
			// bounds are not checked here.
			Barcode barcode = nativeRead(buffer, width, height, NV21, barcodeFormat, 1, 1, result);
			if (barcode != null) {
				result.barcodes = new Barcode[1];
				barcode.formatString = Barcode.getFormatString(barcode.format);
				result.barcodes[0] = barcode;
			}
			result.errorString = getErrorString(result.errorCode);
		}
		else
		{
			result.errorCode = DBRERR_NULL_POINTER;
			result.errorString = getErrorString(result.errorCode);
		}
		return result;
	}

	/**
	 * @param buffer	A valid byte array.
	 * @param width		The width of the image.
	 * @param height	The height of the image.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 * @param iRectLeft	The left position of the rect area.
	 * @param iRectTop	The top position of the rect area.
	 * @param iRectWidth	The width of the rect area.
	 * @param iRectHeight	The height of the rect area.
	 */
	public ReadResult readSingleRect(byte[] buffer, int width, int height, long barcodeFormat, int iRectLeft, int iRectTop, int iRectWidth, int iRectHeight) {
		ReadResult result = new ReadResult();
		result.errorCode = DBR_OK;
		if (buffer != null)
		{
			if (width <= 0 || height <= 0)
			{
				result.errorCode = DBRERR_PARAMETER_INVALID;
				result.errorString = getErrorString(result.errorCode);
				return result;
			}
			if (width * height > buffer.length)
			{
				result.errorCode = DBRERR_PARAMETER_INVALID;
				result.errorString = getErrorString(result.errorCode);
				return result;
			}
			Barcode barcode = nativeReadRect(buffer, width, height, NV21, barcodeFormat, 1, 1, iRectLeft, iRectTop, iRectWidth, iRectHeight, result);
			if (barcode != null) {
				result.barcodes = new Barcode[1];
				barcode.formatString = Barcode.getFormatString(barcode.format);
				result.barcodes[0] = barcode;
			}
			result.errorString = getErrorString(result.errorCode);
		}
		else
		{
			result.errorCode = DBRERR_NULL_POINTER;
			result.errorString = getErrorString(result.errorCode);
		}
		return result;
	}

	/**
	 * Codes without a case, such as DBRERR_UNKNOWN and DBRERR_INDEX_INVALID, map to "Unknown
	 * error".
	 */
	private String getErrorString(int errorCode) {
		String errMsg = "Unknown error";
		switch (errorCode) 
		{
		case DBR_OK:
			errMsg = "Successful.";
			break;

		case DBRERR_NOMEMORY:
			errMsg = "Not enough memory.";
			break;

		case DBRERR_NULL_POINTER:
			errMsg = "The object isn't set to an instance.";
			break;

		case DBRERR_LICENSE_INVALID:
			errMsg = "License is invalid.";
			break;

		case DBRERR_LICENSE_EXPIRED:
			errMsg = "License is expired.";
			break;

		case DBRERR_FILE_NOT_FOUND:
			errMsg = "File is not found.";
			break;

		case DBRERR_FILETYPE_NOT_SUPPORTED:
			errMsg = "File type is not supported yet.";
			break;

		case DBRERR_BARCODE_FORMAT_INVALID:
			errMsg = "Barcode format is invalid.";
			break;

		case DBRERR_IMAGE_FORMAT_INVALID:
			errMsg = "Image format is invalid.";
			break;

		case DBRERR_PARAMETER_INVALID:
			errMsg = "Parameter(s) is not valid.";
			break;

		default:
			break;
		}
		return errMsg;
	}
	
	/**
	 * Gets the result Asynchronously.
	 * @param filename	The full path of an image file on disk.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 * @param finishCallback	A callback interface to return the result.
	 */
	public void readSingleAsync(String filename, long barcodeFormat, FinishCallback finishCallback) {
		// Each async call starts its own thread. The callback runs on that worker thread, not on
		// the calling thread.
		mExecutor.execute(new ReadFileRunnable(filename, barcodeFormat, finishCallback));
	}

	/**
	 * Gets the result Asynchronously.
	 * @param bitmap	A valid Bitmap.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 * @param finishCallback	A callback interface to return the result.
	 */
	public void readSingleAsync(Bitmap bitmap, long barcodeFormat, FinishCallback finishCallback) {
		mExecutor.execute(new ReadBitmapRunnable(bitmap, barcodeFormat, finishCallback));
	}

	/**
	 * Gets the result from an image Asynchronously.
	 * @param buffer	A valid byte array.
	 * @param width		The width of the image.
	 * @param height	The height of the image.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 * @param finishCallback	A callback interface to return the result.
	 */
	public void readSingleAsync(byte[] buffer, int width, int height, long barcodeFormat, FinishCallback finishCallback) {
		mExecutor.execute(new ReadBufferRunnable(buffer, width, height, barcodeFormat, 0, 0, 0, 0, finishCallback));
	}

	/**
	 * @param buffer	A valid byte array.
	 * @param width		The width of the image.
	 * @param height	The height of the image.
	 * @param barcodeFormat	The format of the barcode want to read. 
	 * It could be one format or it could be a combination of several formats.
	 * @param iRectLeft	The left position of the rect area.
	 * @param iRectTop	The top position of the rect area.
	 * @param iRectWidth	The width of the rect area.
	 * @param iRectHeight	The height of the rect area.
	 * @param finishCallback	A callback interface to return the result.
	 */
	public void readSingleRectAsync(byte[] buffer, int width, int height, long barcodeFormat, int iRectLeft, int iRectTop, int iRectWidth, int iRectHeight, FinishCallback finishCallback) {
		mExecutor.execute(new ReadBufferRunnable(buffer, width, height, barcodeFormat, iRectLeft, iRectTop, iRectWidth, iRectHeight, finishCallback));
	}

	/**
	 * No pooling or limit: every task gets a new Thread.
	 */
	private class ThreadPerTaskExecutor implements Executor {
		public void execute(Runnable r) {
			(new Thread(r)).start();
		}
	}

	private ThreadPerTaskExecutor mExecutor = new ThreadPerTaskExecutor();

	private class ReadFileRunnable implements Runnable {
		private FinishCallback mCallback;
		private long mBarcodeFormat;
		private String mFileName;
		public ReadFileRunnable(String filename, long barcodeFormat, FinishCallback finishCallback)
		{
			mBarcodeFormat = barcodeFormat;
			mCallback = finishCallback;
			mFileName = filename;
		}
		public void run()
		{
			ReadResult result = BarcodeReader.this.readSingle(mFileName, mBarcodeFormat);
			if (mCallback != null)
			{
				mCallback.onFinish(result);
			}
			// Dropping the callback and input references after the run releases them while the
			// thread object may still be held.
			mCallback = null;
		}
	}

	private class ReadBitmapRunnable implements Runnable {
		private FinishCallback mCallback;
		private long mBarcodeFormat;
		private Bitmap mBitmap;
		public ReadBitmapRunnable(Bitmap bitmap, long barcodeFormat, FinishCallback finishCallback)
		{
			mBarcodeFormat = barcodeFormat;
			mCallback = finishCallback;
			mBitmap = bitmap;
		}
		public void run()
		{
			ReadResult result = BarcodeReader.this.readSingle(mBitmap, mBarcodeFormat);
			mBitmap = null;
			if (mCallback != null)
			{
				mCallback.onFinish(result);
			}
			mCallback = null;
		}
	}

	private class ReadBufferRunnable implements Runnable {
		private FinishCallback mCallback;
		private long mBarcodeFormat;
		private byte[] mBuffer;
		private int mWidth;
		private int mHeight;
		private int mRectLeft;
		private int mRectTop;
		private int mRectWidth;
		private int mRectHeight;
		public ReadBufferRunnable(byte[] buffer, int width, int height, long barcodeFormat, int rectLeft, int rectTop, int rectWidth, int rectHeight, FinishCallback finishCallback)
		{
			mBarcodeFormat = barcodeFormat;
			mCallback = finishCallback;
			mBuffer = buffer;
			mWidth = width;
			mHeight = height;
			mRectLeft = rectLeft;
			mRectTop = rectTop;
			mRectWidth = rectWidth;
			mRectHeight = rectHeight;
		}
		public void run()
		{
			ReadResult result;
			// A rectangle of all zeros means the whole image. This is why readSingleAsync for a
			// buffer passes zeros, and a rectangle at 0,0 with zero size cannot be requested.
			if (mRectLeft == 0 && mRectTop == 0 && mRectWidth == 0 && mRectHeight == 0)
				result = BarcodeReader.this.readSingle(mBuffer, mWidth, mHeight, mBarcodeFormat);
			else
				result = BarcodeReader.this.readSingleRect(mBuffer, mWidth, mHeight, mBarcodeFormat, mRectLeft, mRectTop, mRectWidth, mRectHeight);
			mBuffer = null;
			if (mCallback != null)
			{
				mCallback.onFinish(result);
			}
			mCallback = null;
		}
	}

	/* native method */
	private native int nativeInitLicense(String licenseKey);
	private native Barcode nativeReadFile(String filename, long barcodeFormat, ReadResult result);
	private native Barcode nativeRead(byte[] buffer, int width, int height, int format, long barcodeFormat, int mode, int zoomFactor, ReadResult result);
	private native Barcode nativeReadRect(byte[] buffer, int width, int height, int format, long barcodeFormat, int mode, int zoomFactor, int iRectLeft, int iRectTop, int iRectWidth, int iRectHeight, ReadResult result);
	private native boolean nativeIsPremultiplied(Bitmap bitmap);

	static {
		// The native library loads when the class is initialised, before the constructor can call
		// nativeInitLicense.
		System.loadLibrary("TalrerenBarcodeReader");
	}
}
