/*
 * Writes a three-score ABPScoreList to bytes with putIntoStream, then reads them with
 * getFromStream into a second list that already holds an unrelated entry. Reading must replace
 * that list's contents and keep the ranking by getScore from high to low (49900, 27500, 9990). It
 * must also rebuild the lookup by player id so it returns the same objects as the ranked
 * positions.
 */
package com.braviro.android;

import static org.junit.Assert.*;
import java.io.*;
import org.junit.Test;

public class ABPScoreStreamTest {
	@Test public void roundTripKeepsRanking() throws Exception {
		ABPScoreList a = new ABPScoreList("g");
		a.addSmart(new ABPScore(3, 2500, "ann", 1));
		a.addSmart(new ABPScore(5, 100, "bob", 2));
		a.addSmart(new ABPScore(1, 10, "cy", 3));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		a.putIntoStream(new DataOutputStream(bo));
		ABPScoreList b = new ABPScoreList("g");
		// This entry (id 9) must not survive the read, as the final assertNull shows.
		b.addSmart(new ABPScore(9, 0, "old", 9));
		b.getFromStream(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
		String[] names = {"bob", "ann", "cy"};
		long[] lids = {2, 1, 3}, scores = {49900, 27500, 9990};
		assertEquals(3, b.size());
		for (int i = 0; i < 3; i++) {
			ABPScore x = b.getScoreAtIndex(i);
			assertEquals(names[i], x.getPlayerName());
			assertEquals(scores[i], x.getScore());
			// assertSame rather than assertEquals: the id lookup must return the very object
			// stored at that rank.
			assertSame(x, b.getUserScore(lids[i]));
		}
		assertNull(b.getUserScore(9));
	}
}
