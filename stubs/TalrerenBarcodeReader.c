/*
 * Stand-in for the maker's native decoding engine, libTalrerenBarcodeReader, which can't be had
 * here. It holds only the five native methods of BarcodeReader. The engine's licence check stays
 * in force: no key is accepted, so every read stops at DBRERR_LICENSE_INVALID and no decoding
 * code stands behind it.
 */
#include <jni.h>

#define DBRERR_LICENSE_INVALID -10003

static jobject refuse(JNIEnv *env, jobject result)
{
	jclass cls = (*env)->GetObjectClass(env, result);
	jfieldID errorCode = (*env)->GetFieldID(env, cls, "errorCode", "I");
	(*env)->SetIntField(env, result, errorCode, DBRERR_LICENSE_INVALID);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_talreren_barcode_BarcodeReader_nativeInitLicense(JNIEnv *env, jobject self, jstring licenseKey)
{
	return DBRERR_LICENSE_INVALID;
}

JNIEXPORT jobject JNICALL Java_com_talreren_barcode_BarcodeReader_nativeReadFile(JNIEnv *env, jobject self, jstring filename, jlong barcodeFormat, jobject result)
{
	return refuse(env, result);
}

JNIEXPORT jobject JNICALL Java_com_talreren_barcode_BarcodeReader_nativeRead(JNIEnv *env, jobject self, jbyteArray buffer, jint width, jint height, jint format, jlong barcodeFormat, jint mode, jint zoomFactor, jobject result)
{
	return refuse(env, result);
}

JNIEXPORT jobject JNICALL Java_com_talreren_barcode_BarcodeReader_nativeReadRect(JNIEnv *env, jobject self, jbyteArray buffer, jint width, jint height, jint format, jlong barcodeFormat, jint mode, jint zoomFactor, jint iRectLeft, jint iRectTop, jint iRectWidth, jint iRectHeight, jobject result)
{
	return refuse(env, result);
}

JNIEXPORT jboolean JNICALL Java_com_talreren_barcode_BarcodeReader_nativeIsPremultiplied(JNIEnv *env, jobject self, jobject bitmap)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID isPremultiplied = (*env)->GetMethodID(env, cls, "isPremultiplied", "()Z");
	return (*env)->CallBooleanMethod(env, bitmap, isPremultiplied);
}
