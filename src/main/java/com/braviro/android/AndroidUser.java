/*
 * Holds one ranked player: a uid, a numeric id, server points and locally added manual points.
 * Equality and hashing use only the numeric id, so two objects with the same id count as one
 * player in sets and maps, whatever their points or names.
 */
package com.braviro.android;

/**
 * A player ranked in SeedTotalList by available points. Equality follows the numeric id.
 */
public class AndroidUser {
	private String _sUid, _sRecentName;
	private long _lNumericId;
	private int _iPoints, _iManualPoints;

	public AndroidUser(String sUid, long lNumericId, int iPoints) {
		_sUid = sUid;
		_lNumericId = lNumericId;
		_iPoints = iPoints;
	}

	public long getNumericId() {
		return _lNumericId;
	}

	/**
	 * Adds to a running local total that is never reset here; negative values subtract.
	 */
	public void addManualPoints(int iPoints) {
		_iManualPoints += iPoints;
	}

	/**
	 * Sums the stored points and the manual additions, e.g. 120 stored plus 30 manual gives 150.
	 */
	public int getAvailablePointsNotSync() {
		return _iPoints + _iManualPoints;
	}

	public void setRecentName(String sName) {
		_sRecentName = sName;
	}

	public String getRecentName() {
		return _sRecentName;
	}

	public boolean equals(Object o) {
		return o instanceof AndroidUser && ((AndroidUser) o)._lNumericId == _lNumericId;
	}

	public int hashCode() {
		return Long.hashCode(_lNumericId);
	}

	public String toString() {
		return _sUid + "(" + _lNumericId + ")";
	}
}
