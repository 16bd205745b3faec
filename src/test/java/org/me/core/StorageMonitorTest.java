package org.me.core;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageMonitorTest {

	/** 60 million blocks (about 240 GB) at 50 percent: a third free is low. */
	@Test
	public void largeStorageBelowItsLimitIsLow() {
		ShadowStatFs.registerStats("/storage/frames", 60000000, 20000000, 20000000);
		assertFalse(new StorageMonitor("/storage/frames", 50).isAvailableStorage());
	}
}
