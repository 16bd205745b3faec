#include <jni.h>

/*
 * NV21 to ARGB for org.me.media.FrameSaver: the luma plane is followed by one
 * V,U pair for each 2x2 block of pixels. The colours are written into the
 * Bitmap through its Java setPixels, as the host has no native bitmap access.
 */

static int clamp(int value)
{
	if (value < 0)
		return 0;
	if (value > 262143)
		return 262143;
	return value;
}

JNIEXPORT void JNICALL Java_org_me_media_FrameSaver_yuvToArgbBitmap(JNIEnv *env, jclass clazz, jbyteArray buffer, jobject bitmap, jint width, jint height)
{
	jintArray pixels;
	jint *argb;
	jbyte *nv21;
	jclass bitmapClass;
	jmethodID setPixels;
	long frameSize = (long) width * height;
	long chromaRow = width + (width & 1);
	int i, j, y, u = 0, v = 0, r, g, b, luma;

	if (width <= 0 || height <= 0)
		return;
	if ((*env)->GetArrayLength(env, buffer) < frameSize + ((height + 1) / 2) * chromaRow) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "NV21 buffer smaller than the frame");
		return;
	}

	bitmapClass = (*env)->GetObjectClass(env, bitmap);
	setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
	if (setPixels == NULL)
		return;
	pixels = (*env)->NewIntArray(env, (jsize) frameSize);
	if (pixels == NULL)
		return;

	argb = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
	nv21 = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
	if (argb != NULL && nv21 != NULL) {
		for (j = 0; j < height; j++) {
			long out = (long) j * width;
			long uv = frameSize + (long) (j >> 1) * chromaRow;
			for (i = 0; i < width; i++, out++) {
				/* BT.601 video range in 10 bit fixed point */
				luma = ((int) (unsigned char) nv21[out]) - 16;
				if (luma < 0)
					luma = 0;
				if ((i & 1) == 0) {
					v = ((int) (unsigned char) nv21[uv++]) - 128;
					u = ((int) (unsigned char) nv21[uv++]) - 128;
				}
				y = 1192 * luma;
				r = clamp(y + 1634 * v);
				g = clamp(y - 833 * v - 400 * u);
				b = clamp(y + 2066 * u);
				argb[out] = (jint) (0xff000000u | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff));
			}
		}
	}
	if (nv21 != NULL)
		(*env)->ReleasePrimitiveArrayCritical(env, buffer, nv21, JNI_ABORT);
	if (argb != NULL)
		(*env)->ReleasePrimitiveArrayCritical(env, pixels, argb, 0);
	if (argb == NULL || nv21 == NULL)
		return;

	(*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, width, 0, 0, width, height);
	(*env)->DeleteLocalRef(env, pixels);
}
