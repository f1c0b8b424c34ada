/*
 * Keeps AndroidUser entries sorted from most to fewest getAvailablePointsNotSync() in a
 * LinkedList, with a HashMap from getNumericId() to the same object for lookup by id. addSmart,
 * which uses a binary search, and addFromBottom, which walks up from the tail, first drop the
 * user's existing entry, then addAt updates list and map together. findNearestRankSmart computes a
 * position without inserting. The methods follow the same steps as ABPScoreList, with points in
 * place of scores.
 */
package com.braviro.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SeedTotalList {
	public static final int MAX_SCORES = 10000;
	protected LinkedList<AndroidUser> list;
	/**
	 * Keyed by getNumericId(); addAt and remove change it together with list.
	 */
	protected HashMap<Long, AndroidUser> playerHash;
	
	/**
	 * Returns the removed user, or null when the id is not mapped.
	 */
	public synchronized AndroidUser removeUser(long lUserId)
	{
		AndroidUser score = null;
		if (playerHash.containsKey(lUserId))
		{
			score = playerHash.get(lUserId);
			list.remove(score);
			playerHash.remove(lUserId);
		}
		return score;
	}
	
	public synchronized void removeLast()
	{
		int iLast = list.size() - 1;
		if (iLast >= 0)
		{
			removeScoreAt(iLast, true);
		}
	}
	
	/**
	 * An index outside the list makes LinkedList throw; with bRemoveUser false the id stays mapped
	 * to a user that is no longer listed.
	 */
	public synchronized void removeScoreAt(int i, boolean bRemoveUser)
	{
		AndroidUser score = list.remove(i);
		if (score != null && bRemoveUser)
		{
			long lID = score.getNumericId();
			if (playerHash.containsKey(lID))
			{
				playerHash.remove(lID);
			}
		}
	}
	
	/**
	 * Maps the id without listing the user, so getUserScore finds it while iteration and ranking
	 * do not include it.
	 */
	public synchronized void setPlayerScoreWithoutList(AndroidUser score, long lID)
	{
		playerHash.put(lID, score);
	}
	
	
	public SeedTotalList() {
		this.list = new LinkedList<AndroidUser>();
		this.playerHash = new HashMap<Long, AndroidUser>();
	}

	// remove the Player from the List
	private synchronized void remove(long lID) {
		AndroidUser oldScore = getUserScore(lID);
		if (oldScore != null) {
			try {
				list.remove(oldScore);
				playerHash.remove(oldScore.getNumericId());
			} catch (Exception e) {
			}
		}
	}

	// add the score at a particular index
	private synchronized void addAt(AndroidUser score, int index) {
		list.add(index, score);
		playerHash.put(score.getNumericId(), score);
	}
	
	public synchronized int getIndex(AndroidUser score) {
		return list.indexOf(score);
	}

	/**
	 * Keeps the first, higher-ranked entry for each numeric id and drops later ones from the list,
	 * stepping i back so the shifted element is still checked; each kept entry is written back
	 * into playerHash.
	 */
	public synchronized void checkSanityWithHash() {
		System.out.println("checking sanityWithHash on SeedList");
		int iRemoved = 0;
		
		HashMap<Long, AndroidUser> lidToScoreHash = new HashMap<Long, AndroidUser>();
		for (int i = 0; i < list.size(); i++) {
			AndroidUser listScore = list.get(i);
			long lScoreLID = listScore.getNumericId();
			if (lidToScoreHash.containsKey(lScoreLID)) {
				System.out.println("removed dupe User for LID(" + lScoreLID
						+ ")");
				System.out
						.println("stored(" + lidToScoreHash.get(lScoreLID) + ")");
				System.out.println("listed(" + listScore + ")");
				list.remove(i);
				i--;
				iRemoved++;
			} else {
				playerHash.put(lScoreLID, listScore); // re-sync the hash
				lidToScoreHash.put(lScoreLID, listScore);
			}
		}
		System.out.println("removed(" + iRemoved + ") dupes from seedList");
	}

	// use a binary search to add a score to the rightish location
	public synchronized int addSmart(AndroidUser score) {
		return addSmart(score, true);
	}

	/**
	 * With bRemoveFirst false the user's old entry stays, so the same id can then be listed twice.
	 */
	public synchronized int addSmart(AndroidUser score, boolean bRemoveFirst) {
		if (bRemoveFirst) {
			remove(score.getNumericId());
		}

		int iPlayers = list.size();

		// an empty list or zero points need no search
		int iNextCheck = iPlayers / 2;
		boolean bFoundSpot = false;
		if (iPlayers == 0) {
			iNextCheck = 0;
			bFoundSpot = true;
		} else if (score.getAvailablePointsNotSync() == 0) {
			iNextCheck = iPlayers;
			bFoundSpot = true;
		}

		// binary search, list is sorted from most to fewest points
		long lThisScore = score.getAvailablePointsNotSync();
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = iPlayers;
		AndroidUser nextCheckScore;
		int iAdder = 0;
		// Example with points [900, 500, 100] and a new 300: probe 1 (500 > 300) sets low to 2 and
		// iAdder to 1, probe 2 (100 < 300) sets high to 2 and iAdder to 0, the range closes and
		// the user goes in at index 2.
		while (true) {
			if (bFoundSpot) {
				break;
			} else {
				iNextCheck = (iHighestPossibleIndex + iLowestPossibleIndex) / 2;
				nextCheckScore = list.get(iNextCheck);

				if (nextCheckScore.getAvailablePointsNotSync() > lThisScore) { // the new score goes somewhere after this
					iLowestPossibleIndex = iNextCheck + 1;
					iAdder = 1;
				} else if (nextCheckScore.getAvailablePointsNotSync() < lThisScore) { // the new score goes somewhere before this
					iHighestPossibleIndex = iNextCheck;
					iAdder = 0;
				} else { // equal points, insert here
					bFoundSpot = true;
					break;
				}
				if (iHighestPossibleIndex <= iLowestPossibleIndex) {
					// search range is exhausted
					bFoundSpot = true;
				}
			}
		}

		iNextCheck += iAdder;
		addAt(score, iNextCheck);
		return iNextCheck;
	}

	// insert by walking up from the bottom of the list
	public synchronized int addFromBottom(AndroidUser score) {

		try {
			remove(score.getNumericId());
			int iTopScore = list.size() - 1;
			AndroidUser topScore = null;
			if (iTopScore >= 0)
				topScore = list.get(iTopScore);
			while (iTopScore >= 0 && score.getAvailablePointsNotSync() > topScore.getAvailablePointsNotSync()) {
				iTopScore--;
				if (iTopScore >= 0)
					topScore = list.get(iTopScore);
			}
			addAt(score, iTopScore + 1);
			return iTopScore;
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Same search as addSmart without inserting; the user's own listed entry is not removed first
	 * and can take part in the comparisons.
	 */
	public synchronized int findNearestRankSmart(AndroidUser score) {

		int iPlayers = list.size();

		// an empty list or zero points need no search
		int iNextCheck = iPlayers / 2;
		boolean bFoundSpot = false;
		if (iPlayers == 0) {
			iNextCheck = 0;
			bFoundSpot = true;
		}  else if (score.getAvailablePointsNotSync() == 0) {
			iNextCheck = iPlayers;
			bFoundSpot = true;
		}

		// binary search, list is sorted from most to fewest points
		long lThisScore = score.getAvailablePointsNotSync();
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = iPlayers;
		AndroidUser nextCheckScore;
		int iAdder = 0;
		while (true) {
			if (bFoundSpot) {
				break;
			} else {
				iNextCheck = (iHighestPossibleIndex + iLowestPossibleIndex) / 2;
				nextCheckScore = list.get(iNextCheck);

				if (nextCheckScore.getAvailablePointsNotSync() > lThisScore) { // the new score goes somewhere after this
					iLowestPossibleIndex = iNextCheck + 1;
					iAdder = 1;
				} else if (nextCheckScore.getAvailablePointsNotSync() < lThisScore) { // the new score goes somewhere before this
					iHighestPossibleIndex = iNextCheck;
					iAdder = 0;
				} else { // equal points, rank here
					bFoundSpot = true;
					break;
				}
				if (iHighestPossibleIndex <= iLowestPossibleIndex) {
					// search range is exhausted
					bFoundSpot = true;
				}
			}
		}
		return iNextCheck + iAdder;
	}
	
	public int size() {
		return list.size();
	}

	public synchronized AndroidUser getScoreAtIndex(int i) {
		if (i < 0 || i >= list.size()) {
			return null;
		} else {
			return list.get(i);
		}
	}

	public synchronized AndroidUser getUserScore(long lID) {
		return playerHash.get(lID);
	}

	/**
	 * Not synchronized and iterates the live list, so callers that need a consistent view must
	 * hold the instance lock.
	 */
	public Iterator<AndroidUser> iterator() {
		return list.iterator();
	}
	
	/**
	 * Builds 10001 users, gives each addManualPoints(i * 100), and places each one with addSmart.
	 */
	public void testFill(){
		for (int i = 10000; i >= 0; i--){
			AndroidUser score = new AndroidUser("user"+i, i, i);
			score.addManualPoints(i * 100);
			addSmart(score);
		}
	}
	
	/**
	 * Builds 101 users, checks getUserScore(i) right after each insert, prints the ranking, then
	 * removes the bottom entry twice and prints the ranking again after each removal.
	 */
	public static void main(String[] args){
		SeedTotalList list = new SeedTotalList();
		for (int i = 100; i >= 0; i--){
			AndroidUser score = new AndroidUser("user"+i, i, i);
			score.addManualPoints(i * 100);
			score.setRecentName("name("+i+")");
			list.addSmart(score);
			System.out.println("is the score for player("+i+") in the list?("+list.getUserScore(i)+")");
		}
		for (int i = 0, size = list.size(); i < size; i++){
			AndroidUser score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.getAvailablePointsNotSync()+"), name("+score.getRecentName()+")");
		}
		System.out.println("remove one...");
		list.removeLast();
		for (int i = 0, size = list.size(); i < size; i++){
			AndroidUser score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.getAvailablePointsNotSync()+"), name("+score.getRecentName()+")");
		}
		System.out.println("remove one more...");
		list.removeLast();
		for (int i = 0, size = list.size(); i < size; i++){
			AndroidUser score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = seeds("+score.getAvailablePointsNotSync()+"), name("+score.getRecentName()+")");
		}
	}
	
	
}
