/*
 * Checks how AppInvokeParams reads its named command-line values and its defaults when they are
 * absent, and that it rejects bad lockTimeout values with BadParameterError.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.conf.exception.BadParameterError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class AppInvokeParamsTest {

	@Test
	public void readsTheCommandLineParameters() throws Exception {
		Map<String, String> named = new HashMap<>();
		named.put("instanceId", "auto");
		named.put("lockTimeout", "5000");
		named.put("faststart", "1");
		// fullscr is given as true while faststart is given as 1, and both read as on.
		named.put("fullscr", "true");
		AppInvokeParams params = new AppInvokeParams(named);
		Assert.assertEquals("auto", params.getInstanceId());
		Assert.assertEquals(5000L, params.getLockTimeout());
		Assert.assertTrue(params.isFastStart());
		Assert.assertTrue(params.isFullScreen());

		AppInvokeParams none = new AppInvokeParams(Collections.emptyMap());
		Assert.assertEquals(AppInvokeParams.DEFAULT_LOCK_TIMEOUT, none.getLockTimeout());
		Assert.assertFalse(none.isFastStart());
		Assert.assertFalse(none.isFullScreen());
	}

	/** Non-numbers and values outside 0..one week are the "Parameter Error" the program shows. */
	@Test
	public void badLockTimeoutIsAParameterError() {
		// One non-number and one value just past each end of the 0 to 604800000 ms range; the
		// message quotes the value exactly as given.
		for (String bad : new String[] {"abc", "-1", "604800001"}) {
			try {
				new AppInvokeParams(Collections.singletonMap("lockTimeout", bad));
				Assert.fail("accepted lockTimeout " + bad);
			} catch (BadParameterError ex) {
				Assert.assertEquals("invalid value '" + bad + "' of lockTimeout parameter", ex.getMessage());
			}
		}
	}
}
