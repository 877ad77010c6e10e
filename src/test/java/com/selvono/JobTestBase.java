package com.selvono;

import org.junit.After;
import org.junit.Before;

/**
 * The job tests' start and end: each test's app runs on the stand-in backend with fresh singletons, as a new
 * process would, and its push connection ends with it (else it would answer for the next test's login).
 */
public abstract class JobTestBase {

	protected Host host;

	@Before
	public void startFreshApp() throws Exception {
		// A new Host per test, so no singleton state carries over between tests.
		host = Host.freshApp();
	}

	@After
	public void endApp() {
		host.end();
	}
}
