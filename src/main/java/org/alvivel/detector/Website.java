/*
 * A settings screen that configures an HTTP upload target and manages a list of extra form fields.
 * Dialog callbacks write the server, the secure flag, the file name and the basic-auth credentials
 * to the default shared preferences. Field rows are added or deleted in PostStorage. Loader
 * rebuilds the "list" category from the database on every resume and after each insert or delete,
 * and keeps the add menu item disabled while it runs. Testing sends one multipart request built
 * from Post.getPosts, the stored credentials and a bundled test image, then reports the result and
 * the response code in an Info dialog.
 */
package org.alvivel.detector;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.caltebex.stabilty.stacktrace.Debuger;
import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.database.PostStorage;
import org.me.encryption.PasswordManager;
import org.me.network.Conectivity;
import org.me.options.widget.EmptyPreference;
import org.me.options.widget.PostItemSelector;
import org.me.options.widget.PostPreference;
import org.me.options.widget.PostSelector;
import org.me.options.widget.UserSelector;
import org.me.preference.PreferenceLoader;
import org.me.views.DialogCustom;
import org.me.views.Info;

public class Website extends PreferenceActivity implements Constant,
        Preference.OnPreferenceClickListener, PostSelector.PostSelectorCallback,
        UserSelector.UserSelectorCallback, PostPreference.PostPreferenceInterface,
        PostItemSelector.PostItemSelectorCallback, DialogCustom.HazeCallback {
    /**
     * Request id passed to DialogCustom, and checked again in onPositive to recognise a delete
     * confirmation.
     */
    private static final int DELETE_ITEM = 1;
    /**
     * Category that Load fills with one PostPreference per stored row; Load empties it at the
     * start of every load.
     */
    private PreferenceCategory mLista;
    /**
     * Stays null until onCreateOptionsMenu runs, so Load checks for null before enabling or
     * disabling it.
     */
    private MenuItem mAdd;
    /**
     * Created on the first "executeTest" click and then reused, so its running flag blocks a
     * second test while one is in flight.
     */
    private Testing mTesting;
    /**
     * One Loader for the activity's lifetime; it builds a fresh Load task for each run.
     */
    private Loader mLoader;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        PreferenceLoader.setDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.options_post);

        findPreference("selectServer").setOnPreferenceClickListener(
                this);
        findPreference("selectUser").setOnPreferenceClickListener(
                this);
        findPreference("executeTest").setOnPreferenceClickListener(
                this);

        mLista = (PreferenceCategory) findPreference("list");

        // Load post parameters
        mLoader = new Loader();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Has no effect if a load is already running.
        mLoader.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling makes Load's onCancelled run instead of onPostExecute, and onCancelled clears
        // the running flag so the next onResume can load again.
        mLoader.abort();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_posts, menu);

        mAdd = menu.findItem(R.id.add_menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the user from adding a row while the list is being rebuilt; Load itself re-enables
        // the item when it finishes or is cancelled.
        if (mLoader.isRunning())
            mAdd.setEnabled(false);
        else
            mAdd.setEnabled(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean exec = true;

        switch (item.getItemId()) {

        case R.id.add_menu:
            // Its onOk stores the new key/value row and triggers a reload.
            new PostItemSelector(this, this).show();
            break;

        default:
            exec = super.onOptionsItemSelected(item);
        }

        return exec;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onPreferenceClick(Preference preference) {

        if (preference.getKey().equals("selectServer"))
            new PostSelector(this, this).show();

        else if (preference.getKey().equals("selectUser")) {
            // The stored credentials prefill the dialog; the password keys here must match the
            // keys written in onOk(UserSelector).
            String user = preference.getSharedPreferences().getString(
                    "http_user_user", null);
            String password = PasswordManager.getPasword(
                    preference.getSharedPreferences(), "http_user_passwoed");

            new UserSelector(this, user, password, this).show();

        } else if (preference.getKey().equals("executeTest")) {
            if (mTesting == null)
                mTesting = new Testing(this);

            // Ignored while a previous test is still running.
            mTesting.execute();
        }

        return true;
    }

    @Override
    public void onCancel(PostSelector dialog) {
    }

    @Override
    public void onOk(PostSelector dialog, String server, boolean secure,
            String file) {
        // The connection test reads "http_server_file_name" back and passes it to Post.setFile.
        SharedPreferences.Editor postEditor = PreferenceLoader.getDefaultSharedPreferences(this)
                .edit();

        postEditor.putString("http_server_adress", server);
        postEditor.putBoolean("http_server_secure", secure);
        postEditor.putString("http_server_file_name", file);

        // commit writes synchronously, so the values are stored before this callback returns.
        postEditor.commit();
    }

    @Override
    public void onCancel(UserSelector dialog) {
    }

    @Override
    public void onOk(UserSelector dialog, String user, String password) {
        SharedPreferences.Editor httpAuth = PreferenceLoader.getDefaultSharedPreferences(this)
                .edit();

        // Credentials are kept only as a pair: if either field is empty, for example user "a" with
        // an empty password, both keys are removed.
        if (user.equals("") || password.equals("")) {
            httpAuth.remove("http_user_user");
            httpAuth.remove("http_user_passwoed");
        } else {
            httpAuth.putString("http_user_user", user);

            // The password goes through PasswordManager, not a plain putString, and is read back
            // with PasswordManager.getPasword.
            PasswordManager.setPasword(httpAuth, "http_user_passwoed",
                    password);
        }

        httpAuth.commit();
    }

    @Override
    public void onClickPreference(String item) {
        // DELETE_ITEM is the request id that onPositive checks, and the clicked item is attached
        // as the dialog value so onPositive knows which row to delete.
        DialogCustom haze = new DialogCustom(this, DELETE_ITEM, R.string.delete_post_item_title,
                R.string.delete_post_item_message, this);

        haze.setValue(item);
        haze.deploy(android.R.string.ok, android.R.string.cancel);
    }

    @Override
    public void onCancel(PostItemSelector dialog) {
    }
    
    @Override
    public void onOk(PostItemSelector dialog, String key, String value) {
        // Storage is opened for this one insert only; the finally block closes it even if the
        // insert throws.
        PostStorage connect = new PostStorage(this);
        
        try {
            connect.onCreate();
            connect.insertDatabase(key, value);
        } finally {
            connect.onDestroy();
        }
        
        // Rebuilds the list so the new row shows up; has no effect while an earlier load is still
        // running.
        mLoader.execute();
    }
    
    @Override
    public void onPositive(DialogCustom instance, int anwser) {
        if (anwser == DELETE_ITEM) {
            PostStorage connect = new PostStorage(this);
            
            try {
                connect.onCreate();
                // The value is the item string that onClickPreference attached to the dialog.
                connect.deleteDatabase((String) instance.getValue());
            } finally {
                connect.onDestroy();
            }
            
            mLoader.execute();
        }
    }
    
    @Override
    public void onNegative(int anwser) {
    }
    
    /**
     * Starts at most one connection test at a time. The synchronized execute checks the flag and
     * sets it, and Test clears it on the UI thread when it finishes or is cancelled.
     */
    private final class Testing {
        private final Context mContext;
        private volatile boolean mRunning = false;

        public Testing(Context context) {
            mContext = context;
        }

        public synchronized void execute() {
            if (mRunning)
                return;

            mRunning = true;
            // A fresh task for each run, because one AsyncTask instance can be executed only once.
            Test test = new Test();
            test.execute();
        }

        public boolean isRunning() {
            return mRunning;
        }

        private final class Test extends AsyncTask<Object, Object, Object> {
            private ProgressDialog mDialog;
            /**
             * Both fields are written in doInBackground and read in onPostExecute. mCode stays -1
             * when the device is offline or when an exception is thrown before a response code is
             * read.
             */
            private boolean mResult = false;
            private int mCode = -1;

            @Override
            protected void onPreExecute() {
                mDialog = new ProgressDialog(mContext);
                // The dialog cannot be dismissed, so the user waits until onPostExecute or
                // onCancelled closes it.
                mDialog.setCancelable(false);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setMessage(getResources().getText(R.string.wait));
                mDialog.show();
            }

            @Override
            protected Object doInBackground(Object... params) {
                SharedPreferences preferences = PreferenceLoader
                        .getDefaultSharedPreferences(Website.this);
                Map<String, String> fields = Post.getPosts(Website.this);
                String autorization = Post.getAutorization(preferences);
                String urlString = Post.getServer(preferences);
                String fileName = preferences.getString("http_server_file_name", "");
                // The hex of the current time in milliseconds becomes the multipart boundary; for
                // example, 255 ms would give "ff".
                String boundary = Long.toHexString(System.currentTimeMillis());
                // The preference holds seconds as a string, and the default "5" gives 5000 ms. A
                // non-numeric value throws here, outside the try below.
                int timeout = Integer.valueOf(preferences.getString(
                        "request_timeout", "5")) * 1000;

                // When offline, no request is made, so the negative dialog reports code -1.
                if (Conectivity.isOnline(Website.this)) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(
                                urlString).openConnection();
                        // Without stored credentials, no Authorization header is sent.
                        if (autorization != null)
                            connection.setRequestProperty("Authorization",
                                    "Basic " + autorization);

                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        // The connect timeout is fixed at 5 s; only the read timeout follows the
                        // preference.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(timeout);
                        connection
                                .setRequestProperty("User-Agent",
                                        "Mozilla/5.0 (X11; U; Linux i686; pl-PL; rv:1.9.0.2) Gecko/20121223 Ubuntu/9.25 (jaunty) Firefox/3.8");
                        connection.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + boundary);
                        // Every request header has to be set before this point, because opening
                        // the output stream connects, and HttpURLConnection rejects header changes
                        // after connecting.
                        OutputStream post = connection.getOutputStream();
                        InputStream image = null;
                        PrintWriter print = null;
                        boolean ready = false;

                        try {
                            image = getResources().openRawResource(
                                    R.raw.post_test_file);
                            print = new PrintWriter(post, true);

                            // Each field goes out as its own multipart part, ahead of the file
                            // part.
                            if (fields != null && fields.size() > 0)
                                for (Map.Entry<String, String> row : fields
                                        .entrySet())
                                    Post.setPost(print, boundary, row.getKey(),
                                            row.getValue());

                            // ready is the result of Post.setFile. The test passes only when this
                            // is true and the server answers 200.
                            ready = Post.setFile(post, print, boundary, image,
                                    "post_test_file.jpg", 0L, fileName);
                            // Export close protocol
                            print.append("--" + boundary + "--").append("\r\n");
                        } finally {
                            // Closing the writer also closes the request body stream it wraps, so
                            // the body is finished before the response code is read below.
                            Implements.closeStream(image);
                            Implements.closeStream(print);
                        }

                        int responseCode = connection.getResponseCode();

                        // The code is recorded either way. For example, a 200 response with ready
                        // false still ends up in the negative message, showing 200.
                        if (!ready || responseCode != HttpURLConnection.HTTP_OK)
                            mCode = responseCode;
                        else {
                            mCode = responseCode;
                            mResult = true;
                        }

                        connection.disconnect();

                    } catch (Exception e) {
                        // The failure is saved and logged, and mResult stays false.
                        Debuger.saveException(mContext, e);
                        Log.d(MOTION_DETECTOR, "Connection Test Fail ", e);
                        if (connection != null)
                            connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                // Clearing the flag lets a later click start a new test.
                mRunning = false;
                mDialog.dismiss();
                mDialog = null;

            }

            @Override
            protected void onPostExecute(Object result) {
                mRunning = false;
                mDialog.dismiss();
                mDialog = null;

                if (mResult)
                    new Info(mContext, R.string.test_title_result,
                            R.string.test_posotive_result_http).show();
                else {
                    String title = getResources().getText(
                            R.string.test_title_result).toString();
                    String message = getResources().getText(
                            R.string.test_negative_result).toString();

                    // The negative message is a format string that receives mCode, for example -1
                    // when offline.
                    new Info(mContext, title, String.format(message, mCode))
                            .show();
                }
            }
        }
    }

    /**
     * Same single-run guard as Testing, plus abort so a running load can be stopped when the
     * activity pauses.
     */
    private final class Loader {
        private Load mLoad;
        private volatile boolean mRunning = false;

        public synchronized void execute() {
            if (mRunning) {
                return;
            }

            mRunning = true;
            mLoad = new Load();
            mLoad.execute();
        }

        public boolean isRunning() {
            return mRunning;
        }

        /**
         * cancel(true) interrupts the worker. The row loop also checks isCancelled before building
         * each row.
         */
        public void abort() {
            if (mLoad != null)
                mLoad.cancel(true);
        }

        private final class Load extends
                AsyncTask<Object, Preference, Boolean> {

            @Override
            protected void onPreExecute() {
                if (mAdd != null)
                    mAdd.setEnabled(false);

                // Runs on the UI thread before the query, so a reload never duplicates rows.
                mLista.removeAll();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                PostStorage connect = new PostStorage(Website.this);

                try {
                    connect.onCreate();
                    Cursor cursor = connect.retriveDatabase();

                    // With an invalid or empty cursor no rows are published, and onPostExecute
                    // then shows the empty placeholder.
                    if (PostStorage.validCursor(cursor) && cursor.moveToFirst())
                        do {
                            // Returning here still runs the finally block, which closes the
                            // storage.
                            if (isCancelled())
                                return null;

                            // Preferences are built on the worker thread and handed to
                            // onProgressUpdate, which adds them on the UI thread.
                            PostPreference current = new PostPreference(
                                    Website.this, Website.this);

                            current.setId(cursor.getString(cursor
                                    .getColumnIndex("_id")));
                            current.setName(cursor.getString(cursor
                                    .getColumnIndex("name")));
                            current.setValue(cursor.getString(cursor
                                    .getColumnIndex("value")));

                            publishProgress(current);

                        } while (cursor.moveToNext());

                } finally {
                    connect.onDestroy();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Preference... current) {
                if (mLista != null)
                    mLista.addPreference(current[0]);
            }

            @Override
            protected void onCancelled() {
                // Allow the next execute() to reload after an abort
                mRunning = false;

                if (mAdd != null) {
                    mAdd.setEnabled(true);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mRunning = false;

                // The placeholder is added only when no row was published.
                if (mLista != null && mLista.getPreferenceCount() == 0)
                    mLista.addPreference(new EmptyPreference(Website.this));

                if (mAdd != null) {
                    mAdd.setEnabled(true);
                }
            }
        }
    }
}
