/*
 * Checks that SeedTotalList ranks AndroidUser entries by base points plus manual points, whether
 * addSmart or addFromBottom inserts them. It also checks that addSmart with an existing id
 * replaces the old entry, and that removal keeps the ranking and the id lookup in step.
 */
package com.braviro.android;

import static org.junit.Assert.*;
import org.junit.Test;

public class SeedTotalListTest {
	/**
	 * Builds a user whose total is pts plus manual, so u(2, 1, 50) totals 51.
	 */
	static AndroidUser u(long id, int pts, int manual) {
		AndroidUser a = new AndroidUser("u" + id, id, pts);
		a.addManualPoints(manual);
		return a;
	}

	static void order(SeedTotalList l, long... ids) {
		assertEquals(ids.length, l.size());
		for (int i = 0; i < ids.length; i++) assertEquals(ids[i], l.getScoreAtIndex(i).getNumericId());
	}

	@Test public void ranksByAvailablePointsAndRemoves() {
		SeedTotalList l = new SeedTotalList();
		l.addSmart(u(1, 10, 0));
		l.addSmart(u(2, 1, 50));
		l.addFromBottom(u(3, 20, 5));
		l.addSmart(u(4, 30, 0));
		// The totals are 51, 30, 25 and 10, so the ids come out 2, 4, 3, 1 even though user 3 went
		// in through addFromBottom.
		order(l, 2, 4, 3, 1);
		AndroidUser up = u(1, 10, 90);
		// User 1 now totals 100, so addSmart returns index 0 and the size stays 4: the old entry
		// for id 1 is dropped, not kept as a duplicate.
		assertEquals(0, l.addSmart(up));
		order(l, 1, 2, 4, 3);
		assertSame(up, l.getUserScore(1));
		AndroidUser four = l.getUserScore(4);
		assertSame(four, l.removeUser(4));
		assertNull(l.getUserScore(4));
		assertEquals(-1, l.getIndex(four));
		order(l, 1, 2, 3);
	}

	@Test public void removeUserAndHashOnlyWaitForTheListsLock() throws Exception {
		SeedTotalList l = new SeedTotalList();
		l.addSmart(u(1, 10, 0));
		l.addSmart(u(2, 20, 0));
		AndroidUser nine = u(9, 1, 0);
		// Afterwards getUserScore finds id 9 while the ranking holds only id 2, so
		// setPlayerScoreWithoutList fills the id lookup alone.
		ABPScoreListTest.whileLocked(l, () -> l.removeUser(1), () -> l.setPlayerScoreWithoutList(nine, 9));
		order(l, 2);
		assertSame(nine, l.getUserScore(9));
	}
}
