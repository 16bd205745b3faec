package org.me.file.selector;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.me.constant.Constant;
import org.me.file.holders.WorkHolder;
import org.me.file.icons.IconMatcher;
import org.me.file.templates.DataCache;
import org.me.file.templates.Mode;
import org.me.file.templates.Type;
import org.alvivel.detector.R;

/**
 * Dialog browsing the folders of the storage root. A tap on a folder opens it and the first row
 * goes back up; the box of an entry that the type accepts chooses it. OK hands the chosen entries
 * to the callback, or the open folder when none is chosen and the type accepts it; Cancel and back
 * hand nothing. Subclasses add their own views to the top area in onDeploy.
 */
public abstract class Selector extends Dialog implements Constant, View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {

	private final Context mContext;
	private final SelectorCallback mCallback;
	private final LayoutInflater mInflater;
	private final File mRoot;
	private final List<File> mFiles = new ArrayList<File>();
	private final List<File> mSelected = new ArrayList<File>();
	private final DataCache<BitmapDrawable> mCache = new DataCache<BitmapDrawable>();
	private final SimpleDateFormat mDateFormat;
	private final BitmapDrawable mIconDefault;
	private final float mSize;
	private final FileAdapter mAdapter = new FileAdapter();

	private Type mType = Type.FOLDER;
	private Mode mMode = Mode.SUNGLE;
	private int mId;
	private File mFolder;
	/**
	 * Null while the root is open, so the back row is shown only below the root.
	 */
	private File mParent;
	private LinearLayout mTop;
	private TextView mPath;

	/**
	 * Folders first, then by name regardless of case.
	 */
	private static final Comparator<File> mFolderSort = new Comparator<File>() {
		@Override
		public int compare(File first, File second) {
			if (first.isDirectory() != second.isDirectory())
				return first.isDirectory() ? -1 : 1;
			return first.getName().compareToIgnoreCase(second.getName());
		}
	};

	public Selector(Context context, SelectorCallback callback) {
		super(context, R.style.file_selector_Dialog);
		mContext = context;
		mCallback = callback;
		mInflater = LayoutInflater.from(context);
		mRoot = Environment.getExternalStorageDirectory();

		Resources resources = context.getResources();
		mSize = resources.getDimension(R.dimen.image_size);
		mIconDefault = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.file_selector_file));
		mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(context.getText(R.string.file_selector_datatime_format).toString());

		setOnCancelListener(this);
	}

	/**
	 * Adds the subclass's views to the top area, below the path of the open folder.
	 */
	protected abstract void onDeploy(Context context, LinearLayout view);

	/**
	 * Shows the selector with the type and mode of the last deploy.
	 */
	public void deploy(int id) {
		deploy(id, mType, mMode);
	}

	/**
	 * Shows the selector at the storage root. The id comes back with the result.
	 */
	public void deploy(int id, Type type, Mode mode) {
		mId = id;
		mType = type;
		mMode = mode;

		View view = mInflater.inflate(R.layout.file_selector_list, null);
		mTop = (LinearLayout) view.findViewById(R.id.file_selector_top);
		mPath = (TextView) view.findViewById(R.id.title);

		ListView list = (ListView) view.findViewById(R.id.file_selector_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);

		Button ok = (Button) view.findViewById(R.id.file_selector_button_ok);
		ok.setOnClickListener(this);
		Button cancel = (Button) view.findViewById(R.id.file_selector_button_cancel);
		cancel.setOnClickListener(this);

		onDeploy(mContext, mTop);
		setContentView(view);
		open(mRoot);
		show();
	}

	/**
	 * Lists the folder. A folder that cannot be read shows the error and lists nothing. Choices
	 * made in the previous folder are dropped.
	 */
	private void open(File folder) {
		mFolder = folder;
		mParent = folder.equals(mRoot) ? null : folder.getParentFile();
		mSelected.clear();
		mFiles.clear();

		File[] files = folder.listFiles();
		if (files != null) {
			mFiles.addAll(Arrays.asList(files));
			Collections.sort(mFiles, mFolderSort);
		} else {
			Log.d(MOTION_DETECTOR, "Cant List Folder " + folder.getPath());
			Toast.makeText(mContext.getApplicationContext(), R.string.file_selector_error, Toast.LENGTH_SHORT).show();
		}

		mPath.setText(folder.getPath());
		mAdapter.notifyDataSetChanged();
	}

	private void choose(File file) {
		if (mSelected.contains(file)) {
			mSelected.remove(file);
		} else {
			if (mMode == Mode.SUNGLE)
				mSelected.clear();
			mSelected.add(file);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		File file = mAdapter.getItem(position);
		if (mAdapter.isBack(position) || file.isDirectory())
			open(file);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.file_selector_button_ok) {
			List<File> items = new ArrayList<File>(mSelected);
			if (items.isEmpty() && mType.accept(mFolder))
				items.add(mFolder);
			dismiss();
			if (items.isEmpty())
				mCallback.onNothingSelected(mId, mContext, mTop);
			else
				mCallback.onItemsSelected(mId, items, mContext, mTop);
		} else if (view.getId() == R.id.file_selector_button_cancel) {
			// Reported through onCancel, as the back key is.
			cancel();
		} else {
			// The box of a row, tagged with its entry.
			choose((File) view.getTag());
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mCallback.onNothingSelected(mId, mContext, mTop);
	}

	/**
	 * The open folder's entries, after a back row below the root.
	 */
	private class FileAdapter extends BaseAdapter {

		public boolean isBack(int position) {
			return mParent != null && position == 0;
		}

		@Override
		public int getCount() {
			return mFiles.size() + (mParent != null ? 1 : 0);
		}

		@Override
		public File getItem(int position) {
			if (mParent != null)
				return position == 0 ? mParent : mFiles.get(position - 1);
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
			if (view == null) {
				view = mInflater.inflate(R.layout.file_selector_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.file_selector_icon);
				holder.name = (TextView) view.findViewById(R.id.file_selector_name);
				holder.date = (TextView) view.findViewById(R.id.file_selector_date);
				holder.check = (CheckBox) view.findViewById(R.id.file_selector_selector);
				// The box stays unfocusable so the row itself still receives its own click.
				holder.check.setFocusable(false);
				holder.check.setOnClickListener(Selector.this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			File file = getItem(position);
			if (isBack(position)) {
				holder.icon.setImageResource(R.drawable.file_selector_back);
				holder.name.setText("..");
				holder.date.setVisibility(View.GONE);
				holder.check.setVisibility(View.INVISIBLE);
				return view;
			}

			holder.name.setText(file.getName());
			holder.date.setText(mDateFormat.format(file.lastModified()));
			holder.date.setVisibility(View.VISIBLE);

			// Only entries the type accepts can be chosen.
			holder.check.setTag(file);
			holder.check.setChecked(mSelected.contains(file));
			holder.check.setVisibility(mType.accept(file) ? View.VISIBLE : View.INVISIBLE);

			if (file.isDirectory()) {
				holder.icon.setImageResource(R.drawable.file_selector_folder);
			} else if (mCache.containsKey(file.getPath())) {
				holder.icon.setImageDrawable(mCache.get(file.getPath()));
			} else {
				// The placeholder holds the file icon until the matcher sets a picture or an app
				// icon; other files keep it.
				try {
					IconMatcher matcher = new IconMatcher(mContext.getPackageManager(), holder.icon, mCache);
					holder.icon.setImageDrawable(new WorkHolder(matcher, mContext.getResources(), mIconDefault));
					matcher.execute(file.getPath(), Float.valueOf(mSize));
				} catch (RejectedExecutionException e) {
					Log.d(MOTION_DETECTOR, "Rejected Execution");
				}
			}
			return view;
		}
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name, date;
		CheckBox check;
	}
}
