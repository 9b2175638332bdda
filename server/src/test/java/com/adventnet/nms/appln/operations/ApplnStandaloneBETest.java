/*
 * Runs ApplnStandaloneBE.callMain on a separate thread while the APPLNFW module flag is false, and
 * checks that it keeps waiting without initializing. It then sets the flag and checks that the BE
 * finishes and marks APPLNIMPL initialized. Both flags are reset first, so a value left by earlier
 * code in the same JVM cannot skip the wait.
 */
package com.adventnet.nms.appln.operations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.adventnet.nms.extranet.utils.server.RMEServerUtil;

public class ApplnStandaloneBETest
{
	// the BE waits for APPLNFW, then creates its singletons and marks APPLNIMPL initialized
	@Test
	public void standaloneBEStartsAfterFramework() throws Exception
	{
		RMEServerUtil.setIsModuleInitialized("APPLNFW", false);
		RMEServerUtil.setIsModuleInitialized("APPLNIMPL", false);
		final ApplnStandaloneBE be = new ApplnStandaloneBE();
		Thread t = new Thread()
		{
			public void run()
			{
				be.callMain(new String[0]);
			}
		};
		t.start();
		// 600 ms is how long the thread must stay blocked for the first checks. The later join
		// gives startup up to 5000 ms once APPLNFW is set.
		t.join(600);
		assertTrue(t.isAlive());
		assertFalse(be.isInitialized() || RMEServerUtil.getIsModuleInitialized("APPLNIMPL"));
		RMEServerUtil.setIsModuleInitialized("APPLNFW", true);
		t.join(5000);
		assertTrue(be.isInitialized());
		assertTrue(RMEServerUtil.getIsModuleInitialized("APPLNIMPL"));
	}
}
