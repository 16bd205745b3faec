#include <jni.h>

/*
 * Motion detection on the luma plane of a camera frame (natives of
 * org.me.preview.camera.MotionDetection).
 *
 * The reference is kept by the caller in an int array, one int a pixel of the
 * whole frame (index y * width + x). A pixel holding a reference carries the
 * REFERENCE bit over its filtered luma; a zero int means no reference, so an
 * array the caller zeroes starts a fresh reference and reports no motion.
 */

/* Marks a pixel that holds a reference luma */
#define REFERENCE 0x100

/* Most strips a region is cut into */
#define SECTORS_MAX 10

/* Luma after the contrast filter */
static int mFilter[256];

/* Contrast the filter was made for, -1 while none is made */
static int mPrepared = -1;

/* Counters of the last detector pass */
static jlong mDifferent = 0;
static jlong mTotal = 0;
static jlong mEmpty = 0;

/*
 * Contrast correction around mid grey. 100 (high) stretches by about 2.27, so a
 * luma step of 15 becomes 34; 1 (low) leaves the luma almost as it is.
 */
static void makeFilter(int contrast)
{
	int i, value;
	double factor;

	if (contrast > 255)
		contrast = 255;
	if (contrast < -255)
		contrast = -255;
	factor = (259.0 * (contrast + 255)) / (255.0 * (259 - contrast));
	for (i = 0; i < 256; i++) {
		value = (int) (factor * (i - 128) + 128.5);
		if (value < 0)
			value = 0;
		if (value > 255)
			value = 255;
		mFilter[i] = value;
	}
	mPrepared = contrast;
}

JNIEXPORT void JNICALL Java_org_me_preview_camera_MotionDetection_prepare(JNIEnv *env, jclass clazz, jint contrast)
{
	makeFilter(contrast);
}

JNIEXPORT jlong JNICALL Java_org_me_preview_camera_MotionDetection_different(JNIEnv *env, jclass clazz)
{
	return mDifferent;
}

JNIEXPORT jlong JNICALL Java_org_me_preview_camera_MotionDetection_total(JNIEnv *env, jclass clazz)
{
	return mTotal;
}

JNIEXPORT jlong JNICALL Java_org_me_preview_camera_MotionDetection_empty(JNIEnv *env, jclass clazz)
{
	return mEmpty;
}

/*
 * Compares the luma inside the region x0..x1, y0..y1 (right and bottom edges
 * excluded) with the reference, then stores the frame as the new reference.
 * A pixel differs when its filtered luma moved by more than threshold. With
 * sectors (2 to 10) the region is cut into that many upright strips; the share
 * of changed pixels that every strip shows at once (the whole scene, as when a
 * light goes on) is taken off each strip, so only what changed in some strips
 * and not in others (a foreground object) is counted.
 */
JNIEXPORT void JNICALL Java_org_me_preview_camera_MotionDetection_detector(JNIEnv *env, jclass clazz, jbyteArray bytes, jintArray data, jint x0, jint y0, jint x1, jint y1, jint width, jint height, jint threshold, jint contrast, jint sectors)
{
	jlong changed[SECTORS_MAX];
	jlong compared[SECTORS_MAX];
	jlong total = 0, empty = 0, different = 0;
	double common = 1.0, share;
	jbyte *frame;
	jint *reference;
	int x, y, s, luma, old, step, regionWidth;

	mDifferent = 0;
	mTotal = 0;
	mEmpty = 0;

	if (contrast != mPrepared)
		makeFilter(contrast);

	if (x0 < 0)
		x0 = 0;
	if (y0 < 0)
		y0 = 0;
	if (x1 > width)
		x1 = width;
	if (y1 > height)
		y1 = height;
	if (x1 <= x0 || y1 <= y0)
		return;
	/* Both arrays must hold the whole luma plane */
	if ((*env)->GetArrayLength(env, bytes) < (jsize) width * height || (*env)->GetArrayLength(env, data) < (jsize) width * height)
		return;

	regionWidth = x1 - x0;
	if (sectors < 2)
		sectors = 1;
	if (sectors > SECTORS_MAX)
		sectors = SECTORS_MAX;
	if (sectors > regionWidth)
		sectors = regionWidth;
	for (s = 0; s < sectors; s++) {
		changed[s] = 0;
		compared[s] = 0;
	}

	frame = (*env)->GetPrimitiveArrayCritical(env, bytes, NULL);
	if (frame == NULL)
		return;
	reference = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	if (reference == NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, bytes, frame, JNI_ABORT);
		return;
	}

	for (y = y0; y < y1; y++) {
		jbyte *row = frame + (long) y * width;
		jint *keep = reference + (long) y * width;
		for (x = x0; x < x1; x++) {
			luma = mFilter[(unsigned char) row[x]];
			old = keep[x];
			total++;
			if (old & REFERENCE) {
				s = (int) ((long) (x - x0) * sectors / regionWidth);
				empty++;
				compared[s]++;
				step = luma - (old & 0xff);
				if (step > threshold || -step > threshold)
					changed[s]++;
			}
			keep[x] = luma | REFERENCE;
		}
	}

	(*env)->ReleasePrimitiveArrayCritical(env, data, reference, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, bytes, frame, JNI_ABORT);

	if (sectors > 1) {
		/* The least share of changed pixels among the strips is seen in all of them */
		for (s = 0; s < sectors; s++) {
			if (compared[s] > 0) {
				share = (double) changed[s] / (double) compared[s];
				if (share < common)
					common = share;
			}
		}
		for (s = 0; s < sectors; s++) {
			jlong own = changed[s] - (jlong) (common * compared[s] + 0.5);
			if (own > 0)
				different += own;
		}
	} else {
		different = changed[0];
	}

	mDifferent = different;
	mTotal = total;
	mEmpty = empty;
}
