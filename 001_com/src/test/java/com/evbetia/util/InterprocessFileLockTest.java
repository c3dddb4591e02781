/*
 * Checks that a second write lock on a held file fails with IOException only after waiting out its
 * 300 ms timeout, and that a new lock succeeds once the first is closed.
 */
package com.evbetia.util;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterprocessFileLockTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 10000)
	public void busyLockWaitsItsTimeoutAndIsFreeAfterRelease() throws Exception {
		File file = new File(tmp.getRoot(), ".lock");
		try (InterprocessFileLock first = new InterprocessFileLock(file)) {
			first.lockWrite(0);
			InterprocessFileLock second = new InterprocessFileLock(file);
			long start = System.currentTimeMillis();
			try {
				second.lockWrite(300);
				Assert.fail("second lock taken on a held file");
			} catch (IOException expected) {
				// The elapsed time shows that lockWrite waited before failing instead of failing
				// at once.
				Assert.assertTrue(System.currentTimeMillis() - start >= 300);
			}
		}
		try (InterprocessFileLock third = new InterprocessFileLock(file)) {
			third.lockWrite(0);
		}
	}
}
