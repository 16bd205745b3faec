/*
 * Drives the Upload (FTP), Post (HTTP) and Email (SMTP) services and their settings screens
 * against servers on the loopback address. setUp starts a JDK HttpServer that records every
 * request, a fake FTP server with an in-memory file system, and a GreenMail SMTP server; tearDown
 * stops all three. The tests either fill the screens' dialogs through click and fill and read the
 * result with runTest, or write the preferences directly. They then start a service with its
 * update intent, wait through await, which also pumps the main looper, and end the service with
 * its exit intent through stop.
 */
package org.alvivel.detector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.encryption.PasswordManager;
import org.me.preference.PreferenceLoader;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The three senders and their settings screens against real servers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SendersTest {

	/** One HTTP request as the server saw it. */
	static final class Request {
		final String auth, type;
		final byte[] body;
		final int code;
		Request(String auth, String type, byte[] body, int code) {
			this.auth = auth; this.type = type; this.body = body; this.code = code;
		}
		/**
		 * ISO-8859-1 maps every byte to one char, so binary bodies can be searched with contains
		 * without losing bytes.
		 */
		String text() { return new String(body, StandardCharsets.ISO_8859_1); }
	}

	/**
	 * The HTTP handler adds to this list on the server's thread while the test thread reads it,
	 * hence the copy-on-write list.
	 */
	private final List<Request> mRequests = new CopyOnWriteArrayList<>();
	/** Codes the HTTP server answers with, in turn; 200 once empty. */
	private final Queue<Integer> mCodes = new ConcurrentLinkedQueue<>();
	private HttpServer mHttp;
	private FakeFtpServer mFtp;
	private UnixFakeFileSystem mFiles;
	private GreenMail mMail;
	private int mFtpPort, mMailPort;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mHttp.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// An empty queue gives null, which becomes 200; for example, after mCodes.add(403) the
			// next request gets 403 and later ones get 200.
			Integer code = mCodes.poll();
			code = code == null ? 200 : code;
			mRequests.add(new Request(exchange.getRequestHeaders().getFirst("Authorization"),
					exchange.getRequestHeaders().getFirst("Content-Type"), body, code));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		mHttp.start();

		// The dialogs take ports of at most four digits.
		mFtpPort = freePort();
		mFtp = new FakeFtpServer();
		mFtp.setServerControlPort(mFtpPort);
		// The only account is "cam" with password "secret"; a test that sends "wrong" fails at
		// login.
		mFtp.addUserAccount(new UserAccount("cam", "secret", "/"));
		mFiles = new UnixFakeFileSystem();
		// Only /up exists, so the folder /none entered in the FTP test fails the folder check.
		mFiles.add(new DirectoryEntry("/up"));
		mFtp.setFileSystem(mFiles);
		mFtp.start();

		mMailPort = freePort();
		mMail = new GreenMail(new ServerSetup(mMailPort, "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("cam@localhost", "pw"));
		mMail.start();
		// The fake FTP server starts on its own thread, so setUp waits until it reports started.
		await(() -> mFtp.isStarted());
	}

	@After
	public void tearDown() {
		mHttp.stop(0);
		mFtp.stop();
		mMail.stop();
	}

	@Test
	public void ftpSettingsTestAndUpload() throws Exception {
		// A fixed ANDROID_ID is stored before PasswordManager.getKey runs on the context, and that
		// key goes into Global.mKey.
		Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Global.mKey = PasswordManager.getKey(mContext);
		Server server = Robolectric.buildActivity(Server.class).setup().get();
		click(server, "selectServer");
		fill(R.id.upload_input_button_ok, R.id.adress_input_text, "ftp://127.0.0.1",
				R.id.port_input_text, String.valueOf(mFtpPort), R.id.folder_input_text, "/none");
		click(server, "selectUser");
		fill(R.id.user_input_button_ok, R.id.user_input_text, "cam", R.id.password_input_text, "wrong");
		assertEquals(text(R.string.test_login_fail_result), runTest(server));

		click(server, "selectUser");
		// Only the password field is retyped; the user name already in the dialog stays "cam".
		// Login now passes, and the missing folder /none is reported.
		fill(R.id.user_input_button_ok, R.id.password_input_text, "secret");
		String stored = prefs().getString("user_passwoed", "");
		assertNotEquals("secret", stored);
		// The stored password is neither the plain text nor its plain Base64 form.
		assertNotEquals(java.util.Base64.getEncoder().encodeToString("secret".getBytes()), stored);
		assertEquals(text(R.string.test_folder_fail_result), runTest(server));

		click(server, "selectServer");
		fill(R.id.upload_input_button_ok, R.id.folder_input_text, "/up");
		// The scheme typed earlier is stripped from the stored address.
		assertEquals("127.0.0.1", prefs().getString("server_adress", null));
		assertEquals(text(R.string.test_posotive_result), runTest(server));

		// Into a dated folder, the local file deleted.
		prefs().edit().putBoolean("uploadToDate", true).putBoolean("deleteUpload", true).commit();
		SimpleDateFormat format = new SimpleDateFormat();
		format.applyLocalizedPattern(text(R.string.upload_folder_datatime_format));
		// The folder name is taken both before and after the upload, so a change of period during
		// the upload still matches one of the two names.
		String before = format.format(System.currentTimeMillis());
		File frame = frame("a.jpg");
		Upload upload = Robolectric.buildService(Upload.class).create().get();
		upload.onStartCommand(Upload.getUpdateIntent(mContext, Upload.class, frame.getPath()), 0, 1);
		// With deleteUpload set, the frame's disappearance marks the end of the upload.
		await(() -> !frame.exists());
		stop(upload, Upload.getExitIntent(mContext, Upload.class));
		// /up held nothing before, so its single entry is the dated folder.
		String folder = (String) mFiles.listNames("/up").get(0);
		assertTrue(Arrays.asList(before, format.format(System.currentTimeMillis())).contains(folder));
		assertArrayEquals(bytes("a.jpg"), stored("/up/" + folder + "/a.jpg"));

		// Under the fixed name, the local file kept.
		prefs().edit().putBoolean("uploadToDate", false).putBoolean("deleteUpload", false)
				.putBoolean("ftp_static_name", true).commit();
		File second = frame("b.jpg");
		upload = Robolectric.buildService(Upload.class).create().get();
		upload.onStartCommand(Upload.getUpdateIntent(mContext, Upload.class, second.getPath()), 0, 1);
		await(() -> mFiles.exists("/up/motion_file.jpg"));
		stop(upload, Upload.getExitIntent(mContext, Upload.class));
		assertArrayEquals(bytes("b.jpg"), stored("/up/motion_file.jpg"));
		// The check also covers /up/motion_file.temp, which must not be left behind next to the
		// fixed name.
		assertFalse(mFiles.exists("/up/motion_file.temp"));
		// deleteUpload is now false, so the frame stays on disk.
		assertTrue(second.exists());
	}

	@Test
	public void httpSettingsTestAndPost() throws Exception {
		Website website = Robolectric.buildActivity(Website.class).setup().get();
		click(website, "selectServer");
		// An upper-case scheme with backslashes still sets the secure flag and is removed from the
		// stored address.
		fill(R.id.post_input_button_ok, R.id.script_input_text, "HTTPS:\\\\example/up", R.id.name_input_text, "frame");
		assertTrue(prefs().getBoolean("http_server_secure", false));
		assertEquals("example/up", prefs().getString("http_server_adress", null));
		String adress = "127.0.0.1:" + mHttp.getAddress().getPort() + "/up";
		click(website, "selectServer");
		// Typing a plain http address clears the secure flag again, and the file field name
		// "frame" from the first fill is kept.
		fill(R.id.post_input_button_ok, R.id.script_input_text, "http://" + adress);
		assertFalse(prefs().getBoolean("http_server_secure", true));
		assertEquals(adress, prefs().getString("http_server_adress", null));
		assertEquals("frame", prefs().getString("http_server_file_name", null));
		click(website, "selectUser");
		fill(R.id.user_input_button_ok, R.id.user_input_text, "cam", R.id.password_input_text, "pw");
		// The add menu opens the dialog for an extra form field, camera=door, which goes into
		// every later post.
		website.onOptionsItemSelected(new RoboMenuItem(R.id.add_menu));
		fill(R.id.post_item_input_button_ok, R.id.post_item_name_input_text, "camera",
				R.id.post_item_value_input_text, "door");

		String basic = "Basic " + java.util.Base64.getEncoder().encodeToString("cam:pw".getBytes());
		assertEquals(text(R.string.test_posotive_result_http), runTest(website));
		Request test = mRequests.get(0);
		assertEquals(basic, test.auth);
		// The extra field appears as a UTF-8 text part with CRLF framing.
		assertTrue(test.text().contains("name=\"camera\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\ndoor\r\n"));
		byte[] raw = mContext.getResources().openRawResource(R.raw.post_test_file).readAllBytes();
		// The connection test uploads the raw post_test_file resource byte for byte.
		assertTrue(test.text().contains(new String(raw, StandardCharsets.ISO_8859_1)));
		// This 403 answers the second test request, and the dialog's message is filled in with
		// that code.
		mCodes.add(403);
		assertEquals(String.format(text(R.string.test_negative_result), 403), runTest(website));

		// The service: refused once, then sent again after a pause.
		mCodes.add(500);
		File frame = frame("c.jpg");
		Post post = Robolectric.buildService(Post.class).create().get();
		post.onStartCommand(Post.getUpdateIntent(mContext, Post.class, frame.getPath()), 0, 1);
		// A second after the start only the refused request has arrived, so the retry is not
		// immediate.
		Thread.sleep(1000);
		assertEquals(3, mRequests.size());
		await(() -> mRequests.size() == 4);
		stop(post, Post.getExitIntent(mContext, Post.class));
		assertEquals(500, mRequests.get(2).code);
		Request sent = mRequests.get(3);
		assertEquals(200, sent.code);
		assertEquals(basic, sent.auth);
		// The boundary is read from the Content-Type header; for example, "multipart/form-data;
		// boundary=X" gives "X".
		String boundary = sent.type.substring("multipart/form-data; boundary=".length());
		assertTrue(sent.type.startsWith("multipart/form-data; boundary="));
		assertTrue(sent.text().contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"frame\"; filename=\"c.jpg\""));
		// The file bytes are followed by CRLF and the closing boundary with its trailing "--".
		assertTrue(sent.text().contains(new String(bytes("c.jpg"), StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n"));
		assertTrue(sent.text().contains("door"));
	}

	@Test
	public void mailSettingsTestAndEmail() throws Exception {
		Mailbox mailbox = Robolectric.buildActivity(Mailbox.class).setup().get();
		click(mailbox, "selectServer");
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.mail_secure_input_text)).setChecked(false);
		fill(R.id.mail_input_button_ok, R.id.mail_server_input_text, "127.0.0.1", R.id.mail_port_input_text, String.valueOf(mMailPort));
		assertFalse(prefs().getBoolean("mail_target_secure", true));
		click(mailbox, "selectUser");
		fill(R.id.user_input_button_ok, R.id.user_input_text, "cam@localhost", R.id.password_input_text, "pw");
		((EditTextPreference) mailbox.findPreference("mail_target_adress")).setText("me@localhost");
		((EditTextPreference) mailbox.findPreference("email_send_subject")).setText("Alarm");
		((EditTextPreference) mailbox.findPreference("email_send_message")).setText("Motion at %s");
		assertEquals(text(R.string.test_posotive_result_mail), runTest(mailbox));
		assertEquals("me@localhost", mMail.getReceivedMessages()[0].getAllRecipients()[0].toString());

		SimpleDateFormat format = new SimpleDateFormat();
		format.applyLocalizedPattern(text(R.string.event_datatime_format));
		File frame = frame("d.jpg");
		// The message body fills the "%s" in "Motion at %s" with the frame's modification time in
		// the event format.
		String body = "Motion at " + format.format(frame.lastModified());
		Email email = Robolectric.buildService(Email.class).create().get();
		email.onStartCommand(Email.getUpdateIntent(mContext, Email.class, frame.getPath()), 0, 1);
		await(() -> mMail.getReceivedMessages().length == 2);
		stop(email, Email.getExitIntent(mContext, Email.class));
		MimeMessage attached = mMail.getReceivedMessages()[1];
		assertEquals("Alarm", attached.getSubject());
		// Parsed from the raw stream: the javax.mail jar's mailcap handlers don't fit jakarta.mail.
		MimeMultipart parts = new MimeMultipart(new ByteArrayDataSource(attached.getInputStream(), attached.getContentType()));
		// The first part holds the body text and the second the image, under its file name.
		assertEquals(body, text(parts.getBodyPart(0)));
		assertEquals("d.jpg", parts.getBodyPart(1).getFileName());
		assertArrayEquals(bytes("d.jpg"), parts.getBodyPart(1).getInputStream().readAllBytes());

		((CheckBoxPreference) mailbox.findPreference("email_send_image")).setChecked(false);
		email = Robolectric.buildService(Email.class).create().get();
		email.onStartCommand(Email.getUpdateIntent(mContext, Email.class, frame.getPath()), 0, 1);
		await(() -> mMail.getReceivedMessages().length == 3);
		stop(email, Email.getExitIntent(mContext, Email.class));
		MimeMessage html = mMail.getReceivedMessages()[2];
		assertTrue(html.getContentType().startsWith("text/html"));
		assertEquals(body, text(html));
	}

	@Test
	public void mailStartsPlainAndWaitsAfterAFailure() throws Exception {
		// A bare socket with a backlog of 5 stands in as an SMTP server that never sends a
		// greeting.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			prefs().edit().putString("mail_server_host", "127.0.0.1").putString("mail_server_port", String.valueOf(server.getLocalPort()))
					.putBoolean("mail_target_secure", false).putString("mail_user_user", "cam@localhost")
					.putString("mail_target_adress", "me@localhost").commit();
			Email email = Robolectric.buildService(Email.class).create().get();
			email.onStartCommand(Email.getUpdateIntent(mContext, Email.class, frame("f.jpg").getPath()), 0, 1);
			// Closing the accepted socket without a greeting makes the send fail.
			try (Socket socket = server.accept()) {
				// Plain SMTP waits for the server's greeting; it opens with no TLS handshake.
				socket.setSoTimeout(1000);
				assertThrows(SocketTimeoutException.class, () -> socket.getInputStream().read());
			}
			// The failed mail is not tried again at once.
			server.setSoTimeout(1500);
			// No second connection arrives within 1.5 seconds after that failure.
			assertThrows(SocketTimeoutException.class, server::accept);
			stop(email, Email.getExitIntent(mContext, Email.class));
		}
	}

	@Test
	public void refusedUploadWaits() throws Exception {
		DirectoryEntry locked = new DirectoryEntry("/locked");
		// A read-only folder makes the FTP server refuse the store.
		locked.setPermissionsFromString("r-xr-xr-x");
		mFiles.add(locked);
		prefs().edit().putString("server_adress", "127.0.0.1").putInt("server_port", mFtpPort).putString("server_folder", "/locked")
				.putString("user_user", "cam").putBoolean("deleteUpload", true).commit();
		// The password is written encrypted through PasswordManager, as the settings screen would
		// store it.
		PasswordManager.setPasword(prefs().edit(), "user_passwoed", "secret");
		File frame = frame("g.jpg");
		Upload upload = Robolectric.buildService(Upload.class).create().get();
		upload.onStartCommand(Upload.getUpdateIntent(mContext, Upload.class, frame.getPath()), 0, 1);
		// Given up after its retries, the frame would be deleted; a refused store waits instead.
		Thread.sleep(1500);
		assertTrue(frame.exists());
		stop(upload, Upload.getExitIntent(mContext, Upload.class));
	}

	@Test
	public void offlineSendsNothingAndExitEnds() throws Exception {
		// With no active network, every service is offline.
		shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Every service gets a complete target and a delete flag, so a send would show up both on
		// a server and as a deleted frame.
		prefs().edit().putString("server_adress", "127.0.0.1").putInt("server_port", mFtpPort).putString("server_folder", "/up")
				.putString("user_user", "cam").putString("http_server_adress", "127.0.0.1:" + mHttp.getAddress().getPort() + "/")
				.putString("mail_server_host", "127.0.0.1").putString("mail_server_port", String.valueOf(mMailPort))
				.putBoolean("mail_target_secure", false).putString("mail_user_user", "cam@localhost")
				.putString("mail_target_adress", "me@localhost").putBoolean("deleteUpload", true)
				.putBoolean("deletePost", true).putBoolean("deleteEmail", true).commit();
		File frame = frame("e.jpg");
		Service upload = Robolectric.buildService(Upload.class).create().get();
		Service post = Robolectric.buildService(Post.class).create().get();
		Service email = Robolectric.buildService(Email.class).create().get();
		upload.onStartCommand(Upload.getUpdateIntent(mContext, Upload.class, frame.getPath()), 0, 1);
		post.onStartCommand(Post.getUpdateIntent(mContext, Post.class, frame.getPath()), 0, 1);
		email.onStartCommand(Email.getUpdateIntent(mContext, Email.class, frame.getPath()), 0, 1);
		// Half a second gives the services time to act before their exit intents stop them.
		Thread.sleep(500);
		stop(upload, Upload.getExitIntent(mContext, Upload.class));
		stop(post, Post.getExitIntent(mContext, Post.class));
		stop(email, Email.getExitIntent(mContext, Email.class));
		// The frame survives, and the HTTP, FTP and mail servers all received nothing.
		assertTrue(frame.exists());
		assertTrue(mRequests.isEmpty());
		assertTrue(mFiles.listNames("/up").isEmpty());
		assertEquals(0, mMail.getReceivedMessages().length);
	}

	/**
	 * Tests read and write settings through the same PreferenceLoader call that is used for the
	 * default preferences.
	 */
	private SharedPreferences prefs() {
		return PreferenceLoader.getDefaultSharedPreferences(mContext);
	}

	private String text(int id) {
		return mContext.getString(id);
	}

	private static String text(Part part) throws Exception {
		return new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the deterministic content for this name into the cache folder, so tests can later
	 * compare uploads against bytes(name).
	 */
	private File frame(String name) throws IOException {
		File file = new File(mContext.getCacheDir(), name);
		Files.write(file.toPath(), bytes(name));
		return file;
	}

	/**
	 * Returns 3000 bytes where byte i is (byte) (i * 31 + name.hashCode()), keeping the low 8
	 * bits. Different names give different contents, and the same name always gives the same
	 * bytes.
	 */
	private static byte[] bytes(String name) {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31 + name.hashCode());
		return data;
	}

	private byte[] stored(String path) throws IOException {
		// Reads the content of a file in the fake FTP file system; the entry must exist and be a
		// file.
		return ((FileEntry) mFiles.getEntry(path)).createInputStream().readAllBytes();
	}

	private static void click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		// Calls the preference's click listener directly, which opens that screen's dialog.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** Types the texts into the latest dialog's fields (id, text pairs) and presses its button. */
	private static void fill(int button, Object... fields) {
		// Fields come in id and text pairs; an odd count fails on fields[i + 1].
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < fields.length; i += 2)
			((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		dialog.findViewById(button).performClick();
	}

	/** Runs the screen's connection test and gives the message of the result dialog. */
	private static String runTest(PreferenceActivity activity) {
		// The earlier dialog is remembered so that an old result dialog is not taken as the new
		// one.
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		click(activity, "executeTest");
		await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog shown during the test is also an AlertDialog, so it is skipped
			// until the result dialog replaces it.
			return latest != previous && !(latest instanceof ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void stop(Service service, android.content.Intent exit) {
		// The exit intent uses start id 2, after the update's id 1, and the wait lasts until the
		// service stops itself.
		service.onStartCommand(exit, 0, 2);
		await(() -> shadowOf(service).isStoppedBySelf());
	}

	private static void await(BooleanSupplier done) {
		// Each poll first fails the test once 20 seconds have passed, then runs pending
		// main-looper tasks, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static int freePort() {
		// The search starts at a random port from 9000 to 9899 and counts up. A successful bind
		// proves the port was free at that moment, and the socket is closed before the port is
		// returned.
		for (int port = 9000 + (int) (Math.random() * 900);; port++) {
			try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				return port;
			} catch (IOException e) {
				// taken, try the next
			}
		}
	}
}
