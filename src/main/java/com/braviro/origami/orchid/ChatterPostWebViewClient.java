/*
 * Intercepts taps on the friend links in chat rows and, depending on the chat's add-friend mode,
 * asks the server to add or remove that player as a friend.
 */
package com.braviro.origami.orchid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A tapped name in a chat row adds or removes that player as a friend, as the add-friend mode
 * says.
 */
public class ChatterPostWebViewClient extends WebViewClient
{
	public static final String FRIEND_LINK = "game://friend/";
	private final Game _game;

	public ChatterPostWebViewClient(Game game, GameActivity activity, WebView view, GameScreen screen)
	{
		_game = game;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String sUrl)
	{
		if (!sUrl.startsWith(FRIEND_LINK))
		{
			return false;
		}
		long lLid = Long.parseLong(sUrl.substring(FRIEND_LINK.length()));
		int iMode = _game._chatter._iCurrentAddFriendMode;
		// In mode 0 the tap is still consumed but does nothing.
		if (iMode == 1 || iMode == 2)
		{
			_game._chatter.changeFriend(iMode == 1 ? "add" : "remove", lLid);
		}
		return true;
	}
}
