/*
 * Uploads image files to an HTTP or HTTPS server as multipart/form-data from a started Android
 * service. onStartCommand adds file paths to a concurrent queue and wakes a background PostWorker.
 * The worker reads the server, credentials, timeout and extra form fields once, then loops: with
 * an empty queue it can delete old files and then blocks on a lock, and otherwise, while online,
 * it posts queued files in order. A file leaves the queue only after its holder is marked finished
 * on a successful post. The static helpers build the intents, base URL, Basic credentials and
 * multipart parts, and the worker stops the service when its loop ends.
 */
package org.alvivel.detector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.me.constant.Constant;
import org.me.core.ConcurentLock;
import org.me.core.Implements;
import org.me.core.NetworkThreded;
import org.me.database.PostStorage;
import org.me.encryption.Base64;
import org.me.encryption.PasswordManager;
import org.me.image.holders.PostHolder;
import org.me.media.FrameSaver;
import org.me.network.Conectivity;
import org.me.preference.PreferenceLoader;

public class Post extends Service implements Constant {

    public static final String ADD_POSTER_ACTION = "file_post_action";
    public static final String EXIT_POSTER_ACTION = "exit_posterer_action";
    /**
     * Age limit in milliseconds for stored files during cleanup: 43200000 / 3600000 = 12 hours.
     */
    private static final long EXPIRE = 43200000;
    public static final String FILE_POST_EXTRA = "post_file";
    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";

    /**
     * Set on create and cleared on destroy, and static so isWorking can be queried without a
     * service instance.
     */
    private static volatile boolean mWorking = false;

    /**
     * Shared between onStartCommand on the main thread and the worker thread, and kept below 21
     * entries by the size check before each add.
     */
    private final ConcurrentLinkedQueue<PostHolder> mPosts = new ConcurrentLinkedQueue<PostHolder>();

    /**
     * Created in onCreate and set to null in onDestroy, so onStartCommand relies on the service
     * being created first.
     */
    private PostWorker mPoster;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started with intents, not bound.
        return null;
    }

    private synchronized void setWorking(boolean working) {
        mWorking = working;
    }

    public static synchronized boolean isWorking() {
        return mWorking;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setWorking(true);

        mPoster = new PostWorker();
        // begin closes the lock before executing, so the worker's first wait on an empty queue
        // really blocks.
        mPoster.begin();

        Log.d(MOTION_DETECTOR, "Poster Service Start");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPoster.end();
        mPoster = null;

        setWorking(false);

        Log.d(MOTION_DETECTOR, "Poster Service Stop");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents, including the one from a sticky restart, and intents without an action are
        // ignored.
        if (intent != null && intent.getAction() != null) {
            if (ADD_POSTER_ACTION.equals(intent.getAction())) {
                String path = intent.getStringExtra(FILE_POST_EXTRA);
                if (path != null) {
                    // At most 20 queued posts are accepted, and further paths are dropped and only
                    // logged.
                    if (mPosts.size() < 20) {
                        Log.d(MOTION_DETECTOR, "Add To Poster " + path);
                        // add post to queue
                        try {
                            // An OutOfMemoryError while building or enqueueing the holder is
                            // caught, and the path is then dropped.
                            mPosts.add(new PostHolder(path));
                            // Opens the lock so a worker blocked on an empty queue, or in a 10 s
                            // retry wait, resumes at once.
                            mPoster.update();
                        } catch (OutOfMemoryError e) {
                            Log.d(MOTION_DETECTOR, "No More Space For Posts " + e.getLocalizedMessage());
                        }
                    } else {
                        Log.d(MOTION_DETECTOR, "No More Space For Posts " + path);
                    }
                }
            } else {
                if (EXIT_POSTER_ACTION.equals(intent.getAction())) {
                    Log.d(MOTION_DETECTOR, "Close Poster");
                    // Pending posts are discarded first, then end clears the working flag and
                    // opens the lock so the worker loop can finish.
                    mPosts.clear();
                    mPoster.end();
                }
            }
        }
        // START_STICKY lets the system recreate the service after killing it, with a null
        // intent that the check above ignores.
        return START_STICKY;
    }

    public static String getServer(final SharedPreferences preference) {
        String result;
        if (preference.getBoolean("http_server_secure", false)) {
            result = HTTPS_PREFIX.concat(preference.getString("http_server_adress", ""));
        } else {
            result = HTTP_PREFIX.concat(preference.getString("http_server_adress", ""));
        }
        return result;
    }

    /**
     * Builds the Basic credential token from "user:password" in Base64. Returns null when either
     * value is missing, so no Authorization header is sent.
     */
    public static String getAutorization(final SharedPreferences preference) {
        String user = preference.getString("http_user_user", null);
        String password = PasswordManager.getPasword(preference, "http_user_passwoed");
        return user != null && password != null ? Base64.encode(String.format("%s:%s", user, password).getBytes()) : null;
    }

    /**
     * Writes one file part: boundary, headers, blank line, then raw bytes copied straight to
     * output and a closing CRLF. It returns false when length is 0 and nothing was copied, or when
     * length is nonzero and the copied count differs, for example 2000 bytes copied for length
     * 2048.
     */
    public static boolean setFile(final OutputStream output, final PrintWriter writer, final String boundary, final InputStream stream,
            final String name, final long length, final String tag) throws Exception {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + tag + "\"; filename=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: image/jpeg").append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        // The flush must come before the raw copy, because the bytes bypass the writer and would
        // otherwise land ahead of the buffered headers.
        writer.append("\r\n").flush();

        long size = Implements.copyStream(stream, output);

        writer.append("\r\n").flush();

        if (length == 0) {
            if (size <= 0) {
                return false;
            }
        } else {
            if (size != length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes one text part. The value is sent as is, and the flush keeps the text ordered before
     * any later raw bytes.
     */
    public static void setPost(final PrintWriter writer, final String boundary, final String key, final String value) {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + key + "\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + CHARSET).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n").flush();
    }

    /**
     * Reads the extra form fields from PostStorage, and the finally block closes storage even when
     * retrieval throws.
     */
    public static Map<String, String> getPosts(final Context context) {
        Map<String, String> fields = new HashMap<String, String>();
        final PostStorage storage = new PostStorage(context);
        try {
            storage.onCreate();
            storage.retrivePosts(fields);
        } finally {
            storage.onDestroy();
        }
        return fields;
    }

    public static Intent getBeginIntent(final Context context, final Class<?> service) {
        return new Intent(context, service);
    }

    public static Intent getExitIntent(final Context context, final Class<?> service) {
        final Intent intent = new Intent(context, service);
        intent.setAction(EXIT_POSTER_ACTION);
        return intent;
    }

    /**
     * Intent that queues one file path, which onStartCommand reads back through FILE_POST_EXTRA.
     */
    public static Intent getUpdateIntent(final Context context, final Class<?> service, final String file) {
        final Intent intent = new Intent(context, service);
        intent.setAction(ADD_POSTER_ACTION);
        intent.putExtra(FILE_POST_EXTRA, file);
        return intent;
    }

    /**
     * Background uploader whose loop is steered by mFlowControl. setWorking keeps the loop alive,
     * and block() after close() waits until update() or end() calls open(), or the timeout passes.
     */
    private final class PostWorker extends NetworkThreded<Object, Object, Object> {

        private final ConcurentLock mFlowControl = new ConcurentLock();

        public void begin() {
            mFlowControl.setWorking(true);
            mFlowControl.close();
            try {
                // A failure to execute, for example on a second start, is only logged.
                execute();
            } catch (Exception e) {
                Log.d(MOTION_DETECTOR, "Poster Alredy Running");
            }
        }

        public void end() {
            mFlowControl.setWorking(false);
            mFlowControl.open();
        }

        /**
         * Only opens while working, so an update after end does not change the shutdown.
         */
        public void update() {
            if (mFlowControl.isWorking()) {
                mFlowControl.open();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.d(MOTION_DETECTOR, "Poster Created");
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Settings are read once per run, so changes take effect only when the worker is
            // started again.
            SharedPreferences preference = PreferenceLoader.getDefaultSharedPreferences(Post.this);

            // get general parameters
            Map<String, String> fields = getPosts(Post.this);
            String autorization = getAutorization(preference);
            String adress = getServer(preference);
            String field = preference.getString("http_server_file_name", "");
            // The timeout is stored as a string of seconds, so "5" gives 5000 ms. A non-numeric
            // value throws NumberFormatException on this thread.
            int timeout = Integer.valueOf(preference.getString("request_timeout", "5")) * 1000;
            boolean delete = preference.getBoolean("deletePost", false);
            File folder = FrameSaver.getFolder(Post.this);
            while (mFlowControl.isWorking()) {
                if (mPosts.isEmpty()) {
                    if (delete) {
                        try {
                            File[] files = folder.listFiles(mDefaultFilter);
                            if (files != null) {
                                Log.d(MOTION_DETECTOR, "Cleaning Storage");
                                for (File file : files) {
                                    // A file last modified 13 hours ago gives 46800000 > 43200000
                                    // and is deleted. One modified 11 hours ago is kept.
                                    if (System.currentTimeMillis() - file.lastModified() > EXPIRE) {
                                        file.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d(MOTION_DETECTOR, "Exception While Cleaning, " + e.getLocalizedMessage());
                        }
                    }
                    // wait for next entry
                    Log.d(MOTION_DETECTOR, "Waiting For New Posts");
                    // Sleeps until onStartCommand queues a post or the worker is ended.
                    mFlowControl.block();
                } else {
                    // check internet connectivity
                    if (Conectivity.isOnline(Post.this)) {
                        Log.d(MOTION_DETECTOR, "New Post Added");
                        while (mFlowControl.isWorking()) {
                            // create boundary from current time
                            String boundary = Long.toHexString(System.currentTimeMillis());
                            // peek rather than poll keeps the holder at the head until it is
                            // marked finished. A failed post is retried with the same file after
                            // about 10 s, once connectivity is checked again.
                            PostHolder holder = mPosts.peek();
                            if (holder != null) {
                                File entry = holder.getFile();
                                HttpURLConnection connection = null;
                                try {
                                    // open link to posting server
                                    connection = (HttpURLConnection) new URL(adress).openConnection();
                                    if (autorization != null) {
                                        connection.setRequestProperty("Authorization", "Basic " + autorization);
                                    }
                                    // set streaming
                                    connection.setDoInput(true);
                                    connection.setDoOutput(true);
                                    // set connection timeout
                                    connection.setConnectTimeout(5000);
                                    // set read timeout
                                    connection.setReadTimeout(timeout);
                                    // set agent
                                    connection.setRequestProperty("User-Agent",
                                            "Mozilla/5.0 (X11; U; Linux i686; pl-PL; rv:1.9.0.2) Gecko/20121223 Ubuntu/9.25 (jaunty) Firefox/3.8");
                                    // set boundary
                                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                                    // get output stream
                                    OutputStream output = connection.getOutputStream();
                                    boolean success = false;
                                    PrintWriter writer = null;
                                    InputStream input = null;
                                    try {
                                        // create writer
                                        writer = new PrintWriter(output, true);
                                        if (fields != null && fields.size() > 0) {
                                            Iterator<Map.Entry<String, String>> iterator = fields.entrySet().iterator();
                                            while (iterator.hasNext()) {
                                                Map.Entry<String, String> row = iterator.next();
                                                setPost(writer, boundary, row.getKey(), row.getValue());
                                            }
                                        }
                                        // open file
                                        input = new FileInputStream(entry);
                                        // post file
                                        success = setFile(output, writer, boundary, input, entry.getName(), entry.length(), field);
                                        // post close
                                        writer.append("--" + boundary + "--").append("\r\n");
                                    } finally {
                                        // close resources
                                        Implements.closeStream(input);
                                        // close writter
                                        Implements.closeStream(writer);
                                    }

                                    // Both a complete file copy and exactly HTTP 200 are required,
                                    // so any other status, even another 2xx, counts as a failure
                                    // and is retried.
                                    if (success && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        Log.d(MOTION_DETECTOR, "Post Sukces");
                                        holder.setFinish();
                                    } else {
                                        Log.d(MOTION_DETECTOR, "Post Faild");
                                    }
                                    connection.disconnect();
                                } catch (Exception e) {
                                    Log.d(MOTION_DETECTOR, "Exception While Posting, " + e.getLocalizedMessage() + ", " + entry.getName());
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                }
                                // On success the head is removed and the queue continues. On
                                // failure the holder stays at the head for the next attempt.
                                if (holder.isFinish()) {
                                    mPosts.poll();
                                    if (delete) {
                                        // The local file is deleted only after a successful post,
                                        // and only when deletePost is enabled.
                                        holder.deleteFile();
                                    }
                                } else {
                                    if (mFlowControl.isWorking()) {
                                        mFlowControl.close();
                                    }
                                    // Waits up to 10 s before retrying, unless a new post or end
                                    // opens the lock sooner, then returns to the outer loop to
                                    // recheck connectivity.
                                    mFlowControl.block(10000);
                                    break;
                                }
                            }
                            // While posts succeed, the queue is drained without rechecking
                            // connectivity. The loop leaves when the queue is empty, a post fails
                            // or the worker is ended.
                            if (mPosts.isEmpty()) {
                                break;
                            }
                        }
                        Log.d(MOTION_DETECTOR, "Post Complete");
                    } else {
                        Log.d(MOTION_DETECTOR, "No Network Connectivity");
                        // try to post again ofter 10 sec
                        mFlowControl.block(10000);
                    }
                }
                // Closing again after each pass keeps an earlier open() from letting the next
                // block() pass through without waiting.
                if (mFlowControl.isWorking()) {
                    // close when restart
                    mFlowControl.close();
                }
            }
            // Entries still queued when the worker ends are dropped without being posted.
            mPosts.clear();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Log.d(MOTION_DETECTOR, "Poster Destroy");
            // Stops the service once the worker finishes, and onDestroy then calls end and clears
            // the working flag.
            Post.this.stopSelf();
        }
    }

}
