package com.talreren.barcode;

/**
 * Receives the result of an asynchronous read on the worker thread.
 */
public interface FinishCallback {
	void onFinish(ReadResult result);
}
