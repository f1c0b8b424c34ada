/*
 * A plain holder whose public fields are read directly when a post is formatted for display.
 */
package com.braviro.android;

/**
 * One chat post as the server sent it.
 */
public class ChatterPost {
	public long _lPid, _lLid;
	public String _sName, _sText;

	public ChatterPost(long lPid, long lLid, String sName, String sText) {
		_lPid = lPid;
		_lLid = lLid;
		_sName = sName;
		_sText = sText;
	}
}
