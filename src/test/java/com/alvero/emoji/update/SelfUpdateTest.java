/*
 * Checks that versions compare part by part as numbers, so 1.10 is newer than 1.9 and an extra
 * part makes a version newer.
 */
package com.alvero.emoji.update;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelfUpdateTest {

	@Test
	public void versionsCompareByNumberedParts() {
		assertTrue(SelfUpdate.compareVersions("1.10", "1.9") > 0);
		assertTrue(SelfUpdate.compareVersions("1.9", "1.10") < 0);
		assertTrue(SelfUpdate.compareVersions("1.0.1", "1.0") > 0);
	}
}
