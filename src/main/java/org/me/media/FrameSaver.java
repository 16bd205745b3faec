/*
 * Turns camera frames into JPEG files in a save folder, with optional date stamping, rotation and
 * an EXIF date. The constructor checks any custom date pattern and creates the folder.
 * prepareFrame then allocates the bitmaps, paints and formats sized to the frame, so it must run
 * before any rotating or stamping save. freeFrame releases those bitmaps again. The native
 * yuvToArgbBitmap fills ARGB bitmaps from the raw frame. mFiles collects the paths saved during
 * one camera window and hands them to the media scanner after the last frames.
 */
package org.me.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.NoMedia;
import org.me.preference.PreferenceLoader;
import org.me.preview.camera.CameraWindow;
import org.me.preview.camera.FrameBuffer;
import org.alvivel.detector.R;

public class FrameSaver implements Constant {

    /**
     * Placeholders are time, frame index, frame total and extension; for example time 1000 and
     * frame 2 of 5 gives "1000_2_5.jpg".
     */
    private static final String FILE_NAME_FORMAT = "%s_%d_%d%s";

    private SimpleDateFormat mDateFormat;
    private SimpleDateFormat mExifDateFormat;
    private Bitmap mSource;
    private Bitmap mDestiny;

    private Matrix mBitmapMatrix;
    private Paint mBitmapPaint;
    private Paint mTextPaint;
    private PointF mTextPosition;

    private String mCustomDateFormat = null;
    private String mFolder = null;

    /**
     * Paths saved in the current window; the list is cleared at its first frame and scanned after
     * its last frames.
     */
    private final List<String> mFiles = new ArrayList<>();

    private boolean mInPrint = false;
    private boolean mDoRotate = false;
    private boolean mPrepareRotate = false;
    private boolean mDoExif = false;

    private int mRotation;
    private int mQuality = 100;

    static {
        // A failed load is only logged. Each later native call then throws UnsatisfiedLinkError,
        // which saveFrame catches.
        try {
            System.loadLibrary("image");
        } catch (UnsatisfiedLinkError error) {
            Log.d(MOTION_DETECTOR, "Faild To Load Image Library " + error.getLocalizedMessage());
        }
    }

    public FrameSaver(Context context, boolean print, boolean rotate, boolean prepare, boolean exif, boolean indexGallery, int quality, String format) {
        mInPrint = print;
        mDoRotate = rotate;
        mPrepareRotate = prepare;
        mDoExif = exif;
        mQuality = quality;
        if (format != null) {
            try {
                // The pattern is kept only if it formats the current time to non-empty text. A bad
                // pattern throws here, leaves mCustomDateFormat null, and file names fall back to
                // FILE_NAME_FORMAT.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
                String now = dateFormat.format(System.currentTimeMillis());
                if (!now.isEmpty()) {
                    mCustomDateFormat = format;
                }
            } catch (Exception e) {
                Log.d(MOTION_DETECTOR, "Bad Custom Date Format " + e.getLocalizedMessage());
            }
        }
        createFolder(context, indexGallery);
    }

    public String getFolder() {
        return mFolder;
    }

    public void prepareFrame(Context context, int width, int height, int rotation) {
        mRotation = rotation;
        try {
            // mSource is the target of the native conversion, which every rotating or stamping
            // path uses.
            if (mDoRotate || mPrepareRotate || mInPrint) {
                mSource = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            if (mDoRotate || mPrepareRotate) {
                // Quarter turns swap the sides; for example a 640x480 frame needs a 480x640
                // destination.
                if (mRotation == 90 || mRotation == 270) {
                    mDestiny = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                } else {
                    mDestiny = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                mBitmapPaint = new Paint();
                mBitmapMatrix = new Matrix();
            }
            if (mInPrint) {
                mTextPaint = new Paint();
                mTextPaint.setAntiAlias(true);
                mTextPaint.setColor(Color.WHITE);
                mTextPaint.setTextSize(14);
                mTextPaint.setStrokeWidth(1);
                mTextPaint.setStyle(Paint.Style.STROKE);
                mTextPaint.setShadowLayer(5, 0, 0, Color.BLACK);
                // The offset is 1/60 of each side, plus 14 on y for the text size; a 1280x720
                // frame puts the baseline near (21.3, 26).
                mTextPosition = new PointF((float) width / 60, (float) height / 60 + 14);
                if (mCustomDateFormat != null) {
                    mDateFormat = new SimpleDateFormat(mCustomDateFormat, Locale.getDefault());
                } else {
                    mDateFormat = new SimpleDateFormat(context.getText(R.string.event_datatime_format).toString(), Locale.getDefault());
                }
            } else if (mCustomDateFormat != null) {
                mDateFormat = new SimpleDateFormat(mCustomDateFormat, Locale.getDefault());
            }
            if (mDoExif) {
                // EXIF dates use colon-separated fields; Locale.US keeps the digits ASCII.
                mExifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            }
        } catch (OutOfMemoryError error) {
            Log.d(MOTION_DETECTOR, "Cant Create Frame", error);
        }
    }

    /**
     * Converts the frame into the given bitmap. When rotating, it draws that bitmap into mDestiny
     * and returns mDestiny instead, so prepareFrame must have run with rotate or prepare.
     * Compression here always uses quality 100, not mQuality.
     */
    public Bitmap renderFrame(FrameBuffer buffer, Bitmap bitmap, CameraWindow window, ByteArrayOutputStream stream, boolean rotate, boolean compress) {
        yuvToArgbBitmap(buffer.getFrame(), bitmap, buffer.getWidth(), buffer.getHeight());
        if (rotate) {
            rotateBitmap(bitmap, mDestiny, mRotation);
            if (compress) {
                mDestiny.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
            bitmap = mDestiny;
        } else {
            if (compress) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            }
        }
        return bitmap;
    }

    /**
     * Returns the saved path, or null if the save failed.
     */
    public String saveFrame(Context context, long time, FrameBuffer buffer, CameraWindow window, boolean indexGallery) {
        File destiny = null;

        FileOutputStream stream = null;
        try {
            if (window.isFirstFrame()) {
                mFiles.clear();
            }

            // Names come from the frame time and the frame's position in the window.
            destiny = getFile(time, window.getFrameCount(), window.getFrameTotal());
            stream = new FileOutputStream(destiny);

            if (mInPrint) {
                yuvToArgbBitmap(buffer.getFrame(), mSource, buffer.getWidth(), buffer.getHeight());
                Canvas canvas;
                // rotateBitmap returns a canvas on mDestiny, so the stamp is drawn after rotation
                // and reads upright in the saved image.
                if (mDoRotate) {
                    canvas = rotateBitmap(mSource, mDestiny, mRotation);
                } else {
                    canvas = new Canvas(mSource);
                }
                canvas.drawText(mDateFormat.format(time), mTextPosition.x, mTextPosition.y, mTextPaint);
                if (mDoRotate) {
                    mDestiny.compress(Bitmap.CompressFormat.JPEG, mQuality, new BufferedOutputStream(stream, 8192));
                } else {
                    mSource.compress(Bitmap.CompressFormat.JPEG, mQuality, new BufferedOutputStream(stream, 8192));
                }
            } else {
                if (mDoRotate) {
                    yuvToArgbBitmap(buffer.getFrame(), mSource, buffer.getWidth(), buffer.getHeight());
                    rotateBitmap(mSource, mDestiny, mRotation);
                    mDestiny.compress(Bitmap.CompressFormat.JPEG, mQuality, new BufferedOutputStream(stream, 8192));
                } else {
                    // With no stamping and no rotation, the raw NV21 data is compressed directly,
                    // cropped to the buffer's rectangle, and the native converter is skipped.
                    YuvImage yuvImage = new YuvImage(buffer.getFrame(), ImageFormat.NV21, buffer.getWidth(), buffer.getHeight(), null);
                    yuvImage.compressToJpeg(buffer.getRect(), mQuality, new BufferedOutputStream(stream, 8192));
                }
            }
            // A path is recorded only after compression has finished without throwing.
            mFiles.add(destiny.getPath());
        } catch (Exception exception) {
            Log.d(MOTION_DETECTOR, "Exception In Frame Saver", exception);
            destiny = null;
        } catch (UnsatisfiedLinkError error) {
            Log.d(MOTION_DETECTOR, "Error In Frame Saver", error);
            destiny = null;
        } catch (OutOfMemoryError error) {
            Log.d(MOTION_DETECTOR, "Error In Frame Saver", error);
            destiny = null;
        } finally {
            // The stream is closed on every path; a failed save clears destiny, so only a saved
            // frame gets the frame time, the EXIF date and its path returned.
            Implements.closeStream(stream);
            if (destiny != null) {
                destiny.setLastModified(time);
            }
        }

        // EXIF is written after the stream is closed, by reopening the file. A failure here is
        // only logged and the path is still returned.
        if (mDoExif && destiny != null) {
            try {
                String dateTime = mExifDateFormat.format(time);
                ExifInterface exif = new ExifInterface(destiny.getPath());
                exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
                exif.setAttribute("ModifyDate", dateTime);
                exif.saveAttributes();
            } catch (Exception exception) {
                Log.d(MOTION_DETECTOR, "Exception While Addng Exif", exception);
            }
        }

        // The scan covers every path saved in the window, not just this frame.
        if (indexGallery && window.isLastFrames()) {
            MediaScannerConnection.scanFile(context.getApplicationContext(), mFiles.toArray(new String[mFiles.size()]), null, null);
        }
        return destiny != null ? destiny.getPath() : null;
    }

    /**
     * After this call, prepareFrame must run again before another rotating or stamping save.
     */
    public void freeFrame() {
        if (mSource != null) {
            mSource.recycle();
            mSource = null;
        }
        if (mDestiny != null) {
            mDestiny.recycle();
            mDestiny = null;
        }
    }

    /**
     * Custom names use only the formatted date; the frame index and total are used only in the
     * default name.
     */
    private File getFile(long time, int currentFrame, int allFrames) {
        return mCustomDateFormat != null ?
                new File(mFolder, mDateFormat.format(time).concat(".jpg")) :
                new File(mFolder, String.format(FILE_NAME_FORMAT, time, currentFrame, allFrames, ".jpg"));
    }

    /**
     * Uses a "Motion Detector" folder under the public Pictures directory if that directory
     * exists, otherwise at the root of external storage.
     */
    private static File getPath() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (folder.exists()) {
            folder = new File(folder, "Motion Detector");
        } else {
            folder = new File(Environment.getExternalStorageDirectory(), "Motion Detector");
        }
        return folder;
    }

    public static File getFolder(Context context) {
        // A stored "save_folder" preference overrides the default location.
        String path = PreferenceLoader.getDefaultSharedPreferences(context).getString("save_folder", null);
        return path != null ? new File(path) : getPath();
    }

    private void createFolder(Context context, boolean indexGallery) {
        File folder = getFolder(context);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Passes the folder and the gallery flag to NoMedia before the path is stored.
        NoMedia.setMode(context, folder, indexGallery);
        mFolder = folder.getPath();
    }

    /**
     * Rotates about the origin, then translates the result back into positive coordinates. At 90
     * degrees (x,y) maps to (-y,x), so shifting x by the source height returns it to the 0..h
     * range. At 180 the shift is (w,h), and at 270 it is (0,w). Other values draw unrotated.
     * mBitmapMatrix and mBitmapPaint come from prepareFrame.
     */
    public Canvas rotateBitmap(Bitmap source, Bitmap destiny, int rotation) {
        Canvas canvas = new Canvas(destiny);
        mBitmapMatrix.reset();
        switch (rotation) {
            case 90:
                mBitmapMatrix.postRotate(90);
                mBitmapMatrix.postTranslate(source.getHeight(), 0);
                break;
            case 180:
                mBitmapMatrix.postRotate(180);
                mBitmapMatrix.postTranslate(source.getWidth(), source.getHeight());
                break;
            case 270:
                mBitmapMatrix.postRotate(270);
                mBitmapMatrix.postTranslate(0, source.getWidth());
                break;
            default:
                mBitmapMatrix.postRotate(0);
                break;
        }
        canvas.drawBitmap(source, mBitmapMatrix, mBitmapPaint);
        return canvas;
    }

    public static boolean mediaMount() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are cast to long before multiplying; 4096 x 1,000,000 blocks is
        // 4,096,000,000, which would overflow an int.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    public static long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Total size of the data partition, computed the same way from all blocks.
        return (long) stat.getBlockSize() * (long) stat.getBlockCount();
    }

    /**
     * Fills the bitmap from the frame bytes at the given size; it is implemented in the "image"
     * library loaded by the static block.
     */
    static public native void yuvToArgbBitmap(byte[] buffer, Bitmap bitmap, int width, int height);
}
