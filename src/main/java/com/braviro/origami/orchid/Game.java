/*
 * Keeps the player's state and draws and drives the main screen. setScreen loads or creates the
 * saved uid, name and flag and asks for a refresh. update, called once per tick, decides when to
 * fetch flower.jsp, and readFlower then stores seeds, stars, messages and the time-passing
 * countdown. Requests go through ask, which counts connections in flight so that a refresh waits
 * until none are open. Keys, trackball and touch move a selection over six buttons along the
 * bottom edge, and checkButtons turns a finished press into a message that opens the matching
 * view.
 */
package com.braviro.origami.orchid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.flurry.android.AppCircle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The player's flower and the main screen: what the server says of the player, the saved uid, name
 * and flag, the row of buttons and the input that moves over them.
 */
public class Game
{
	public static final String SERVER = "http://flowers.example";
	public static final String GAME_ID = "Orchid";
	public static final String PREFS = "Orchid";
	public static final boolean NOTICES_ENABLED = true;
	// about a minute of 30 ms ticks between refreshes of its own, while the player is active
	public static final long REFRESH_TICKS = 2000;
	/**
	 * A refresh of its own happens only if something was pressed within the last five minutes.
	 */
	public static final long IDLE_MS = 5 * 60 * 1000L;
	/**
	 * Minimum gap between unforced ads, and between unforced ad refreshes.
	 */
	public static final long AD_MS = 5 * 60 * 1000L;

	public static final String[] BUTTON_NAMES = { "Name", "Chat", "Earn", "Shop", "Help", "Inbox" };
	/**
	 * Parallel to BUTTON_NAMES: button i opens view i.
	 */
	public static final int[] BUTTON_VIEWS = { R.id.nameLayout, R.id.chatLayout, R.id.earnSeedsLayout,
		R.id.spendSeedsLayout, R.id.helpLayout, R.id.messageLayout };

	/**
	 * Static, so Chatter and the web clients reach the current screen without a reference to it.
	 */
	public static GameScreen _screen;
	/**
	 * Stays -1 until an answer carries a lid; later answers without one keep the old value.
	 */
	public static long _lPlayerLid = -1;
	public static boolean _bIsMod = false;
	public static AppCircle appCircle = new AppCircle();
	public static final NumberFormat FORMATTER = new DecimalFormat("#,##0.#");

	public Chatter _chatter = new Chatter(this);
	public String _sPlayerUID;
	private String _sScreenName = "", _sFlagCode = "";
	private Context _context;
	private GameActivity _activity;
	private boolean _bReadyToRun;

	public long _lSeeds, _starsAvailable;
	public int maxFriends, usedFriends;
	private boolean _bNoAds;
	public boolean _bTimePassing;
	private long _lPassingTotal, _lPassingCurrent, _lPassingStamp;
	public int _gameState = 0;
	public JSONObject previousFlower;
	/**
	 * Changed only under this object's lock; update starts a refresh only when it is zero.
	 */
	public volatile int iNumConnections = 0;
	/**
	 * Volatile because other threads set it and the tick thread reads and clears it.
	 */
	public volatile boolean _bRefreshRequested;
	public boolean _bShowHelpFirstTime, _bStoppedOldNewbService;
	public boolean _bTapjoyBannerResponseReceived, _bTapjoyFeaturedAppResponseReceived;

	// queued messages, each {mid, from, text}
	private final LinkedList<String[]> _messages = new LinkedList<String[]>();
	/**
	 * Mids read in this run, so a refresh that still lists them does not queue them again;
	 * saveData does not store them.
	 */
	private final HashSet<String> _readMids = new HashSet<String>();
	public int _iNumRecentMessages;
	private String _sSpendSeedsURL;
	private long _lLastPressStamp, _lLastAdStamp, _lLastPapayaStamp;

	private Bitmap _flowerBitmap;
	private final HashMap<String, Bitmap> _flagBitmaps = new HashMap<String, Bitmap>();
	private String[] _flagCodes = new String[0], _countries = new String[0];
	private int[] _flagImageIds = new int[0];
	/**
	 * Indexes into _flagCodes, sorted by country name.
	 */
	private Integer[] _alphabetical = new Integer[0];

	public int _iSelectedButton = 0;
	private int _iPressedButton = -1;
	private static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4;
	private final boolean[] _bHeld = new boolean[5];
	private boolean _bFinger;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Only the first call loads or creates the uid; when an existing Game is reused with a new
	 * screen, the later calls just rebind the context and activity and decode the flower again if
	 * it was recycled.
	 */
	public void setScreen(GameScreen screen, Context context, GameActivity activity)
	{
		_screen = screen;
		_context = context;
		_activity = activity;
		if (_sPlayerUID == null)
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			_sPlayerUID = prefs.getString("uid", null);
			_sScreenName = prefs.getString("name", "");
			_sFlagCode = prefs.getString("flag", "");
			if (_sPlayerUID == null)
			{
				// A random UUID without dashes, 32 hex characters, saved at once so the same
				// player returns on the next start.
				_sPlayerUID = UUID.randomUUID().toString().replace("-", "");
				_bShowHelpFirstTime = true;
				saveData();
			}
			loadFlags(context.getResources());
			requestRefresh();
		}
		if (_flowerBitmap == null)
		{
			_flowerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.flower);
		}
		_bReadyToRun = true;
	}

	private void loadFlags(Resources res)
	{
		_flagCodes = res.getStringArray(R.array.flag_codes);
		_countries = res.getStringArray(R.array.flag_countries);
		TypedArray images = res.obtainTypedArray(R.array.flag_images);
		_flagImageIds = new int[_flagCodes.length];
		_alphabetical = new Integer[_flagCodes.length];
		for (int i = 0; i < _flagCodes.length; i++)
		{
			_flagImageIds[i] = images.getResourceId(i, 0);
			_alphabetical[i] = i;
		}
		images.recycle();
		// E.g. countries {"Chad", "Austria"} give the order {1, 0}.
		Arrays.sort(_alphabetical, new Comparator<Integer>()
		{
			public int compare(Integer a, Integer b)
			{
				return _countries[a].compareTo(_countries[b]);
			}
		});
	}

	public void saveData()
	{
		// nothing is loaded, so nothing to store, before the first setScreen
		if (_sPlayerUID == null)
		{
			return;
		}
		_context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("uid", _sPlayerUID)
			.putString("name", _sScreenName).putString("flag", _sFlagCode).commit();
	}

	public boolean isReadyToRun()
	{
		return _bReadyToRun;
	}

	public void setNotReadyToRun()
	{
		_bReadyToRun = false;
	}

	// The loop stops: let go of every held control
	public void pause(boolean bPaused)
	{
		if (bPaused)
		{
			Arrays.fill(_bHeld, false);
			_bFinger = false;
		}
	}

	public void requestRefresh()
	{
		_bRefreshRequested = true;
	}

	/**
	 * Per-tick work. A countdown that has run out hides its view and asks for fresh data. Every
	 * 2000th tick, e.g. tick 4000, asks again if the player was active within IDLE_MS.
	 */
	public void update(long lTick)
	{
		if (_bTimePassing && getTimePassingCurrent() >= _lPassingTotal)
		{
			_bTimePassing = false;
			_screen.sendMessageToUI(R.id.passingLayout, GameScreen.INVISIBLE_INT);
			requestRefresh();
		}
		if (lTick % REFRESH_TICKS == 0 && System.currentTimeMillis() - _lLastPressStamp < IDLE_MS)
		{
			requestRefresh();
		}
		// A request arriving while any connection is open stays pending and is retried on later
		// ticks, so flower requests never overlap.
		if (_bRefreshRequested && iNumConnections == 0)
		{
			ask("/flower.jsp?uid=" + encode(_sPlayerUID) + "&gid=" + GAME_ID + "&name=" + encode(_sScreenName)
				+ "&flag=" + encode(_sFlagCode), new Consumer<JSONObject>()
			{
				public void accept(JSONObject flower)
				{
					if (flower != null)
					{
						readFlower(flower);
					}
				}
			});
			// The flag is cleared as soon as the request starts, so a request made after this
			// point is kept for the next tick.
			_bRefreshRequested = false;
		}
	}

	/**
	 * A request of the game's own, off the calling thread. It counts as in flight from this call
	 * until onAnswer (given null when the request failed) has handled the answer.
	 */
	public void ask(final String sPath, final Consumer<JSONObject> onAnswer)
	{
		synchronized (this)
		{
			// Counted before the thread starts, so update sees the request as in flight at once.
			iNumConnections++;
		}
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					JSONObject answer = get(SERVER + sPath);
					if (onAnswer != null)
					{
						onAnswer.accept(answer);
					}
				}
				finally
				{
					// Done in finally so the count still drops if onAnswer throws.
					synchronized (Game.this)
					{
						iNumConnections--;
					}
				}
			}
		}).start();
	}

	/**
	 * Blocking GET with 10 second connect and read timeouts that parses the whole body as JSON.
	 * Any failure, from an HTTP error status to unreadable JSON, is logged and returns null.
	 */
	public static JSONObject get(String sUrl)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns zero or less, i.e. end of stream.
			for (int n; (n = in.read(buf)) > 0;)
			{
				out.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		}
		catch (Exception e)
		{
			Log.w("Game", "request failed: " + sUrl, e);
			return null;
		}
	}

	public static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e)
		{
			// UTF-8 is always supported, so the raw string is only a fallback.
			return s;
		}
	}

	// What every answer that carries the player holds
	public synchronized void readPlayer(JSONObject player)
	{
		_lPlayerLid = player.optLong("lid", _lPlayerLid);
		_lSeeds = player.optLong("seeds");
		_starsAvailable = player.optLong("stars");
		maxFriends = player.optInt("maxFriends");
		usedFriends = player.optInt("usedFriends");
		_bIsMod = player.optBoolean("mod");
		_bNoAds = player.optBoolean("noAds");
	}

	/**
	 * Replaces the message queue with the server's list minus mids already read, then restarts the
	 * local countdown from the server's figures.
	 */
	private void readFlower(JSONObject flower)
	{
		readPlayer(flower);
		synchronized (this)
		{
			_messages.clear();
			JSONArray messages = flower.optJSONArray("messages");
			for (int i = 0; messages != null && i < messages.length(); i++)
			{
				JSONObject m = messages.optJSONObject(i);
				String sMid = String.valueOf(m.optLong("mid"));
				if (!_readMids.contains(sMid))
				{
					_messages.add(new String[] { sMid, m.optString("from"), m.optString("text") });
				}
			}
			_iNumRecentMessages = _messages.size();
			_lPassingTotal = flower.optLong("timePassingTotal");
			_lPassingCurrent = flower.optLong("timePassingCurrent");
			_lPassingStamp = System.currentTimeMillis();
			// The countdown is running only while the current time is below the total; equal
			// values mean it is already over.
			_bTimePassing = _lPassingCurrent < _lPassingTotal;
			previousFlower = flower;
			_gameState = 1;
		}
		// A message is sent only when the screen's visible flag disagrees, which avoids a UI
		// message on every refresh.
		if (_bTimePassing != GameScreen.bPassingVisible)
		{
			_screen.sendMessageToUI(R.id.passingLayout, _bTimePassing ? GameScreen.VISIBLE_INT : GameScreen.INVISIBLE_INT);
		}
		if (_bShowHelpFirstTime)
		{
			_bShowHelpFirstTime = false;
			_screen.sendMessageToUI(R.id.helpLayout, GameScreen.VISIBLE_INT);
		}
	}

	public long getTimePassingTotal()
	{
		return _lPassingTotal;
	}

	public long getTimePassingCurrent()
	{
		// Adds local elapsed time to the server figure and caps it at the total, e.g. total 60000
		// and current 20000 read 10 s ago give 30000.
		return Math.min(_lPassingTotal, _lPassingCurrent + System.currentTimeMillis() - _lPassingStamp);
	}

	public boolean hasDisabledAds()
	{
		return _bNoAds;
	}

	public void maybeShowAd(boolean bForce)
	{
		long lNow = System.currentTimeMillis();
		// bForce skips the time gap but never the no-ads setting.
		if (!hasDisabledAds() && (bForce || lNow - _lLastAdStamp > AD_MS))
		{
			_lLastAdStamp = lNow;
			_screen.sendMessageToUI(GameScreen.OPEN_CHARTBOOST, null);
		}
	}

	public void refreshPapayas(boolean bForce)
	{
		long lNow = System.currentTimeMillis();
		if (!hasDisabledAds() && (bForce || lNow - _lLastPapayaStamp > AD_MS))
		{
			_lLastPapayaStamp = lNow;
			_screen.sendMessageToUI(GameScreen.INIT_PAPAYA, null);
		}
	}

	// Messages
	public synchronized String[] getAndRemoveCurrentMessage()
	{
		if (_messages.isEmpty())
		{
			return null;
		}
		String[] message = _messages.getFirst();
		removeCurrentMessagePermanently();
		return new String[] { message[1], message[2] };
	}

	public synchronized void removeCurrentMessagePermanently()
	{
		if (_messages.isEmpty())
		{
			return;
		}
		String sMid = _messages.removeFirst()[0];
		_iNumRecentMessages = _messages.size();
		_readMids.add(sMid);
		// The read notice uses ask, so it counts as a connection and holds back a refresh until it
		// ends.
		ask("/read.jsp?uid=" + encode(_sPlayerUID) + "&mid=" + sMid, null);
	}

	public synchronized int getMessageCount()
	{
		return _messages.size();
	}

	// Pages
	private String getPageURL(int iShow, boolean bMenu)
	{
		return SERVER + "/iphoneflower.jsp?uid=" + _sPlayerUID + "&gid=" + GAME_ID + "&device=android&show=" + iShow
			+ "&menu=" + bMenu;
	}

	public String getEarnSeedsURL(boolean bStars, boolean bMenu)
	{
		return getPageURL(bStars ? GameScreen.SHOW_STARS : GameScreen.SHOW_OFFERS, bMenu);
	}

	public String getHelpURL()
	{
		return getPageURL(GameScreen.SHOW_HELP, false);
	}

	public void setSpendSeedsURL(String sURL)
	{
		_sSpendSeedsURL = sURL;
	}

	public String getSpendSeedsURL()
	{
		// One-shot: a set URL is returned once, and later calls fall back to the menu page.
		String sURL = _sSpendSeedsURL != null ? _sSpendSeedsURL : getPageURL(GameScreen.SHOW_MENU, true);
		_sSpendSeedsURL = null;
		return sURL;
	}

	// Name and flag
	public String getScreenName()
	{
		return _sScreenName;
	}

	public void setScreenName(String sName)
	{
		_sScreenName = sName;
	}

	public String getChosenFlagCode()
	{
		return _sFlagCode;
	}

	public void setChosenFlagCode(String sCode)
	{
		_sFlagCode = sCode;
	}

	public int getNumFlagCodes()
	{
		return _flagCodes.length;
	}

	public String getFlagCodeForAlphabeticalIndex(int i)
	{
		// i counts in country-name order, so index 0 is the alphabetically first country.
		return _flagCodes[_alphabetical[i]];
	}

	public String getCountryForFlagCode(String sCode)
	{
		int i = Arrays.asList(_flagCodes).indexOf(sCode);
		return i < 0 ? "" : _countries[i];
	}

	public Bitmap getFlagImage(String sCode)
	{
		// Unknown codes, including the empty code, give null.
		int i = Arrays.asList(_flagCodes).indexOf(sCode);
		if (i < 0)
		{
			return null;
		}
		// Each flag is decoded once and kept until recycleAllBitmaps.
		if (!_flagBitmaps.containsKey(sCode))
		{
			_flagBitmaps.put(sCode, BitmapFactory.decodeResource(_context.getResources(), _flagImageIds[i]));
		}
		return _flagBitmaps.get(sCode);
	}

	public void recycleAllBitmaps()
	{
		if (_flowerBitmap != null)
		{
			_flowerBitmap.recycle();
			_flowerBitmap = null;
		}
		// Clearing the map makes getFlagImage decode flags again on demand.
		for (Bitmap flag : _flagBitmaps.values())
		{
			flag.recycle();
		}
		_flagBitmaps.clear();
	}

	// The main screen
	public void draw(Canvas canvas, boolean bDimmed)
	{
		if (canvas == null)
		{
			return;
		}
		// The bottom eighth of the canvas holds the button row; buttonAt uses the same height to
		// find buttons.
		int w = canvas.getWidth(), h = canvas.getHeight(), barTop = h - h / 8;
		canvas.drawColor(0xFF1B3A1B);
		if (_flowerBitmap != null)
		{
			canvas.drawBitmap(_flowerBitmap, null, new Rect(w / 4, h / 6, w - w / 4, h / 6 + w / 2), null);
		}
		_paint.setTextSize(h / 24);
		_paint.setColor(0xFFFFFFFF);
		canvas.drawText(_sScreenName, 10, h / 12, _paint);
		canvas.drawText("Seeds: " + FORMATTER.format(_lSeeds) + "  Stars: " + FORMATTER.format(_starsAvailable), 10,
			h / 12 + h / 20, _paint);
		_paint.setTextSize(Math.min(h / 24, w / 24));
		for (int i = 0; i < BUTTON_NAMES.length; i++)
		{
			boolean bSelected = i == _iSelectedButton;
			_paint.setColor(bSelected ? 0xFFFFD54F : 0xFF3949AB);
			// Each button gets an equal slice with a 2 px gap, e.g. a width of 600 makes each
			// slice 100 px.
			canvas.drawRect(i * w / BUTTON_NAMES.length + 2, barTop + 2, (i + 1) * w / BUTTON_NAMES.length - 2, h - 2, _paint);
			_paint.setColor(bSelected ? 0xFF000000 : 0xFFFFFFFF);
			canvas.drawText(BUTTON_NAMES[i], i * w / BUTTON_NAMES.length + 6, barTop + h / 16, _paint);
		}
		if (bDimmed)
		{
			canvas.drawColor(0x99000000);
		}
	}

	// Presses the button a finger was lifted on, or the selected one on fire
	public void checkButtons()
	{
		// The press is cleared before the message is sent, so each press opens its view only once.
		if (_iPressedButton >= 0)
		{
			int i = _iPressedButton;
			_iPressedButton = -1;
			_screen.sendMessageToUI(BUTTON_VIEWS[i], GameScreen.VISIBLE_INT);
		}
	}

	private int buttonAt(int x, int y)
	{
		int w = _screen.getWidth(), h = _screen.getHeight();
		if (w <= 0 || x < 0 || x >= w || y < h - h / 8 || y >= h)
		{
			return -1;
		}
		// E.g. a width of 600 and x = 250 give 250 * 6 / 600 = 2, the "Earn" button.
		return x * BUTTON_NAMES.length / w;
	}

	private void moveSelection(int iBy)
	{
		// Adding the length keeps the sum non-negative, e.g. 0 moved by -1 gives (0 - 1 + 6) % 6 =
		// 5.
		_iSelectedButton = (_iSelectedButton + iBy + BUTTON_NAMES.length) % BUTTON_NAMES.length;
	}

	public void setPressedAnything()
	{
		_lLastPressStamp = System.currentTimeMillis();
	}

	// True when a control goes down that was up
	private boolean press(int iControl, boolean b)
	{
		// Only the up-to-down change counts, so holding a key moves the selection one step, not
		// one per event.
		boolean bPressed = b && !_bHeld[iControl];
		_bHeld[iControl] = b;
		return bPressed;
	}

	public void setIsPushingUp(boolean b)
	{
		if (press(UP, b))
		{
			moveSelection(-1);
		}
	}

	public void setIsPushingDown(boolean b)
	{
		if (press(DOWN, b))
		{
			moveSelection(1);
		}
	}

	public void setIsPushingLeft(boolean b)
	{
		if (press(LEFT, b))
		{
			moveSelection(-1);
		}
	}

	public void setIsPushingRight(boolean b)
	{
		if (press(RIGHT, b))
		{
			moveSelection(1);
		}
	}

	public void setIsPushingFire(boolean b)
	{
		if (press(FIRE, b))
		{
			_iPressedButton = _iSelectedButton;
		}
	}

	public void setIsPushingFinger(boolean bDown, int x, int y)
	{
		int iButton = buttonAt(x, y);
		// A press happens only when a finger that was down lifts inside the button row; a lift
		// elsewhere just selects nothing.
		if (!bDown && _bFinger && iButton >= 0)
		{
			_iSelectedButton = _iPressedButton = iButton;
		}
		_bFinger = bDown;
	}

	public void setMovingFinger(int x, int y)
	{
		int iButton = buttonAt(x, y);
		if (iButton >= 0)
		{
			_iSelectedButton = iButton;
		}
	}

	public void setMovedTrackball(float x, float y)
	{
		// The axis that moved more decides, and only its sign matters, e.g. (0.3, -0.8) moves back
		// one button.
		float d = Math.abs(x) > Math.abs(y) ? x : y;
		if (d != 0)
		{
			moveSelection(d > 0 ? 1 : -1);
		}
	}
}
