/*
 * Base class for the Robolectric tests. Each test gets a Backend server on a free local port,
 * loaded from DATA. The proxy properties route this JVM's plain-HTTP HttpURLConnection requests to
 * that server, whatever host they name. until is the shared wait that lets background threads and
 * posted work finish.
 */
package com.lorriza.leadersenggj.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorriza.leadersenggj.AndromedaApplication;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Starts the backend stand-in on a free port and points the code's server names at it.
 */
abstract class BackendTest {
	/**
	 * Each row is a kind followed by |-separated fields that Backend reads by position. Institute
	 * 2 is expected to be blocked, and institutes 3 and 4 differ from the others in their version
	 * fields. Institute 5 has no students. Key MGR-7 belongs to both manager 7 and student 56, and
	 * ADMIN-5 to both institute 5 and manager 8.
	 */
	static final List<String> DATA = List.of(
			"institute|1|Hanbit|ADMIN-1|30|201903|40|40|0",
			"institute|2|Blocked|ADMIN-2|10|201501|40|40|-1",
			"institute|3|Old|ADMIN-3|10|201601|41|40|0",
			"institute|4|Newer|ADMIN-4|10|201601|40|41|0",
			"institute|5|Empty|ADMIN-5|10|201601|40|40|0",
			"manager|7|Park|MGR-7|1",
			"manager|8|Shared|ADMIN-5|1",
			"division|3|Blue|1|7",
			"division|4|Green|1|0",
			"division|9|Red|2|0",
			"student|12|Kim|STU-12|3|1",
			"student|34|Lee|STU-34|4|1",
			"student|56|Choi|MGR-7|3|1",
			"student|90|Han|STU-90|9|2");
	Backend backend;
	AndromedaApplication app = (AndromedaApplication) RuntimeEnvironment.getApplication();

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reports.
		backend = new Backend(DATA, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + backend.port());
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Lets background threads finish and runs what they posted, the clock moved past the splash.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 400 passes of 25 ms give about 10 s of real time. Each pass moves the Robolectric
		// clock 3 s and runs what is due on the main looper.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition that is still false after the last pass fails the test here.
		assertTrue(done.getAsBoolean());
	}
}
