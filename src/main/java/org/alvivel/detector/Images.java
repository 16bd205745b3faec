/*
 * Keeps the list and the delete item in step with the save folder. onResume hands the folder path
 * to the adapter with this activity as the LoadingFinish callback, and onFinish then enables the
 * delete item only if the adapter holds a list. Choosing delete opens a confirm dialog; a positive
 * answer passes a copy of the shown files to Deleting. Deleting runs a Delete task: spinner and
 * disabled item on the main thread, file deletes in the background, then a reload that calls
 * onFinish again.
 */
package org.alvivel.detector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.me.constant.Constant;
import org.me.media.FrameSaver;
import org.me.views.DialogCustom;
import org.me.views.ImageAdapter;

/**
 * Lists the frames saved in the save folder, opens a tapped one in a viewer of the user's choice
 * and offers deleting all of them.
 */
public class Images extends Activity implements Constant, DialogCustom.HazeCallback, AdapterView.OnItemClickListener, ImageAdapter.LoadingFinish
{
    private ImageAdapter mAdapter;
    private MenuItem mDelete;
    /**
     * Created on the first confirmed delete and kept, so its running flag guards every later
     * delete made from this activity.
     */
    private Deleting mDeleting;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_list_image);
        mAdapter = new ImageAdapter(this);
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The folder is read on every resume, so frames saved meanwhile show up on return.
        mAdapter.updateList(FrameSaver.getFolder(this).getPath(), this);
    }

    @Override
    public void onFinish()
    {
        // Runs after each reload, both from onResume and after a delete, so the item follows what
        // the folder now holds.
        setEnabledMenu(mAdapter.isList());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_images, menu);
        // Kept so setEnabledMenu can reach the item outside the menu callbacks, as
        // Delete.onPreExecute does.
        mDelete = menu.findItem(R.id.delete_menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // While a delete is still running the item stays disabled whatever the list holds.
        if (mDeleting != null && mDeleting.isRunning())
            setEnabledMenu(false);
        else
            setEnabledMenu(mAdapter.isList());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.delete_menu:
                // The dialog only asks; nothing is deleted until onPositive.
                new DialogCustom(this, R.string.haze_delete_del_id, R.string.delete_title, R.string.delete_question, this).deploy(R.string.ok, R.string.cancel);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPositive(final DialogCustom dialog, final int id)
    {
        if (mDeleting == null)
            mDeleting = new Deleting(this);
        // The copy gives the background loop its own list, which a later reload of the adapter
        // cannot change. A confirm that comes while a delete runs is dropped by Deleting.execute.
        mDeleting.execute(new ArrayList<File>(mAdapter.getFiles()));
    }

    @Override
    public void onNegative(final int id)
    {
    }

    @Override
    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id)
    {
        // The item is cast to File; a null item opens nothing.
        final File file = (File) adapter.getItemAtPosition(position);
        if (file != null)
        {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
            startActivity(Intent.createChooser(intent, getText(R.string.open_using)));
        }
    }

    /**
     * Runs at most one delete at a time, with a new Delete task for each run because an AsyncTask
     * instance can be executed only once.
     */
    private final class Deleting
    {
        private final Context mContext;
        private volatile boolean mRunning = false;

        public Deleting(final Context context)
        {
            mContext = context;
        }

        /**
         * Check and set happen under one lock, so two calls cannot both start a task; the flag is
         * cleared only in onPostExecute.
         */
        public synchronized void execute(final List<File> files)
        {
            if (!mRunning)
            {
                mRunning = true;
                new Delete().execute(files);
            }
        }

        public boolean isRunning()
        {
            // The flag is volatile, so this read sees the value onPostExecute wrote.
            return mRunning;
        }

        private final class Delete extends AsyncTask<List<File>, Integer, Object>
        {
            private ProgressDialog mDialog;

            @Override
            protected void onPreExecute()
            {
                // The item is disabled before the spinner shows, and onPrepareOptionsMenu keeps it
                // disabled while the flag is set.
                setEnabledMenu(false);
                mDialog = new ProgressDialog(mContext);
                // Not cancelable, so the dialog covers the screen until onPostExecute dismisses
                // it.
                mDialog.setCancelable(false);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getText(R.string.please_wait));
                mDialog.show();
            }

            @Override
            protected Object doInBackground(final List<File>... files)
            {
                // A file that cannot be deleted is only logged and stays in the list.
                for (File file : files[0])
                {
                    if (!file.delete())
                        Log.d(MOTION_DETECTOR, "Deleting Image Fail " + file.getPath());
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Object results)
            {
                // Cleared before the reload, so the item can be enabled again; if 3 of 5 files
                // fail to delete, the reload shows those 3 and the item is offered again.
                mRunning = false;
                mDialog.dismiss();
                mAdapter.updateList(FrameSaver.getFolder(mContext).getPath(), Images.this);
            }
        }
    }

    /**
     * The menu item is null until onCreateOptionsMenu has run.
     */
    private void setEnabledMenu(final boolean enabled)
    {
        if (mDelete != null)
            mDelete.setEnabled(enabled);
    }
}
