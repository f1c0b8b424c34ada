/*
 * Tests the score list's ordering and its lid lookup, which are kept side by side. five builds a
 * fixed five-entry list through both insert methods, and each test then checks order, identity of
 * stored entries, removal from one or both structures, duplicate repair, and which calls lock on
 * the list object itself.
 */
package com.braviro.android;

import static org.junit.Assert.*;
import org.junit.Test;

public class ABPScoreListTest {
	/**
	 * Builds a score of level lv, a second value of 0, name "p" plus the lid, and the lid.
	 */
	static ABPScore s(int lv, long lid) { return new ABPScore(lv, 0, "p" + lid, lid); }

	/**
	 * Checks size and lid order at once, so a stray or missing entry fails here.
	 */
	static void order(ABPScoreList l, long... lids) {
		assertEquals(lids.length, l.size());
		for (int i = 0; i < lids.length; i++) assertEquals(lids[i], l.getScoreAtIndex(i).getLid());
	}

	/**
	 * Mixed insertion methods and orders must still end in descending scores 5, 4, 3, 2, 1.
	 */
	static ABPScoreList five() {
		ABPScoreList l = new ABPScoreList("g");
		l.addSmart(s(3, 3));
		l.addSmart(s(1, 1));
		l.addSmart(s(5, 5));
		assertEquals(1, l.addSmart(s(4, 4)));
		assertEquals(2, l.addFromBottom(s(2, 2))); // inserted at 3
		order(l, 5, 4, 3, 2, 1);
		return l;
	}

	@Test public void addKeepsRankAndOneEntryPerLid() {
		ABPScoreList l = five();
		// Re-adding a lid replaces its entry and moves it, e.g. lid 1 at 9 goes to the top and lid
		// 5 at 0 to the bottom.
		ABPScore up = s(9, 1), down = s(0, 5);
		assertEquals(0, l.addSmart(up));
		assertEquals(3, l.addFromBottom(down));
		order(l, 1, 4, 3, 2, 5);
		assertSame(up, l.getUserScore(1));
		assertSame(down, l.getUserScore(5));
		for (int i = 0; i < 40; i++) {
			// Lids cycle through 0 to 8, so the 40 inserts add lids 0, 6, 7 and 8 to the existing
			// five, giving size 9.
			ABPScore x = s(i * 7 % 23 + 1, i % 9);
			if (i % 2 == 0) l.addSmart(x); else l.addFromBottom(x);
		}
		assertEquals(9, l.size());
		// Order by score must survive the mixed updates; equal scores may sit in any order.
		for (int i = 1; i < 9; i++)
			assertTrue(l.getScoreAtIndex(i - 1).getScore() >= l.getScoreAtIndex(i).getScore());
	}

	@Test public void findNearestRank() {
		ABPScoreList l = five();
		assertEquals(0, l.findNearestRankSmart(s(6, 7)));
		assertEquals(2, l.findNearestRankSmart(new ABPScore(4, 5000, "x", 7)));
		// A score below every entry ranks at the end, index 5, and finding a rank never inserts,
		// so the size stays 5.
		assertEquals(5, l.findNearestRankSmart(new ABPScore(1, 1, "x", 7)));
		assertEquals(5, l.size());
	}

	@Test public void removesKeepListAndHashTogether() {
		ABPScoreList l = five();
		ABPScore three = l.getUserScore(3), four = l.getUserScore(4);
		assertSame(three, l.removeUser(3));
		assertNull(l.removeUser(3));
		// removeLast drops lid 1 and removeScoreAt(0, true) drops lid 5, both from the list and
		// from the lookup.
		l.removeLast();
		l.removeScoreAt(0, true);
		order(l, 4, 2);
		assertNull(l.getUserScore(3));
		assertNull(l.getUserScore(1));
		assertNull(l.getUserScore(5));
		// With false the entry leaves the list but stays in the lookup, so lid 4 is still found
		// there while getIndex gives -1.
		l.removeScoreAt(0, false);
		order(l, 2);
		assertSame(four, l.getUserScore(4));
		assertEquals(-1, l.getIndex(four));
	}

	@Test public void sanityKeepsHigherDuplicate() {
		ABPScoreList l = new ABPScoreList("g");
		ABPScore hi = s(5, 7), lo = s(1, 7);
		l.addSmart(hi);
		l.addSmart(s(3, 8));
		// The false flag lets duplicates of lid 7 into the list while the lookup ends on the last
		// one added.
		l.addSmart(s(2, 7), false);
		l.addSmart(lo, false);
		assertSame(lo, l.getUserScore(7));
		// The sanity pass keeps only the higher-scoring lid 7 entry and points the lookup back at
		// it.
		l.checkSanityWithHash();
		order(l, 7, 8);
		assertSame(hi, l.getScoreAtIndex(0));
		assertSame(hi, l.getUserScore(7));
	}

	/**
	 * Starts each call while holding the lock and spins until the thread blocks; a thread that
	 * finishes instead fails the check, because it did not need that lock.
	 */
	static void whileLocked(Object lock, Runnable... calls) throws InterruptedException {
		Thread[] threads = new Thread[calls.length];
		for (int i = 0; i < calls.length; i++) threads[i] = new Thread(calls[i]);
		synchronized (lock) {
			for (Thread t : threads) {
				t.start();
				while (t.isAlive() && t.getState() != Thread.State.BLOCKED) Thread.yield();
				assertTrue("waits for the list's lock", t.isAlive());
			}
		}
		// Joins after the lock is released, so every call has completed before the asserts run.
		for (Thread t : threads) t.join();
	}

	@Test public void removeUserAndHashOnlyWaitForTheListsLock() throws Exception {
		ABPScoreList l = five();
		ABPScore nine = s(1, 9);
		// Both calls must wait on the list object itself; afterwards lid 3 is gone and lid 9
		// exists only in the lookup, not in the order.
		whileLocked(l, () -> l.removeUser(3), () -> l.setPlayerScoreWithoutList(nine, 9));
		order(l, 5, 4, 2, 1);
		assertSame(nine, l.getUserScore(9));
	}
}
