/*
 * Checks yuvToArgbBitmap on a 4x4 NV21 frame made of four 2x2 blocks, whose luma and chroma should
 * come out as pure red, green, blue and black. NV21 holds the 16 luma bytes first and then one V,U
 * pair for each 2x2 block.
 */
package org.me.media;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameSaverTest {

	/** Paints the 2x2 block at x, y of a 4x4 NV21 frame. */
	private static void block(byte[] nv21, int x, int y, int luma, int u, int v) {
		for (int row = y; row < y + 2; row++)
			for (int column = x; column < x + 2; column++)
				nv21[row * 4 + column] = (byte) luma;
		// Chroma row y/2 starts at 16 + (y/2)*4, and block x takes bytes x and x+1 there; block
		// (2,2) writes V at 22 and U at 23.
		nv21[16 + (y / 2) * 4 + x] = (byte) v;
		nv21[16 + (y / 2) * 4 + x + 1] = (byte) u;
	}

	@Test
	public void yuvToArgbBitmapPaintsTheFrameColours() {
		byte[] nv21 = new byte[24];
		block(nv21, 0, 0, 82, 90, 240);
		block(nv21, 2, 0, 145, 54, 34);
		block(nv21, 0, 2, 41, 240, 110);
		block(nv21, 2, 2, 16, 128, 128);
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FrameSaver.yuvToArgbBitmap(nv21, bitmap, 4, 4);
		assertEquals(Color.RED, bitmap.getPixel(1, 1));
		assertEquals(Color.GREEN, bitmap.getPixel(3, 0));
		assertEquals(Color.BLUE, bitmap.getPixel(0, 3));
		assertEquals(Color.BLACK, bitmap.getPixel(2, 2));
	}
}
