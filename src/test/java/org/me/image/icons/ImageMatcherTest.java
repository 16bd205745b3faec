/*
 * Checks that ImageAdapter lists a folder's frames, shows a WorkHolder placeholder while a
 * thumbnail loads, and puts each thumbnail only on the row that now shows its file. It also checks
 * that a loaded thumbnail is reused from the cache. Real JPEG files are written with ImageIO, and
 * the test alternates short sleeps with idling the main looper so that work from other threads can
 * post its results.
 */
package org.me.image.icons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.alvivel.detector.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.me.image.holders.WorkHolder;
import org.me.views.ImageAdapter;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageMatcherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File frame(String name, int width, int height, long time) throws Exception {
		File file = folder.newFile(name);
		// A black image of the given size; only its width and height matter to the checks.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		file.setLastModified(time);
		return file;
	}

	private static ImageView image(View row) {
		return (ImageView) row.findViewById(R.id.image);
	}

	private static void settle(ImageView view) throws Exception {
		// Polls up to 500 times at 10 ms until the placeholder is replaced.
		for (int i = 0; i < 500 && view.getDrawable() instanceof WorkHolder; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A row shows the placeholder, then the thumbnail of the file it shows now (a recycled row's
	 * earlier file never lands on it); a thumbnail once loaded comes from the cache.
	 */
	@Test
	public void rowsGetTheThumbnailOfTheirOwnFileThenFromTheCache() throws Exception {
		frame("2000_1_1.jpg", 200, 100, 2000000L);
		frame("1000_1_1.jpg", 100, 200, 1000000L);
		Context context = RuntimeEnvironment.getApplication();
		ImageAdapter adapter = new ImageAdapter(context);
		adapter.updateList(folder.getRoot().getPath(), null);
		// The list fills in only after the looper runs, so the count is polled.
		for (int i = 0; i < 500 && adapter.getCount() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, adapter.getCount());
		ListView parent = new ListView(context);
		float size = adapter.getMaxSize();

		View row = adapter.getView(0, null, parent);
		assertTrue(image(row).getDrawable() instanceof WorkHolder);
		// Recycled for the second file before the first thumbnail arrived.
		row = adapter.getView(1, row, parent);
		settle(image(row));
		Bitmap thumbnail = ((BitmapDrawable) image(row).getDrawable()).getBitmap();
		// Expected subsample: 200 over the adapter's max size, rounded, then raised to an even
		// number. For example, a size of 60 gives round(3.33) = 3, raised to 4, so the height is
		// 200 / 4 = 50. Math.max guards the sizes above 400, where the rounded value is 0.
		int sample = Math.round(200 / size);
		if (sample % 2 != 0) ++sample;
		assertEquals(200 / Math.max(1, sample), thumbnail.getHeight());
		// Only the 100x200 file gives a height at least equal to the width, so the thumbnail is
		// from row 1's file and not from the landscape file the row first asked for.
		assertTrue(thumbnail.getHeight() >= thumbnail.getWidth());

		View again = adapter.getView(1, null, parent);
		assertFalse(image(again).getDrawable() instanceof WorkHolder);
		// The same Bitmap instance, so this row got it from the cache and not from a new decode.
		assertSame(thumbnail, ((BitmapDrawable) image(again).getDrawable()).getBitmap());
	}
}
