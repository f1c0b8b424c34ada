/*
 * Fetches chat posts from the server and queues them for the screen. start launches a loop thread
 * that sends a scroll message every 250 ms tick and polls chat.jsp every CHAT_DELAY_TICKS ticks,
 * passing the highest pid seen so far as "after". Sending a post runs the same request with a
 * "say" parameter on a short-lived thread. Answers are parsed under this object's lock and added
 * to _newPosts, which the screen drains through getChatForDisplay. Friend changes go through
 * Game.ask, and the player data they return is read back into Game.
 */
package com.braviro.origami.orchid;

import android.text.TextUtils;

import com.braviro.android.ChatterPost;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The chat: while started, a thread scrolls the chat every tick and asks the server for new posts
 * every GameScreen.CHAT_DELAY_TICKS ticks. Posts wait here until the screen takes them for display.
 */
public class Chatter implements Runnable
{
	public static final long TICK_MS = 250;

	/**
	 * _bIsBlocked is overwritten by every chat answer, defaulting to false when the key is absent.
	 */
	public boolean _bIsBlocked, _bUpgradeFriends;
	// 0 nothing, 1 a tapped name becomes a friend, 2 a tapped name stops being one
	public int _iCurrentAddFriendMode = 0;
	/**
	 * Pids at or below the last one seen that the server sent again; they are collected here and
	 * never queued as new posts.
	 */
	public final Set<Long> _changedPids = new HashSet<Long>();

	private final Game _game;
	private final LinkedList<ChatterPost> _newPosts = new LinkedList<ChatterPost>();
	/**
	 * Highest pid queued so far; it rises only, and it is sent as "after" so the server can skip
	 * older posts.
	 */
	private long _lLastPid = 0;
	/**
	 * The current loop thread; a loop keeps running only while this still points at it, so setting
	 * it to null asks the loop to stop.
	 */
	private volatile Thread _thread;

	public Chatter(Game game)
	{
		_game = game;
	}

	public synchronized void start()
	{
		if (_thread == null)
		{
			// Starting the counter at the delay makes the first tick reach the threshold, so chat
			// is fetched at once instead of after a full delay.
			Game._screen._chatTicks = GameScreen.CHAT_DELAY_TICKS;
			_thread = new Thread(this);
			_thread.start();
		}
	}

	public synchronized void stop()
	{
		// Nothing is interrupted; the loop notices on its next check, after at most one 250 ms
		// sleep.
		_thread = null;
	}

	// Runs until stopped, or until the screen it started on is gone for good
	public void run()
	{
		GameScreen screen = Game._screen;
		// The screen is captured once at start, so the loop watches the kill flag of the screen it
		// began on, not a later one.
		while (_thread == Thread.currentThread() && !screen._bKILL_GAME_PERMANENTLY)
		{
			if (++screen._chatTicks >= GameScreen.CHAT_DELAY_TICKS)
			{
				screen._chatTicks = 0;
				askChat(null);
			}
			screen.sendMessageToUI(GameScreen.CHAT_SCROLL, null);
			try
			{
				Thread.sleep(TICK_MS);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		synchronized (this)
		{
			// Clears the field only if no newer thread has taken over, so a stop followed by a
			// quick start does not lose the new thread.
			if (_thread == Thread.currentThread())
			{
				_thread = null;
			}
		}
	}

	public void chatThis(final String sText)
	{
		// Empty text is dropped before any request is made.
		if (sText.length() == 0)
		{
			return;
		}
		// The request runs off the caller's thread; its answer also carries any new posts after
		// _lLastPid, which are queued just as polled ones are.
		new Thread(new Runnable()
		{
			public void run()
			{
				askChat(sText);
			}
		}).start();
	}

	private void askChat(String sSay)
	{
		JSONObject answer = Game.get(Game.SERVER + "/chat.jsp?uid=" + Game.encode(_game._sPlayerUID) + "&after=" + _lLastPid
			+ (sSay == null ? "" : "&say=" + Game.encode(sSay)));
		if (answer == null)
		{
			return;
		}
		synchronized (this)
		{
			_bIsBlocked = answer.optBoolean("blocked");
			JSONArray posts = answer.optJSONArray("posts");
			for (int i = 0; posts != null && i < posts.length(); i++)
			{
				JSONObject p = posts.optJSONObject(i);
				long lPid = p.optLong("pid");
				// With pids in ascending order, a pid at or below the last kept one is a post
				// already queued.
				if (lPid <= _lLastPid)
				{
					_changedPids.add(lPid);
					continue;
				}
				_lLastPid = lPid;
				_newPosts.add(new ChatterPost(lPid, p.optLong("lid"), p.optString("name"), p.optString("text")));
			}
		}
	}

	public synchronized int getChatCount()
	{
		return _newPosts.size();
	}

	public synchronized ChatterPost getChatForDisplay()
	{
		// Returns null once the queue is empty.
		return _newPosts.poll();
	}

	public String getFormattedPostText(int iIndex, ChatterPost post)
	{
		return "<html><body style=\"margin:2px;background:" + (iIndex % 2 == 0 ? "#FFFFFF" : "#E8EAF6")
			+ "\"><a href=\"" + ChatterPostWebViewClient.FRIEND_LINK + post._lLid + "\">" + TextUtils.htmlEncode(post._sName)
			+ "</a>: " + TextUtils.htmlEncode(post._sText) + "</body></html>";
	}

	public void upgradeFriends()
	{
		_bUpgradeFriends = true;
		askFriends("upgrade=1");
	}

	public void changeFriend(String sAction, long lLid)
	{
		askFriends(sAction + "=" + lLid);
	}

	private void askFriends(String sQuery)
	{
		_game.ask("/friends.jsp?uid=" + Game.encode(_game._sPlayerUID) + "&" + sQuery, new Consumer<JSONObject>()
		{
			public void accept(JSONObject player)
			{
				if (player != null)
				{
					_game.readPlayer(player);
				}
				// The flag is cleared whether or not an answer arrived.
				_bUpgradeFriends = false;
			}
		});
	}
}
