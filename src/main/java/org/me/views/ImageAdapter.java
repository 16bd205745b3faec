/*
 * Adapts the image files of one folder into list rows that show the file date, a count and total
 * taken from the file name, and a thumbnail. updateList starts AdapterLoader, which on the UI
 * thread empties the list and shows a spinner, lists and sorts the folder on a background thread,
 * then publishes the new count and calls the LoadingFinish callback. getView fills each row from
 * mFiles and takes thumbnails from the path-keyed cache, or starts an ImageMatcher task behind a
 * WorkHolder placeholder. mFiles is a synchronized list because the background thread fills it.
 */
package org.me.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.me.constant.Constant;
import org.me.image.holders.WorkHolder;
import org.me.image.icons.ImageMatcher;
import org.me.file.templates.DataCache;
import org.alvivel.detector.R;

public class ImageAdapter extends BaseAdapter implements Constant{

	/**
	 * Names of the form digits_count_total.ext: for "123_2_5.jpg" group 1 is "2" and group 2 is
	 * "5".
	 */
	private static final String PATTERN = "[0-9]+\\_([0-9]+)\\_([0-9]+)\\.[a-z]+";
	private final List<File> mFiles = Collections.synchronizedList(new ArrayList<File>());
	private final DataCache<Bitmap> mCache = new DataCache<Bitmap>();
	private final Pattern mPattern;
	private final SimpleDateFormat mDateFormat;
	private final LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * Thumbnail size in pixels from the dimension resource, passed to every ImageMatcher task.
	 */
	private final float mSize;
	private Bitmap mIconDefault;
	/**
	 * Zeroed when a load starts and set in onPostExecute, so the list view sees new files only
	 * after a load completes.
	 */
	private int mCount = 0;
	
    private AdapterLoader mLoader = null;
	
	public ImageAdapter(Context context){
		super();
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSize = context.getResources().getDimension(R.dimen.image_size);
		mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(context.getText(R.string.image_datatime_format).toString());

		// Placeholder shown behind each thumbnail that is still loading.
		if (mIconDefault == null)
			mIconDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_settings_storage_large);

		mPattern = Pattern.compile(PATTERN);	
		mLoader = new AdapterLoader();
	}
	
	/**
	 * Ignored while a load is running, and the callback passed with the ignored call is dropped.
	 */
	public void updateList(String folder, LoadingFinish callback){
		mLoader.execute(folder, callback);
	}
	
	public void clearList(){
		mCache.clear();
		mFiles.clear();
	}
	
	public List<File> getFiles(){
		return mFiles;
	}
	
	public float getMaxSize(){
		return mSize;
	}
	
	@Override
	public int getCount() {
		return mCount;
	}
	
	public boolean isList(){
		return mCount > 0;
	}

	@Override
	public File getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// Recycled rows keep their views in the ViewHolder tag, so findViewById runs only for
		// newly inflated rows.
		if (view == null){
			view = mInflater.inflate(R.layout.image_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.image = (ImageView) view.findViewById(R.id.image);
			holder.count = (TextView) view.findViewById(R.id.count);
			holder.total = (TextView) view.findViewById(R.id.total);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}

		final File data = mFiles.get(position);
		if (data != null){
			holder.title.setText(mDateFormat.format(data.lastModified()));
			Matcher matcher = mPattern.matcher(data.getName());

			if (matcher.find()){
				// replaceAll swaps the matched part of the name for one group, so "123_2_5.jpg"
				// gives count "2" and total "5".
				holder.count.setText(matcher.replaceAll("$1"));
				holder.total.setText(matcher.replaceAll("$2"));
			}else{
				// Names that do not fit the pattern count as a single image, shown as 1 of 1.
				holder.count.setText("1");
				holder.total.setText("1");
			}

			if (mCache.containsKey(data.getPath())){
				holder.image.setImageBitmap(mCache.get(data.getPath()));
			}else{
				try{
					final ImageMatcher task = new ImageMatcher(holder.image, mCache);
					// The WorkHolder placeholder is set before the task starts, so the row shows
					// the default icon while the thumbnail loads.
					holder.image.setImageDrawable(new WorkHolder(task, mContext.getResources(), mIconDefault));
					task.execute(data.getPath(), mSize);
				}catch (RejectedExecutionException e) {
					Log.d(MOTION_DETECTOR, "Rejected Execution");
				}catch (OutOfMemoryError e) {
					Log.d(MOTION_DETECTOR, "Out Of Memory Execution");
				}
			}
		}

		return view;
	}

	public class ViewHolder{
		TextView title, count, total;
		ImageView image;
	}
	
	public static interface LoadingFinish{
		
		public void onFinish();
		
	}
	
	private class AdapterLoader{
		
		/**
		 * Blocks a second load until onPostExecute clears it.
		 */
		private volatile boolean mRunning = false;
		private ProgressDialog mDialog;
		private LoadingFinish mCallback = null; 
		
		public void execute(String path, LoadingFinish callback){
			if (!mRunning){
				mRunning = true;
				mCallback = callback;
				new LoaderRunner().execute(path);
			}
		}
		
		public boolean executing(){
			return mRunning;
		}
		
		/**
		 * The dialog is created once and reused; showing fails when the context can no longer add
		 * a window, and that is only logged.
		 */
		private void showProgress(){
			try{
				if (mDialog == null){
					mDialog = new ProgressDialog(mContext);
					mDialog.setMessage(mContext.getResources().getString(R.string.wait));
					mDialog.setCancelable(false);
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
					
				if (!mDialog.isShowing())
					mDialog.show();
			}catch(Exception e){
				Log.d(MOTION_DETECTOR, "No Window Manager For Dialog");
			}
		}
		
		private void hideProgress(){
			try{
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();
			}catch(Exception e){
				Log.d(MOTION_DETECTOR, "No Dialog To Dismiss");
			}

		}
		
		private class LoaderRunner extends AsyncTask<String, Object, Object>{
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread, so the old files and cache are emptied before new files
				// are added, and the list view is told it holds none until the load completes.
				clearList();
				mCount = 0;
				notifyDataSetChanged();
				showProgress();
			}

			@Override
			protected Object doInBackground(String... params) {
				try{
					// listFiles returns null when the path is not a readable directory, and then
					// the list stays empty.
					File file = new File(params[0]);
					// The filter and comparator come from the Constant interface this adapter
					// implements.
					File[] arr = file.listFiles(mDefaultFilter);
					
					if (arr != null){
						mFiles.addAll(Arrays.asList(arr));
						Collections.sort(mFiles, mDefaultSort);
					}
						
				}catch(Exception e){
					Log.d(MOTION_DETECTOR, "Listing File Fail " + e.getLocalizedMessage());
				} catch (OutOfMemoryError e){
					Log.d(MOTION_DETECTOR, "Listing File Fail " + e.getLocalizedMessage());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the UI thread, so a new load may start as soon as this flag is cleared.
				mRunning = false;
				hideProgress();
				mCount = mFiles.size(); 				
				notifyDataSetChanged();
			
				if (mCallback != null)
					mCallback.onFinish();
			}
			
		}
		
	}

}
