/*
 * Shows the stored motion events in a list backed by EventStorage, and lets the user share one
 * event, delete all events, or export them to a CSV file in a chosen folder. The storage is opened
 * in onResume and closed in onPause, so the list is only filled while the activity is in the
 * foreground. Delete and save each go through a small wrapper that holds a running flag and starts
 * an AsyncTask. While a task runs, a non-cancelable spinner is shown and both menu items are
 * disabled. onPostExecute clears the flag and re-enables the items only if the list has rows.
 */
package org.alvivel.detector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.List;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.database.EventStorage;
import org.me.file.selector.SelectorCallback;
import org.me.options.widget.TresholdSelector;
import org.me.views.DialogCustom;
import org.me.views.EventsAdapter;
import org.me.views.FolderSelect;

public class Events extends Activity implements Constant, DialogCustom.HazeCallback, SelectorCallback, AdapterView.OnItemClickListener
{
    /**
     * Request id passed to FolderSelect and matched in onItemsSelected, so that only the
     * save-folder pick starts an export.
     */
    private static final int SAVE_FOLDER_SELECTOR = 1;
    private EventStorage mDatabase;
    private EventsAdapter mAdapter;
    /**
     * Both stay null until onCreateOptionsMenu runs, which is why setEnabledMenu checks each one
     * before use.
     */
    private MenuItem mDelete, mSave;
    /**
     * Created on first use and then reused, so their running flag carries across repeated
     * requests.
     */
    private Deleting mDeleting;
    private Saveing mSaveing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_list_event);
        mDatabase = new EventStorage(this);
        mAdapter = new EventsAdapter(this);
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The storage is reopened on every resume because onPause closes it, and the adapter can
        // only be refilled after this.
        mDatabase.onCreate();
        mAdapter.updateList(mDatabase);
        // With an empty list, both Delete and Save are greyed out.
        setEnabledMenu(mAdapter.isList());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list is emptied before the storage is closed, the reverse of the order in onResume.
        mAdapter.clearList();
        mDatabase.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_events, menu);
        mDelete = menu.findItem(R.id.delete_menu);
        mSave = menu.findItem(R.id.save_menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // While either task is running, both items stay disabled even when the menu is prepared
        // again; otherwise they follow whether the list has rows.
        if ((mDeleting != null && mDeleting.isRunning()) || (mSaveing != null && mSaveing.isRunning()))
        {
            mDelete.setEnabled(false);
            mSave.setEnabled(false);
        }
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
                // The dialog reports back through onPositive or onNegative on this activity; only
                // confirming starts the deletion.
                new DialogCustom(this, R.string.haze_delete_del_id, R.string.delete_title, R.string.delete_question, this).deploy(R.string.ok, R.string.cancel);
                return true;
            case R.id.save_menu:
                new FolderSelect(this, this).deploy(SAVE_FOLDER_SELECTOR);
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
        // execute ignores the call while a deletion is still running, so confirming twice does not
        // start a second task.
        mDeleting.execute();
    }

    @Override
    public void onNegative(final int id)
    {
    }

    @Override
    public void onNothingSelected(final int id, final Context context, final LinearLayout view)
    {
    }

    @Override
    public void onItemsSelected(final int id, final List<File> items, final Context context, final LinearLayout view)
    {
        switch (id)
        {
            case SAVE_FOLDER_SELECTOR:
                if (mSaveing == null)
                    mSaveing = new Saveing(this);
                // Only the first selected entry is used as the target folder.
                mSaveing.execute(items.get(0));
                break;
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id)
    {
        // Builds the text "date, threshold" for the clicked row and hands it to
        // Implements.sendWith. The threshold shown is the distance of the stored value from 50, so
        // a stored 30 and a stored 70 both become 20 before TresholdSelector translates them.
        final SimpleDateFormat formatter = new SimpleDateFormat();
        final Cursor cur = (Cursor) adapter.getItemAtPosition(position);
        if (cur != null)
        {
            // The date pattern comes from the same string resource that the CSV export uses,
            // applied as a localized pattern.
            formatter.applyLocalizedPattern(getText(R.string.event_datatime_format).toString());
            try
            {
                // Any failure while reading the row or sending is only logged.
                Implements.sendWith(this,
                        formatter.format(Long.valueOf(cur.getLong(cur.getColumnIndex(EventStorage.DATA_COLUMN)))) + ", "
                                + TresholdSelector.translateProgress(this, Math.abs(cur.getInt(cur.getColumnIndex(EventStorage.THRESHOLD_COLUMN)) - 50)));
            }
            catch (Exception e)
            {
                Log.d(MOTION_DETECTOR, "Send Event Fail " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Makes sure at most one Delete task runs at a time. The flag is set under the lock on the UI
     * thread and cleared in onPostExecute.
     */
    private final class Deleting
    {
        private Context mContext;
        private Delete mDelete;
        /**
         * Volatile so that isRunning, called from menu preparation, sees the latest value.
         */
        private volatile boolean mRunning = false;

        public Deleting(final Context context)
        {
            mContext = context;
        }

        /**
         * A new AsyncTask is built on every run because an AsyncTask instance can only be executed
         * once.
         */
        public synchronized void execute()
        {
            if (!mRunning)
            {
                mRunning = true;
                mDelete = new Delete();
                mDelete.execute();
            }
        }

        public boolean isRunning()
        {
            return mRunning;
        }

        private final class Delete extends AsyncTask<Object, Integer, Object>
        {
            private ProgressDialog mDialog;

            @Override
            protected void onPreExecute()
            {
                setEnabledMenu(false);
                mDialog = new ProgressDialog(mContext);
                // Not cancelable, so the user cannot dismiss the spinner and act on the list while
                // rows are being removed.
                mDialog.setCancelable(false);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getText(R.string.please_wait));
                mDialog.show();
            }

            @Override
            protected Object doInBackground(final Object... params)
            {
                try
                {
                    // Runs off the main thread. An exception is logged and the task still
                    // completes normally, so onPostExecute always resets the flag.
                    mDatabase.deleteAll();
                }
                catch (Exception e)
                {
                    Log.d(MOTION_DETECTOR, "Deleting Events Fail " + e.getLocalizedMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Object results)
            {
                mRunning = false;
                mDialog.dismiss();
                // Reloads the list so it shows what remains. The menu is re-enabled only if any
                // rows are left.
                mAdapter.updateList(mDatabase);
                setEnabledMenu(mAdapter.isList());
            }
        }
    }

    private final class Saveing
    {
        private Context mContext;
        private Save mSave;
        private volatile boolean mRunning = false;

        public Saveing(final Context context)
        {
            mContext = context;
        }

        public synchronized void execute(final File folder)
        {
            if (!mRunning)
            {
                mRunning = true;
                mSave = new Save();
                mSave.execute(folder);
            }
        }

        public boolean isRunning()
        {
            return mRunning;
        }

        private final class Save extends AsyncTask<File, Integer, Boolean>
        {
            private ProgressDialog mDialog;

            @Override
            protected void onPreExecute()
            {
                setEnabledMenu(false);
                mDialog = new ProgressDialog(mContext);
                mDialog.setCancelable(false);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getText(R.string.please_wait));
                mDialog.show();
            }

            @Override
            protected Boolean doInBackground(final File... folder)
            {
                FileWriter csv = null;
                try
                {
                    // The file is named after the current time in milliseconds, for example
                    // 1234.csv, inside the chosen folder, and is opened in append mode.
                    csv = new FileWriter(new File(folder[0], String.valueOf(System.currentTimeMillis()).concat(".csv")), true);
                    // The boolean from saveDatabase decides which toast onPostExecute shows.
                    return mDatabase.saveDatabase(Events.this, csv, getText(R.string.event_datatime_format).toString());
                }
                catch (Exception e)
                {
                    Log.d(MOTION_DETECTOR, "Saveing Events Fail " + e.getLocalizedMessage());
                    return false;
                }
                finally
                {
                    // Reached on both success and exception, so the writer is released either way.
                    Implements.closeStream(csv);
                }
            }

            @Override
            protected void onPostExecute(final Boolean sukces)
            {
                mRunning = false;
                mDialog.dismiss();
                setEnabledMenu(mAdapter.isList());
                // The application context is used for the toast so it does not depend on the
                // activity window.
                Toast.makeText(getApplicationContext(), sukces == true ? R.string.save_events_ok : R.string.save_events_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setEnabledMenu(final boolean enabled)
    {
        if (mDelete != null)
            mDelete.setEnabled(enabled);
        if (mSave != null)
            mSave.setEnabled(enabled);
    }
}
