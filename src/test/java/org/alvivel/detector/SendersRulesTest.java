/*
 * Checks three small sender rules without any server: holders give up after a fixed number of file
 * reads or when marked or missing, Upload's private createPath joins a folder and a name, and Post
 * writes multipart parts to a stream. The first test counts getFile calls on one cached file. The
 * second test reaches createPath by reflection. The third test compares the exact bytes that Post
 * wrote.
 */
package org.alvivel.detector;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.image.holders.MailHolder;
import org.me.image.holders.PostHolder;
import org.me.image.holders.UploadHolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The senders' rules: retries, the FTP path join, the multipart framing. */
@RunWith(RobolectricTestRunner.class)
public class SendersRulesTest {

	@Test
	public void holdersGiveUpAfterTheirRetries() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.jpg");
		Files.write(file.toPath(), new byte[] { 1 });
		UploadHolder upload = new UploadHolder(file);
		PostHolder post = new PostHolder(file.getPath());
		MailHolder mail = new MailHolder(file, new SimpleDateFormat("yyyy"));
		// Three rounds of getFile leave every holder unfinished. A fourth round finishes the
		// upload and post holders but not the mail holder. The mail holder needs a fifth call.
		for (int i = 0; i < 3; i++) {
			upload.getFile();
			post.getFile();
			mail.getFile();
		}
		assertFalse(upload.isFinish() || post.isFinish() || mail.isFinish());
		upload.getFile();
		post.getFile();
		mail.getFile();
		assertTrue(upload.isFinish() && post.isFinish());
		assertFalse(mail.isFinish());
		mail.getFile();
		assertTrue(mail.isFinish());

		// A marked holder is done at once, and so is one whose file is gone.
		UploadHolder fresh = new UploadHolder(file);
		fresh.setFinish();
		assertTrue(fresh.isFinish());
		// This PostHolder takes the File itself rather than its path; deleting through it removes
		// the cached file that the MailHolder below is then built on.
		PostHolder gone = new PostHolder(file);
		assertTrue(gone.deleteFile());
		assertTrue(gone.isFinish() && new MailHolder(file, new SimpleDateFormat("yyyy")).isFinish());
	}

	@Test
	public void ftpPathJoinsWithOneSlash() throws Exception {
		// createPath is private, so it is made accessible and invoked on a plain Upload instance.
		Method join = Upload.class.getDeclaredMethod("createPath", String.class, String.class);
		join.setAccessible(true);
		Upload upload = new Upload();
		assertEquals("/up/x", join.invoke(upload, "/up", "x"));
		// A folder that already ends in a slash gets no second one, and the root "/" joins to
		// "/x".
		assertEquals("/up/x", join.invoke(upload, "/up/", "x"));
		assertEquals("/x", join.invoke(upload, "/", "x"));
	}

	@Test
	public void multipartFraming() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(out, true);
		// setPost writes one text field part for name "camera" with value "door" under boundary
		// "B".
		Post.setPost(writer, "B", "camera", "door");
		byte[] image = { 'J', 'P', 'G' };
		assertTrue(Post.setFile(out, writer, "B", new ByteArrayInputStream(image), "a.jpg", 3, "frame"));
		// Both parts end in CRLF, and neither call writes the closing "--B--" line.
		assertEquals("--B\r\nContent-Disposition: form-data; name=\"camera\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\ndoor\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"frame\"; filename=\"a.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\nContent-Transfer-Encoding: binary\r\n\r\nJPG\r\n",
				new String(out.toByteArray(), StandardCharsets.UTF_8));

		// A copy shorter than the stated length fails; with no length, only an empty one does.
		assertFalse(Post.setFile(out, writer, "B", new ByteArrayInputStream(image), "a.jpg", 4, "frame"));
		// A length of 0 means no length check: three copied bytes pass, while the empty stream on
		// the next line fails.
		assertTrue(Post.setFile(out, writer, "B", new ByteArrayInputStream(image), "a.jpg", 0, "frame"));
		assertFalse(Post.setFile(out, writer, "B", new ByteArrayInputStream(new byte[0]), "a.jpg", 0, "frame"));
	}
}
