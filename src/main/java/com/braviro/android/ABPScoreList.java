/*
 * Keeps a leaderboard of ABPScore entries for one game id, sorted from highest to lowest score in
 * a LinkedList, alongside a HashMap from player lid to the same entry for lookup by lid. Inserts
 * go through addSmart, which uses a binary search, or addFromBottom, which walks up from the tail;
 * both first drop the player's previous entry, then addAt updates list and map together.
 * findNearestRankSmart runs the same search without inserting. putIntoStream and getFromStream
 * write and read a count followed by ABPScore records, and loading re-sorts through addSmart.
 */
package com.braviro.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class ABPScoreList {
	public static final int MAX_SCORES = 10000;
	protected LinkedList<ABPScore> list;
	/**
	 * Maps each listed lid to the very object stored in list; addAt and remove change both
	 * structures together.
	 */
	protected HashMap<Long, ABPScore> playerHash;
	protected String sGameId;
	
	public String getGameId()
	{
		return sGameId;
	}
	
	/**
	 * Removes that exact object from the list and returns it, or returns null when the lid is not
	 * mapped.
	 */
	public synchronized ABPScore removeUser(long lUserId)
	{
		ABPScore score = null;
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
	 * An index outside the list makes LinkedList throw; with bRemoveUser false the lid stays
	 * mapped to an entry that is no longer listed.
	 */
	public synchronized void removeScoreAt(int i, boolean bRemoveUser)
	{
		ABPScore score = list.remove(i);
		if (score != null && bRemoveUser)
		{
			long lID = score.getLid();
			if (playerHash.containsKey(lID))
			{
				playerHash.remove(lID);
			}
		}
	}
	
	/**
	 * Maps the lid without listing the score, so getUserScore finds it while iteration and ranking
	 * do not include it.
	 */
	public synchronized void setPlayerScoreWithoutList(ABPScore score, long lID)
	{
		playerHash.put(lID, score);
	}
	
	
	public ABPScoreList(String sGameId) {
		this.list = new LinkedList<ABPScore>();
		this.playerHash = new HashMap<Long, ABPScore>();
		this.sGameId = sGameId;
	}

	// remove the Player from the List
	private synchronized void remove(long lID) {
		ABPScore oldScore = getUserScore(lID);
		if (oldScore != null) {
			try {
				list.remove(oldScore);
				playerHash.remove(oldScore.getLid());
			} catch (Exception e) {
			}
		}
	}

	// add the score at a particular index
	private synchronized void addAt(ABPScore score, int index) {
		list.add(index, score);
		playerHash.put(score.getLid(), score);
	}
	
	public synchronized int getIndex(ABPScore score) {
		return list.indexOf(score);
	}

	/**
	 * Keeps the first entry seen for each lid, which is the higher-ranked one, and drops later
	 * ones; i steps back after each removal so the element shifted into slot i is still examined,
	 * and each kept entry is written back into playerHash.
	 */
	public synchronized void checkSanityWithHash() {
		System.out.println("checking sanityWithHash on ABP(" + getGameId()+")");
		int iRemoved = 0;
		
		HashMap<Long, ABPScore> lidToScoreHash = new HashMap<Long, ABPScore>();
		for (int i = 0; i < list.size(); i++) {
			ABPScore listScore = list.get(i);
			long lScoreLID = listScore.getLid();
			if (lidToScoreHash.containsKey(lScoreLID)) {
				System.out.println("removed dupe ABPScore for LID(" + lScoreLID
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
		System.out.println("removed(" + iRemoved + ") dupes from (" + sGameId+")");
	}

	// use a binary search to add a score to the rightish location
	public synchronized int addSmart(ABPScore score) {
		return addSmart(score, true);
	}

	/**
	 * With bRemoveFirst false the player's old entry stays, so the same lid can then be listed
	 * twice.
	 */
	public synchronized int addSmart(ABPScore score, boolean bRemoveFirst) {
		if (bRemoveFirst) {
			remove(score.getLid());
		}

		int iPlayers = list.size();

		// an empty list, or a zero score with no negative score listed, needs no search
		int iNextCheck = iPlayers / 2;
		boolean bFoundSpot = false;
		if (iPlayers == 0) {
			iNextCheck = 0;
			bFoundSpot = true;
		} else if (score.getScore() == 0 && list.getLast().getScore() >= 0) {
			iNextCheck = iPlayers;
			bFoundSpot = true;
		}

		// binary search, list is sorted from highest to lowest score
		long lThisScore = score.getScore();
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = iPlayers;
		ABPScore nextCheckScore;
		int iAdder = 0;
		// Example with scores [90, 70, 50] and a new 60: probe 1 (70 > 60) sets low to 2 and
		// iAdder to 1, probe 2 (50 < 60) sets high to 2 and iAdder to 0, the range closes and 60
		// goes in at index 2.
		while (true) {
			if (bFoundSpot) {
				break;
			} else {
				iNextCheck = (iHighestPossibleIndex + iLowestPossibleIndex) / 2;
				nextCheckScore = list.get(iNextCheck);

				if (nextCheckScore.getScore() > lThisScore) { // the new score goes somewhere after this
					iLowestPossibleIndex = iNextCheck + 1;
					iAdder = 1;
				} else if (nextCheckScore.getScore() < lThisScore) { // the new score goes somewhere before this
					iHighestPossibleIndex = iNextCheck;
					iAdder = 0;
				} else { // equal scores, insert here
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
	public synchronized int addFromBottom(ABPScore score) {

		try {
			remove(score.getLid());
			int iTopScore = list.size() - 1;
			ABPScore topScore = null;
			if (iTopScore >= 0)
				topScore = list.get(iTopScore);
			while (iTopScore >= 0 && score.getScore() > topScore.getScore()) {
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
	 * Runs the same search as addSmart but inserts nothing and returns the index the score would
	 * take; the player's own current entry is not removed first, so it can take part in the
	 * comparisons.
	 */
	public synchronized int findNearestRankSmart(ABPScore score) {

		int iPlayers = list.size();

		// an empty list, or a zero score with no negative score listed, needs no search
		int iNextCheck = iPlayers / 2;
		boolean bFoundSpot = false;
		if (iPlayers == 0) {
			iNextCheck = 0;
			bFoundSpot = true;
		}  else if (score.getScore() == 0 && list.getLast().getScore() >= 0) {
			iNextCheck = iPlayers;
			bFoundSpot = true;
		}

		// binary search, list is sorted from highest to lowest score
		long lThisScore = score.getScore();
		int iLowestPossibleIndex = 0;
		int iHighestPossibleIndex = iPlayers;
		ABPScore nextCheckScore;
		int iAdder = 0;
		while (true) {
			if (bFoundSpot) {
				break;
			} else {
				iNextCheck = (iHighestPossibleIndex + iLowestPossibleIndex) / 2;
				nextCheckScore = list.get(iNextCheck);

				if (nextCheckScore.getScore() > lThisScore) { // the new score goes somewhere after this
					iLowestPossibleIndex = iNextCheck + 1;
					iAdder = 1;
				} else if (nextCheckScore.getScore() < lThisScore) { // the new score goes somewhere before this
					iHighestPossibleIndex = iNextCheck;
					iAdder = 0;
				} else { // equal scores, rank here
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

	public synchronized ABPScore getScoreAtIndex(int i) {
		if (i < 0 || i >= list.size()) {
			return null;
		} else {
			return list.get(i);
		}
	}

	public synchronized ABPScore getUserScore(long lID) {
		return playerHash.get(lID);
	}

	/**
	 * Not synchronized and iterates the live list; putIntoStream holds the instance lock while it
	 * iterates.
	 */
	public Iterator<ABPScore> iterator() {
		return list.iterator();
	}
	
	public void putIntoStream(DataOutputStream dataOut) throws Exception{
		synchronized(this){
			Iterator<ABPScore> scoresItr = iterator();
			int iSize = size();
			dataOut.writeInt(iSize);
			
			while (scoresItr.hasNext()){
				ABPScore score = scoresItr.next();
				score.putIntoStream(dataOut);
			}
		}
	}
	
	/**
	 * Clears both structures, then places each record read through addSmart, so the list ends up
	 * sorted whatever the stream order, and a lid repeated in the stream keeps only its last
	 * record.
	 */
	public void getFromStream(DataInputStream dataIn) throws Exception{
		synchronized(this){
			list.clear();
			playerHash.clear();
			int iLength = dataIn.readInt();
			for (int i = 0; i < iLength; i++){
				ABPScore score = ABPScore.getFromStream(dataIn, null);
				addSmart(score);
			}
		}
	}
	
	/**
	 * With L = i/10 + 25 levels and L * 8000 frames, every score is L * 2000; for example, i =
	 * 10000 gives L = 1025 and a score of 2,050,000.
	 */
	public void testFill(){
		for (int i = 10000; i >= 0; i--){
			ABPScore score = new ABPScore(i / 10 + 25, (i / 10 + 25) * 8000, String.valueOf(i), i);
			addSmart(score);
		}
	}
	
	public static void main(String[] args){
		ABPScoreList list = new ABPScoreList("teset");
		for (int i = 100; i >= 0; i--){
			ABPScore score = new ABPScore(i / 10 + 25, (i / 10 + 25) * 8000, String.valueOf(i), i);
			list.addSmart(score);
			System.out.println("is the score for player("+i+") in the list?("+list.getUserScore(i)+")");
		}
		for (int i = 0, size = list.size(); i < size; i++){
			ABPScore score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = lvl("+score.getLevelsCompleted()+"), frames("+score.getGameFrames()+"), name("+score.getPlayerName()+")");
		}
		System.out.println("remove one...");
		list.removeLast();
		for (int i = 0, size = list.size(); i < size; i++){
			ABPScore score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = lvl("+score.getLevelsCompleted()+"), frames("+score.getGameFrames()+"), name("+score.getPlayerName()+")");
		}
		System.out.println("remove one more...");
		list.removeLast();
		for (int i = 0, size = list.size(); i < size; i++){
			ABPScore score = list.getScoreAtIndex(i);
			System.out.println("["+i+"] = lvl("+score.getLevelsCompleted()+"), frames("+score.getGameFrames()+"), name("+score.getPlayerName()+")");
		}
	}
	
	
}
