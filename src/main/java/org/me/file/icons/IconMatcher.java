/*
 * Loads an icon for a file path into an ImageView. Image files are decoded at reduced size and
 * Android package archives show their app icon, with results cached by path in a shared DataCache.
 * The view is held weakly, and is touched only while its drawable is a WorkHolder that points back
 * at this task, so a view reused for another file is left alone. doInBackground picks the source
 * by the MIME type of the extension, and onPostExecute shows a non-null result and caches it.
 */
package org.me.file.icons;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.me.file.holders.WorkHolder;
import org.me.file.templates.DataCache;
import org.me.threded.execute.Threded;

public class IconMatcher extends Threded<Object, Void, BitmapDrawable> {
	private static final String FILE_FORMAT_IMAGE = "image";
    /**
     * APK files need an exact MIME match, while images match on the "image" prefix.
     */
    private static final String FILE_FORMAT_APK = "application/vnd.android.package-archive";
    
    private final WeakReference<ImageView> mImage;
	private final DataCache<BitmapDrawable> mCache;
	private final PackageManager mManager;
	/**
	 * Shared by getSample and getImage: the first sets bounds-only decoding and the second reuses
	 * the same options with inSampleSize set.
	 */
	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();
	
	/**
	 * Set in doInBackground; onPostExecute reads mFile as the cache key.
	 */
	private String mFile;
	private float mSize;

	public IconMatcher( PackageManager manager, ImageView imageView, DataCache<BitmapDrawable> cache ) {
		mImage = new WeakReference<ImageView>( imageView );
		mCache = cache;
		mManager = manager;
	}

	/**
	 * Returns the view only while it is still alive and its WorkHolder still names this task.
	 */
	private ImageView check() {
		if ( mImage != null ) {
			final ImageView imageView = mImage.get();
			if ( imageView != null ) {
				if ( this == get( imageView ) ) return imageView;
			}
		}
		return null;	
	}
	
	private IconMatcher get( ImageView imageView ) {
		if ( imageView != null ) {
			final Drawable drawable = imageView.getDrawable();
			if ( drawable instanceof WorkHolder ) {
				return ( ( WorkHolder ) drawable ).getTask();
			}
		}
		return null;
	}
	
	@Override
	protected BitmapDrawable doInBackground( Object... params ) {
		BitmapDrawable workDrawable = null;
		// params[0] must be the String path and params[1] a Float size; any other types throw
		// ClassCastException here.
		mFile = ( String ) params[ 0 ];
		mSize = ( Float ) params[ 1 ];
		if ( !isCancelled() && check() != null ) {
			// On a cache hit nothing is decoded, and onPostExecute then skips the put because the
			// key is already present.
			if ( mCache.containsKey( mFile ) ) {
				workDrawable = mCache.get( mFile );
			}
			else {
				try {
					String fileType = getFileType( mFile );
					if ( fileType != null ) {
						// A MIME type that is neither image nor APK, or an unknown extension,
						// leaves the result null.
						if ( fileType.startsWith( FILE_FORMAT_IMAGE ) ) return getImage( mFile, mSize );
						else if ( fileType.equals( FILE_FORMAT_APK ) ) return getPackage( mManager, mFile );
					}
				}
				catch ( Exception e ) {
					Log.d( "Info", "Exception" );
				}
			}
		}
		return workDrawable;	
	}
	
	@Override
	protected void onPostExecute( BitmapDrawable bitmapDrawable ) {
	    if ( bitmapDrawable != null ) {
			ImageView imageView = check();
			if ( imageView != null ) {
				imageView.setImageDrawable( bitmapDrawable );
				if ( !mCache.containsKey( mFile ) ) {
				    try {
				    	mCache.put( mFile, bitmapDrawable );
				    }
	                catch ( OutOfMemoryError e ) {
	                    mCache.clear();
                    }
				}
			}
		}
		// Dropping the reference releases the view, and check() returns null from then on.
		mImage.clear();
	}
	
	public String getFileType( String path ) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension( getExtension( path ) );
	}

	public int getSample( String path, float size ) throws FileNotFoundException, IOException, OutOfMemoryError {
		mOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path, mOptions );
		// The larger edge divided by the target size, rounded: 1000x800 at size 300 gives
		// round(3.33) = 3.
		int sample = Math.round( Math.max( mOptions.outHeight, mOptions.outWidth ) / size );
		// Odd values are raised by one, so 3 becomes 4; a target larger than the image gives 0,
		// which the decoder treats as no scaling.
		if ( sample % 2 != 0 ) ++sample;
		return sample;
	}

	public BitmapDrawable getImage( String path, float size ) throws FileNotFoundException, IOException, OutOfMemoryError {
		mOptions.inSampleSize = getSample( path, size );
		// This second pass decodes the pixels at the reduced size.
		mOptions.inJustDecodeBounds = false;
		return new BitmapDrawable( BitmapFactory.decodeFile( path, mOptions ) );
	}

	public BitmapDrawable getPackage( PackageManager manager, String path ) {
		PackageInfo packageInfo = manager.getPackageArchiveInfo( path, PackageManager.GET_ACTIVITIES );
		// The archive need not be installed, so its icon is read from the archive itself.
		if ( packageInfo != null ) {
			packageInfo.applicationInfo.sourceDir = path;
			packageInfo.applicationInfo.publicSourceDir = path;
		}
		// loadIcon's result is cast to BitmapDrawable; any other drawable type throws, and
		// doInBackground catches that and returns null.
		return packageInfo != null ? ( BitmapDrawable ) packageInfo.applicationInfo.loadIcon( manager ) : null;
	}

	public String getExtension( String path ) {
		// The text after the last dot, lower-cased: "pic.Final.JPG" gives "jpg". A path with no
		// dot yields the whole path, and "/dir.d/file" yields "d/file".
		String[] sections = path.split( "\\." );
		int position = Math.max( 0, sections.length - 1 );
		return sections[ position ].toLowerCase();
	}
}
