package org.me.image.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.me.constant.Constant;
import org.me.file.templates.DataCache;
import org.me.image.holders.WorkHolder;
import org.me.threded.execute.Threded;

/**
 * Loads a thumbnail of a saved frame off the main thread and sets it on its view, if the view
 * still shows this task's WorkHolder (a recycled row may have moved on to another file).
 */
public class ImageMatcher extends Threded<Object, Void, Bitmap> {

	private final WeakReference<ImageView> mImage;
	private final DataCache<Bitmap> mCache;
	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

	private String mFile;
	private float mSize;

	public ImageMatcher( ImageView imageView, DataCache<Bitmap> cachedBitmap ) {
		mImage = new WeakReference<ImageView>( imageView );
		mCache = cachedBitmap;
	}

	private ImageView check() {
		final ImageView imageView = mImage.get();
		if ( imageView != null && this == get( imageView ) ) return imageView;
		return null;
	}

	private ImageMatcher get( ImageView imageView ) {
		final Drawable drawable = imageView.getDrawable();
		if ( drawable instanceof WorkHolder ) return ( ( WorkHolder ) drawable ).getTask();
		return null;
	}

	/**
	 * params: the file path and the largest side wanted, in pixels (Float).
	 */
	@Override
	protected Bitmap doInBackground( Object... params ) {
		Bitmap bitmap = null;
		mFile = ( String ) params[ 0 ];
		mSize = ( Float ) params[ 1 ];
		if ( !isCancelled() && check() != null ) {
			if ( mCache.containsKey( mFile ) ) {
				bitmap = mCache.get( mFile );
			}
			else {
				try {
					bitmap = getImage( mFile, mSize );
				}
				catch ( OutOfMemoryError e ) {
					Log.d( Constant.MOTION_DETECTOR, "Out Of Memory Thumbnail " + mFile );
				}
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute( Bitmap bitmap ) {
		if ( bitmap != null ) {
			ImageView imageView = check();
			if ( imageView != null ) {
				imageView.setImageBitmap( bitmap );
				if ( !mCache.containsKey( mFile ) ) {
					try {
						mCache.put( mFile, bitmap );
					}
					catch ( OutOfMemoryError e ) {
						mCache.clear();
					}
				}
			}
		}
		mImage.clear();
	}

	/**
	 * Decodes the file scaled down by an even factor so its larger side comes near size; null
	 * when the file is not an image.
	 */
	private Bitmap getImage( String path, float size ) {
		mOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path, mOptions );
		int sample = Math.round( Math.max( mOptions.outHeight, mOptions.outWidth ) / size );
		if ( sample % 2 != 0 ) ++sample;
		mOptions.inSampleSize = sample;
		mOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile( path, mOptions );
	}
}
