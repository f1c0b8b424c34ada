/*
 * Holds one player's result as levels completed and total frames, derives a single long score from
 * them, and reads or writes the raw fields to a data stream. Each setter that changes levels or
 * frames calls recalculateScore, which also clears the cached display string so toString formats
 * it again lazily.
 */
package com.braviro.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ABPScore {
	private String _sPlayerName, _sScoreString;
	private int _iLevelsCompleted;
	private long _lGameFramesTotal, _lCurrentScore, _lPlayerLid;
	
	/**
	 * Groups digits with commas, so a score of 60000 prints as 60,000.
	 */
	private static NumberFormat FORMATTER = new DecimalFormat("#,###,###");
	
	public ABPScore(int iLevelsCompleted, long lGameFrames, String sPlayerName, long playerLid){
		setScore(iLevelsCompleted, lGameFrames, sPlayerName, playerLid);
	}
	
	public void setScore(int iLevelsCompleted, long lGameFrames, String sPlayerName, long playerLid){
		_iLevelsCompleted = iLevelsCompleted;
		_lGameFramesTotal = lGameFrames;
		_sPlayerName = sPlayerName;
		_lPlayerLid = playerLid;
		recalculateScore();
	}
	
	/**
	 * Writes lid, name, levels and frames in that order, and getFromStream reads them back in the
	 * same order; the score itself is not written because it is recomputed on read.
	 */
	public void putIntoStream(DataOutputStream dataOut) throws Exception{
		dataOut.writeLong(_lPlayerLid);
		dataOut.writeUTF(_sPlayerName);
		dataOut.writeInt(_iLevelsCompleted);
		dataOut.writeLong(_lGameFramesTotal);
	}
	
	/**
	 * Fills the given instance, or a new one when null is passed, and recomputes the derived score
	 * once all four fields are read.
	 */
	public static ABPScore getFromStream(DataInputStream dataIn, ABPScore score) throws Exception{
		if (score == null){
			score = new ABPScore(1, -1, null, -1);
		}
		score._lPlayerLid = dataIn.readLong();
		score._sPlayerName = dataIn.readUTF();
		score._iLevelsCompleted = dataIn.readInt();
		score._lGameFramesTotal = dataIn.readLong();
		score.recalculateScore();
		return score;
	}
	
	public int getLevelsCompleted(){
		return _iLevelsCompleted;
	}
	
	public long getLid(){
		return _lPlayerLid;
	}
	
	public String getPlayerName(){
		return _sPlayerName;
	}
	
	public long getGameFrames(){
		return _lGameFramesTotal;
	}
	
	public void setLid(long lId){
		_lPlayerLid = lId;
	}
	
	public void setName(String s){
		_sPlayerName = s;
	}
	
	public void setLevelCompleted(int i){
		_iLevelsCompleted = i;
		recalculateScore();
	}

	public void setFramesTotal(long l){
		_lGameFramesTotal = l;
		recalculateScore();
	}
	
	/**
	 * Each level is worth 10000 and each frame costs one, in long arithmetic: 30 levels in 240000
	 * frames gives 300000 - 240000 = 60000.
	 */
	private void recalculateScore(){
		// subtract the total frames, so fewer frames give a higher score
		_lCurrentScore = (_iLevelsCompleted * 10000L) - _lGameFramesTotal;
		_sScoreString = null;
	}
	
	public String toString(){
		if (_sScoreString == null){
			_sScoreString = FORMATTER.format(_lCurrentScore); 
		}
		return _sScoreString;
	}
	
	public long getScore(){
		return _lCurrentScore;
	}
	
	/**
	 * Prints the index that load(i) maps to over 211 slots: i=1 gives 1, i=212 wraps to 1, and i=0
	 * gives 0 because Java's remainder of -1 is -1.
	 */
	public static void main(String[] args) {
		int iTotalLevels = 210 + 1;
		for (int i = 0; i < 10000; i++){
			System.out.println("load("+i+") = level index["+(((i - 1) % iTotalLevels) + 1)+"]");
		}
	}
}
