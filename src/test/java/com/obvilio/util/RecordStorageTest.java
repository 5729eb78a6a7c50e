/*
 * Checks that RecordStorage keeps one byte record per id and returns null for an id never written.
 * A rewrite must replace a record whole, and the record must outlive the instance that wrote it.
 * Record stores are cleared before each test so one test's writes cannot satisfy another's null
 * checks.
 */
package com.obvilio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import com.obvilio.MidpHost;

public class RecordStorageTest {

	@Before
	public void freshPhone() {
		MidpHost.clearRecordStores();
	}

	@Test
	public void readGivesNullBeforeWriteAndTheWrittenBytesAfter() {
		final RecordStorage storage = new RecordStorage();
		assertNull(storage.read(2));

		storage.write(new byte[] { 3, 1, 0 }, 2);
		assertArrayEquals(new byte[] { 3, 1, 0 }, storage.read(2));
		// A fresh instance reads the same bytes, so the record is kept beyond the object that
		// wrote it.
		assertArrayEquals(new byte[] { 3, 1, 0 }, new RecordStorage().read(2));
	}

	@Test
	public void eachIdKeepsItsOwnRecordAndWriteReplacesIt() {
		final RecordStorage storage = new RecordStorage();
		storage.write(new byte[] { 1, 2, 3, 4 }, 0);
		storage.write(new byte[] { 9 }, 1);
		// Rewriting id 0 with two bytes must leave only those two, not the tail of the earlier
		// four, and must not disturb id 1.
		storage.write(new byte[] { 5, 6 }, 0);

		assertArrayEquals(new byte[] { 5, 6 }, storage.read(0));
		assertArrayEquals(new byte[] { 9 }, storage.read(1));
		assertNull(storage.read(2));
	}
}
