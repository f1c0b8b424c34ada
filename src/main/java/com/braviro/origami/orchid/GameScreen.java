/*
 * Bridges an Android SurfaceView to the Game object. It runs a background game thread that draws
 * frames, and it manages the overlay layouts that sit on top of the surface: web pages, chat, name
 * and flag picker, inbox message, time-passing bar and busy indicator. The game thread never
 * touches views directly. It queues messages through sendMessageToUI, and handleMessage acts on
 * them: negative codes are commands, and any other code is a view id whose Integer payload is a
 * visibility. The static b*Visible flags are the shared state: overlay methods set them on the UI
 * thread, and run() and tick() read them to choose between drawing the game and idling. Showing an
 * overlay calls newStop and hiding one calls newResume, so the thread lifecycle follows what is on
 * screen.
 */
package com.braviro.origami.orchid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.braviro.android.ChatterPost;
import com.chartboost.sdk.ChartBoost;
import com.flurry.android.FlurryAgent;
import com.pocketchange.android.PocketChange;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * One instance serves as surface callback, game-thread Runnable, click, touch and spinner
 * listener, and ad-response notifier, so every callback lands in this class.
 */
public class GameScreen extends SurfaceView implements SurfaceHolder.Callback, Runnable, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener, TapjoyFeaturedAppNotifier, TapjoyDisplayAdNotifier 
{

	/**
	 * Public key, not read anywhere in this class; saveState ignores its Bundle.
	 */
	public static final String SAVESTATE_DATA ="state";
	protected Game _game;
	protected GameActivity _activity;
	public boolean _bBillingInitialized = false;

	// A handler for communicating messages to the UI thread
	protected Handler _UIThreadHandler;

	// The context this view is in
	protected Context _context;

	// The actual game loop.
	protected Thread _gameThread;

	// The SurfaceHolder.  This gives us canvas access.
	protected SurfaceHolder _surfaceHolder;

	// When this is true, keep updating the game loop.  When it goes false, stop.
	protected boolean _bKeepThreadRunning;

	/**
	 * Static, so they are shared by every instance and outlive any one view. The game thread reads
	 * them without locking while the UI thread writes them.
	 */
	public static boolean bEarnVisible = false;
	public static boolean bSpendVisible = false;
	public static boolean bHelpVisible = false;
	public static boolean bMessageVisible = false;
	public static boolean bPassingVisible = false;
	public static boolean bNameVisible = false;
	public static boolean bProgressVisible = false;
	public static boolean bMMADVisible = false;
	public static boolean bChatVisible = false;

	/**
	 * -1 never equals a real flag count, so the first fillFlagImageTable call always builds the
	 * table.
	 */
	private int _lastTimeFlagCount = -1;
	/**
	 * Set false by any touch on the chat scroll view; scrollChat turns it back on once the user is
	 * within 30 pixels of the bottom.
	 */
	public boolean _bAutoScroll = true;
	public long _lScrollingStoppedStamp = 0;
	/**
	 * Reset to 10 when chat opens and to 0 when the user scrolls by hand.
	 */
	public int _iScrolledAllTheWayCountRemaining = 10;
	public static long AUTO_SCROLL_DELAY = 5000;

	public int _iLastScrollSpeed = 0;
	public int _iMaxFriends = 0;
	public int _iUsedFriends = 0;
	/**
	 * makeChatDisplayVisible resets it to -1 so that the next fixChatFriendsStuff call always
	 * re-applies button visibility.
	 */
	public int _iCurrentChatFriendMode = -1; // -1 no mode, 0 clickable, 1 upgrade, 2 get stars

	public static final int CHAT_FRIEND_MODE_CLICKABLE = 0;
	public static final int CHAT_FRIEND_MODE_UPGRADE = 1;
	public static final int CHAT_FRIEND_MODE_GETSTARS = 2;

	/**
	 * Counts consecutive scrollChat calls that found the view already at the bottom; this paces
	 * the trimming of old rows.
	 */
	public int _maxAt0Count = 0;

	/**
	 * Star count last written into the get-stars button text, so the text is only rebuilt when the
	 * balance changes.
	 */
	public long _lStarsShown = 0;

	/**
	 * Last chat-blocked state applied to the entry box and post button; a change in the chatter's
	 * flag triggers the re-enable or disable.
	 */
	public boolean _bWasBlocked = false;

	public long _lLastTapjoyRetrieveStamp = 0;
	public boolean bAddedTapjoyYet = false;

	private CustomWebViewClient customEarnViewClient = null;
	private CustomWebViewClient customSpendViewClient = null;
	private CustomWebViewClient customHelpViewClient = null;
	private ChatterPostWebViewClient chatPostViewClient = null;
	
	/**
	 * The command codes are negative, while generated R.id values are positive, so handleMessage
	 * can tell commands apart from view ids in msg.what.
	 */
	public static final int TOAST_MESSAGE_FLAG = -75,
	CHAT_SCROLL = -78,
	HEYZAP_BRAG = -79,
	START_NEWB_INTENT = -80,
	OPEN_PAPAYA = -81,
	BUY_STARS_WITH_PAPAYAS = -82,
	INIT_PAPAYA = -83,
	REFRESH_PAPAYA = -84,
	UPDATE_WEBVIEW_PROGRESS = -85,
	INIT_BILLING = -86,
	BUY_STARS = -87,
	TAPJOY_OFFERWALL = -88,
	TAPJOY_FULLSCREEN_FEATURE = -89,
	OPEN_FLURRY_APPCIRCLE = -90,
	OPEN_SPONSORPAY = -91,
	OPEN_SUPERREWARDS = -95,
	OPEN_CHARTBOOST_MORE = -94,
	OPEN_CHARTBOOST = -93;	

	public static RelativeLayout _tapjoyAdContainer = null;

	public View _tapjoyBannerView = null;
	public static int readded_times = 0;
	public View _lastTapjoyBannerViewAdded = null;

	/**
	 * Sent as the show parameter of the page address built in onItemSelected to pick which server
	 * page opens in the spend overlay.
	 */
	public static final int
	SHOW_MENU = 0,
	SHOW_ITEMS = 1, SHOW_CHAT = 2, SHOW_EXCHANGE = 3,		
	SHOW_OFFERS = 4, SHOW_DEFENSES = 5, SHOW_FRIENDS = 6,
	SHOW_5050 = 7, SHOW_5050_stars = 8, SHOW_ATTACK = 9,
	SHOW_INBOX = 10, SHOW_COMPUTERSTARS = 11, SHOW_DEMOGRAPHICS = 12, SHOW_STARS = 13,
	SHOW_NAME = 14, SHOW_STALKS = 15, SHOW_SCORES = 16,
	SHOW_HELP = 17, SHOW_OFFERPAGE = 18, SHOW_SCORES_SEEDS = 19,
	SHOW_COMPOST = 21, SHOW_TRANSFER = 22, SHOW_TESTCHAT = 23,
	SHOW_REPORTABUSE = 24;		
	public boolean _bAddedModShortcuts = false;
	/**
	 * Flag rows get ids flagIdStart + index, so onClick can turn a clicked row id back into its
	 * alphabetical flag index.
	 */
	private int flagIdStart = 10000000;
	int _lastWidth = 0;

	protected long _lTickCount;

	protected Activity _myActivity;

	/**
	 * A fresh String object rather than the interned literal, so this monitor is private to this
	 * instance. It guards _gameThread and paces the loop through wait().
	 */
	private String TICKER_SYNCHRONIZER = new String( "ticker");
	public boolean _bKILL_GAME_PERMANENTLY = false;


	public static final long TAPJOY_RETRIEVE_MIN = 2000;
	public static final int TAPJOY_VIEWID = -4000;
	/**
	 * Boxed once so they can travel as Message.obj; handleMessage unboxes them for
	 * changeContentViewFromCurrentThread.
	 */
	public static Integer INVISIBLE_INT = new Integer(View.INVISIBLE);
	public static Integer VISIBLE_INT = new Integer(View.VISIBLE);

	public boolean _bIntentHackTouched = false;

	/**
	 * tick does nothing until initWithState or initWithGame clears this.
	 */
	protected boolean _bWaitingForInit = true;

	private int _earnProgress = -1;

	private int _spendProgress = -1;

	private int _helpProgress = -1;

	private int _mmadProgress = -1;

	private int _passingProgress = -1;

	/**
	 * Extra frames still drawn after an overlay covers the game: tick sets it to 2 while the main
	 * view shows and counts it down afterwards.
	 */
	private int _refreshFrames = 0;

	public int _chatTicks = 0;
	public static int CHAT_DELAY_TICKS = 8;

	public static final int	
	CHAT_MENU_CHAT = 0,
	CHAT_MENU_HELP = 1,
	CHAT_MENU_ITEMS = 2, 
	CHAT_MENU_HEAP = 3,
	CHAT_MENU_SEEDDRAW = 4,
	CHAT_MENU_STARDRAW = 5,
	CHAT_MENU_STAREXCHANGE = 6,
	CHAT_MENU_INBOX = 7,
	CHAT_MENU_SCORES = 8, 
	CHAT_MENU_TRANSFERS = 9,
	CHAT_MENU_FRIENDS = 10,
	CHAT_MENU_REPORT_ABUSE = 11;
	
	
	/**
	 * Labels in spinner-position order matching the CHAT_MENU_ constants. For moderators,
	 * makeChatDisplayVisible appends "Report" at position 11, which is CHAT_MENU_REPORT_ABUSE.
	 */
	public static String[] CHAT_MENU_CHOICES = 
	{
		"Shortcuts",
		"Help",
		"Get Items",
		"Global Compost",
		"Seeds Draw",
		"Stars Draw",
		"Stars Exchange",
		"Inbox",
		"Scores",
		"Transfer Resources",
		"Friends List"

	};

	/**
	 * Called while the layout is inflated. It does not start the game thread; that waits for
	 * surfaceCreated or a focus gain to call newResume.
	 */
	public GameScreen(Context context, AttributeSet attrs) 
	{
		super( context, attrs);

		// Registering this as the holder callback is what routes surfaceCreated, surfaceChanged
		// and surfaceDestroyed here.
		_surfaceHolder = getHolder();
		_surfaceHolder.addCallback( this);

		// Created in the constructor, so it is bound to the looper of the thread that inflates the
		// view.
		_UIThreadHandler = new GameUIThreadHandler( this);
		_context = context;

		_bKeepThreadRunning = false;

		// Without focus the view would not receive the onKeyDown and onKeyUp events that drive the
		// game controls.
		setFocusable( true);
	}

	/**
	 * Runs every queued message. The first two blocks are one-time setup guarded by flags; the
	 * if-chain then dispatches on msg.what.
	 */
	public void handleMessage(Message msg) 
	{
		// Guarded so the class load happens only on the first message handled.
		if ( !_bIntentHackTouched)
		{
			_bIntentHackTouched = true;
			try
			{
				// Load the AsyncTask class once from the UI thread
				Class.forName("android.os.AsyncTask");
			}
			catch (Exception eWhoCares)
			{

			}
		}
		// The flag lives on the Game object, so this cleanup runs once per game, on whatever
		// message arrives first.
		if (!_game._bStoppedOldNewbService)
		{
			_game._bStoppedOldNewbService = true;
			Intent pushIntent = new Intent(_activity, NewbNotifierIntentService.class);
			_activity.stopService(pushIntent);

			try
			{
				NotificationManager mNM = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
				mNM.cancel( 1);

				// The receiver, extras and request code match the repeating alarm set in
				// onKeyDown, so getBroadcast yields a matching PendingIntent and cancel removes
				// that alarm.
				Intent homingIntent = new Intent(_activity, AlarmReceiver.class);
				homingIntent.putExtra("flowertype", "Orchid");
				homingIntent.putExtra("floweruid", _game._sPlayerUID);
				homingIntent.putExtra("serveraddress", "http://flowers.example");
				// FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code,
				// replacing its extras, instead of creating a second one.
				PendingIntent sender = PendingIntent.getBroadcast(_activity, 111222335, homingIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);
				am.cancel(sender);
			}
			catch (Exception eCheckInFailWhatever)
			{

			}
		}
		// msg.obj must be a String here; it is cast without a check.
		if ( msg.what == TOAST_MESSAGE_FLAG)
		{
			Toast msgy = Toast.makeText( _context, (String)msg.obj, Toast.LENGTH_LONG);
			msgy.show();
		}
		else if (msg.what == START_NEWB_INTENT)
		{
			return;
		}
		else if (msg.what == TAPJOY_FULLSCREEN_FEATURE)
		{
			TapjoyConnect.getTapjoyConnectInstance().showFeaturedAppFullScreenAd();
		}
		else if (msg.what == TAPJOY_OFFERWALL)
		{
			TapjoyConnect.getTapjoyConnectInstance().showOffers();	        
		}
		else if (msg.what == OPEN_PAPAYA)
		{
			PocketChange.openShop();
		}
		else if (msg.what == OPEN_SPONSORPAY)
		{
			Intent intentOfferWall = SponsorPayPublisher.getIntentForOfferWallActivity( _activity.getApplicationContext(), _game._sPlayerUID);
			_activity.startActivityForResult(intentOfferWall, 255);
		}
		else if (msg.what == OPEN_FLURRY_APPCIRCLE)
		{
			FlurryAgent.onEvent("open app circle catalog", null);
			Game.appCircle.openCatalog( _activity, "catalog");
		}
		else if (msg.what == OPEN_SUPERREWARDS)
		{
		}
		else if (msg.what == OPEN_CHARTBOOST_MORE)
		{
			ChartBoost cb = ChartBoost.getSharedChartBoost();

			// Load "More Apps"
			cb.loadMoreApps();
		}
		else if (msg.what == OPEN_CHARTBOOST)
		{
			ChartBoost cb = ChartBoost.getSharedChartBoost();

			// Cache the Interstitial
			cb.loadInterstitial();
		}
		else if (msg.what == CHAT_SCROLL)
		{
			scrollChat();			
		}
		else if (msg.what == HEYZAP_BRAG)
		{
		}
		else if (msg.what == UPDATE_WEBVIEW_PROGRESS)
		{
			// Only the first visible page among earn, spend, help and the mmad view is refreshed,
			// in that priority order. Each refresh posts to the matching progress branch only when
			// the WebView's progress differs from the last value seen.
			if (this.bEarnVisible)
			{
				WebView earnView = (WebView)_activity.findViewById(R.id.earnSeedsView);
				if (earnView.getProgress() != this._earnProgress)
				{
					changeContentViewFromCurrentThread( R.id.earnProgress, _earnProgress);
				}
				_earnProgress = earnView.getProgress();
			}

			else if (this.bSpendVisible)
			{
				WebView spendView = (WebView)_activity.findViewById(R.id.spendSeedsView);
				if (spendView.getProgress() != this._spendProgress)
				{
					changeContentViewFromCurrentThread( R.id.spendProgress, _spendProgress);
				}
				_spendProgress = spendView.getProgress();
				// This is checked on every progress message, not only on the change to 100, so
				// maybeShowAd(false) runs each time a message arrives while the page stays fully
				// loaded.
				if (_spendProgress == 100)
				{
					_game.maybeShowAd(false);
				}
			}
			else if (this.bHelpVisible)
			{
				WebView helpView = (WebView)_activity.findViewById(R.id.helpView);
				if (helpView.getProgress() != this._helpProgress)
				{
					changeContentViewFromCurrentThread( R.id.helpProgress, _helpProgress);
				}
				_helpProgress = helpView.getProgress();
			}
			else if (this.bMMADVisible)
			{
				WebView mmadView = (WebView)_activity.findViewById(R.id.mmadView);
				if (mmadView.getProgress() != this._mmadProgress)
				{
					changeContentViewFromCurrentThread( R.id.mmadProgress, _mmadProgress);
				}
				_mmadProgress = mmadView.getProgress();
			}
		}
		else if (msg.what == BUY_STARS)
		{
			String sStarsID = (String)msg.obj;
			  // Passes the product id from msg.obj and the player's Game._lPlayerLid as the second
			  // purchase argument.
			  _activity.mBillingService.requestPurchase(sStarsID, String.valueOf( Game._lPlayerLid));
		}
		else if (msg.what == INIT_BILLING)
		{
			// newResume queues INIT_BILLING every time, so setupBillingStuff runs on each resume,
			// not just once.
			_bBillingInitialized = true;
			_activity.setupBillingStuff();
		}		
		else if (msg.what == BUY_STARS_WITH_PAPAYAS)
		{
		}
		else if (msg.what == INIT_PAPAYA)
		{
			Intent rewardIntent = PocketChange.getDisplayRewardIntent();
			if (rewardIntent != null)
			{
				_activity.startActivity(rewardIntent);
			}
		}
		else if (msg.what == REFRESH_PAPAYA)
		{
		}
		else
		{

			// Any other code is a view id, and obj must be an Integer visibility. Callers pass
			// VISIBLE_INT, INVISIBLE_INT or a boxed int, such as the 0 sent for passingProgress.
			changeContentViewFromCurrentThread( msg.what, (Integer)msg.obj);

		}
	}
	// Show the progress dialog if it isn't
	// already showing
	private void showProgressDialog() {
		// The flag is checked first because run() calls this on every loop. The flag only flips
		// once the UI thread handles the message, so a few duplicate messages can still be queued.
		if (!bProgressVisible)
			sendMessageToUI(R.id.progressLayout, VISIBLE_INT);
	}

	// Hide the progress dialog if it is showing
	private void hideProgressDialog() {
		// Mirrors showProgressDialog: it queues a hide only while the flag says the layout is
		// visible.
		if (bProgressVisible)
			sendMessageToUI(R.id.progressLayout, INVISIBLE_INT);
	}

	/**
	 * The message comes from the shared Message pool and goes to the back of the handler's queue.
	 * Messages therefore run in the order they were sent, which onClick relies on when it queues a
	 * hide followed by a show.
	 */
	public void sendMessageToUI( int iFlagToSend, Object messageToSend)
	{
		Message msg = Message.obtain( 
				_UIThreadHandler, 
				iFlagToSend,
				messageToSend);
		_UIThreadHandler.sendMessage( msg);
	}

	public void setActivity( Activity _newActivity)
	{
		_myActivity = _newActivity;
	}

	/**
	 * Re-applies overlays whose flag says visible but whose layout became INVISIBLE. For the web
	 * overlays, that means the VISIBLE branch runs again and reloads the page. The passing flag is
	 * only cleared, not re-shown, and the busy layout is always hidden.
	 */
	public synchronized void fixViewsAfterFocusChange()
	{
		if (bEarnVisible)
		{
			View view = _activity.findViewById(R.id.earnSeedsLayout);
			int iVisibility = view.getVisibility();
			if (iVisibility == View.INVISIBLE)
			{
				changeContentViewFromCurrentThread(R.id.earnSeedsLayout, View.VISIBLE);
			}
		}
		if (bSpendVisible)
		{
			View view = _activity.findViewById(R.id.spendSeedsLayout);
			int iVisibility = view.getVisibility();
			if (iVisibility == View.INVISIBLE)
			{
				changeContentViewFromCurrentThread(R.id.spendSeedsLayout, View.VISIBLE);
			}
		}
		if (bHelpVisible)
		{
			View view = _activity.findViewById(R.id.helpLayout);
			int iVisibility = view.getVisibility();
			if (iVisibility == View.INVISIBLE)
			{
				changeContentViewFromCurrentThread(R.id.helpLayout, View.VISIBLE);
			}
		}
		if (bMessageVisible)
		{
			View view = _activity.findViewById(R.id.messageLayout);
			int iVisibility = view.getVisibility();
			if (iVisibility == View.INVISIBLE)
			{
				changeContentViewFromCurrentThread(R.id.messageLayout, View.VISIBLE);
			}
		}
		if (bMMADVisible)
		{
			View view = _activity.findViewById(R.id.mmadLayout);
			int iVisibility = view.getVisibility();
			if (iVisibility == View.INVISIBLE)
			{
				changeContentViewFromCurrentThread(R.id.mmadLayout, View.VISIBLE);
			}
		}
		// The passing layout's own visibility is left alone here; clearing the flag stops tick
		// from posting progress for it.
		if (bPassingVisible)
		{
			bPassingVisible = false;
		}
		if (bNameVisible)
		{
			View view = _activity.findViewById(R.id.nameLayout);
			int iVisibility = view.getVisibility();
			if (iVisibility == View.INVISIBLE)
			{
				changeContentViewFromCurrentThread(R.id.nameLayout, View.VISIBLE);
			}
		}
		// This does not depend on the layout's current visibility; the run loop shows the
		// indicator again if connections are still pending.
		if (bProgressVisible)
		{
			changeContentViewFromCurrentThread(R.id.progressLayout, View.INVISIBLE);
		}
	}

	/**
	 * Message and passing overlays are not in the list, so the game keeps updating and drawing
	 * beneath them. Any of the listed overlays sends tick down its idle branch.
	 */
	public synchronized boolean isMainVisible()
	{
		if (bEarnVisible || bSpendVisible 
				|| bHelpVisible
				|| bNameVisible
				|| bMMADVisible
				|| bChatVisible)
		{
			return false;
		}
		return true;
	}

	/**
	 * Records when auto-scroll was turned off; scrollChat decides when to turn it back on from the
	 * scroll distance, not from this time.
	 */
	public void stopScrolling()
	{
		_lScrollingStoppedStamp = System.currentTimeMillis();
		_bAutoScroll = false;
	}

	/**
	 * Drains every pending post from the chatter and appends one TableRow, each holding a WebView,
	 * to the end of the chat table.
	 */
	public void fillChatTable()
	{
		// This guard is why makeChatDisplayVisible sets bChatVisible before calling this method.
		if (bChatVisible == false)
		{
			return;
		}
		TableLayout table = (TableLayout)_activity.findViewById(R.id.chatTable);

		Vector<ChatterPost> newPosts = new Vector<ChatterPost>();

		int iChatCount = table.getChildCount();

		// Lock the chatter while we nip out posts
		synchronized ( _game._chatter)
		{
			// Posts are collected under the chatter lock and the views are built after it is
			// released, so the chatter is never locked during WebView creation.
			while ( _game._chatter.getChatCount() > 0)
			{
				newPosts.add( _game._chatter.getChatForDisplay());
			}
		}

		TableRow.LayoutParams rowLayout = new TableRow.LayoutParams( TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

		TableRow row = null;

		int columns = 1;

		for (int c = 0; c < columns; c++)
		{
			table.setColumnStretchable(c, true);
		}

		// New rows are appended after the existing ones. For example, with 12 rows and 3 new
		// posts, the new rows get ids and positions 12, 13 and 14.
		int iFirstChatIndex = table.getChildCount();
		// Create a TableRow on new chats
		for ( int i=0;
		i<newPosts.size();
		i++)
		{
			ChatterPost newPost = newPosts.get( i);

			row = new TableRow( _context);
			row.setLayoutParams(rowLayout);

			row.setPadding( 1, 0, 1, 1);
			// The same index is passed to getFormattedPostText, so formatting sees each post's
			// position in the table.
			row.setId( i + iFirstChatIndex);
			row.setScrollContainer( false);

			WebView postView = new WebView( _context);

			if (chatPostViewClient == null)
			{
				chatPostViewClient = new ChatterPostWebViewClient( _game, _activity, postView, this);
			}
			postView.setWebViewClient( chatPostViewClient);

			postView.setScrollContainer( false);
			// All post WebViews share one ChatterPostWebViewClient, created lazily with the first
			// post.
			postView.loadDataWithBaseURL("http://flowers.example", _game._chatter.getFormattedPostText( i + iFirstChatIndex, newPost), "text/html", "UTF-8", null);

			row.addView(postView);
			table.addView( row, i + iFirstChatIndex);
		}

		ScrollView scroll = (ScrollView)_activity.findViewById(R.id.chatScroll);
		// Disabling smooth scrolling makes scrollChat's small per-call scrollBy steps apply
		// immediately.
		scroll.setSmoothScrollingEnabled(false);
	} // fillChatTable




	// Do ui updates for chat
	public void scrollChat()
	{
		// Friend buttons are refreshed on every chat tick before any scrolling, so star and friend
		// counts stay current while chat is open.
		fixChatFriendsStuff();

		// With posts pending, the table is filled and this call does no scrolling; otherwise the
		// view moves toward the bottom.
		TableLayout table = (TableLayout)_activity.findViewById(R.id.chatTable);

		// If there are new posts then do the full thing
		if ( _game._chatter.getChatCount() > 0)
		{
			fillChatTable();
		}
		// Else just scroll if you haven't stopped scrolling yet
		else
		{

			ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.chatScroll);
			int currentScroll = scrollView.getScrollY();

			int tableHeight = table.getHeight();
			int scrollHeight = scrollView.getHeight();
			// This is the distance left to the bottom. For example, a table of 2000, a viewport of
			// 800 and scrollY of 500 give 700; a negative value is clamped to 0.
			int max = tableHeight-scrollHeight-currentScroll;
			max = Math.max(0, max);

			// If scrolling manually stopped, then stop everything
			if ( _bAutoScroll == false)
			{
				// After a manual scroll, auto-scroll stays off while more than 30 pixels remain
				// below; once the user is within 30, auto-scroll turns back on and this call
				// continues.
				_iScrolledAllTheWayCountRemaining = 0;
				// if you didnt manualy scroll in a huge way then we
				// can still automove
				if ( max > 30) { return; }
				else {  _bAutoScroll = true;}
			}

			// O- well smoothly scroll then
			if ( max == 0)
			{ 				
				// At the bottom, with nothing to scroll, the bottom counter drives trimming
				// instead.
				_iLastScrollSpeed = 0;
				
				// Rows are only deleted after staying at the bottom for a while
				_maxAt0Count++;
				
				final int MAX_VIEWS_TO_REMOVE_TO_CHECK = 10; // how many times we must be at the bottom before deleting a row
				final int MAX_ALLOWED_ROWS = 40;
				// At most one row is removed every 11 bottom visits, and only while the table has
				// more than 40 rows. This keeps a growing chat from piling up WebViews without
				// jumping the view while the user reads higher up.
				if (_maxAt0Count > MAX_VIEWS_TO_REMOVE_TO_CHECK && table.getChildCount() > MAX_ALLOWED_ROWS)
				{
					table.removeViewAt(0);
					_maxAt0Count = 0;
				}
			}
			else
			{
				_maxAt0Count = 0;
				// The speed is proportional to the distance, with a minimum of 4 pixels. For
				// example, 700 left scrolls by 10 and 140 left scrolls by 4, since 140/70 = 2 is
				// raised to 4.
				int y = (max/70);
				y = Math.max(4, y);
				scrollView.scrollBy(0, y);
			}

			// Collect and clear the changed post ids
			HashSet<Long> changedPidsSet = null;
			// Lock the chatter while we nip out posts
			synchronized ( _game._chatter)
			{				
				// The changed post ids are copied into a local set and the chatter's set is
				// cleared under the lock, so ids added by other threads are not lost in between.
				Iterator<Long> lChangedPidsItr = _game._chatter._changedPids.iterator();
				while ( lChangedPidsItr.hasNext())
				{
					if (changedPidsSet == null)
					{
						changedPidsSet = new HashSet<Long>();
					}
					changedPidsSet.add(lChangedPidsItr.next());
				}
				_game._chatter._changedPids.clear();
			}


		}
	}

	/**
	 * Chooses among clickable names, upgrade button and get-stars button from the friend counts
	 * and star balance, and changes button visibility only when the mode changes.
	 */
	public void fixChatFriendsStuff()
	{
		// See if they have enough to upgrade
		int friendModeShouldBe = CHAT_FRIEND_MODE_UPGRADE;
		// A free slot means names can be clicked to add friends.
		if (_game.maxFriends > _game.usedFriends)
		{
			friendModeShouldBe = CHAT_FRIEND_MODE_CLICKABLE;
		}
		else if (_game.maxFriends < 200)
		{
			// The list is full but below the 200 cap. For example, with max 20 and 20 used, the
			// next size costs getFriendsListCost(25) = 500, so 600 stars gives UPGRADE and 300
			// gives GETSTARS.
			if (getFriendsListCost( _game.maxFriends + 5) <= _game._starsAvailable)
			{
				friendModeShouldBe = CHAT_FRIEND_MODE_UPGRADE;
			}
			else
			{
				// ok they dont have enough money
				friendModeShouldBe = CHAT_FRIEND_MODE_GETSTARS;
			}
		}
		else
		{
			// no further upgrades possible
			friendModeShouldBe = CHAT_FRIEND_MODE_GETSTARS;
		}

		// The menu spinner is re-enabled and shown on every call, whatever the mode.
		Spinner menuSpinner = (Spinner)_activity.findViewById(R.id.chatMenuSpinner);
		menuSpinner.setEnabled(true);
		menuSpinner.setVisibility(View.VISIBLE);

		Spinner addFriendsSpinner = (Spinner)_activity.findViewById(R.id.chatClickableNameSpinner);

		// See if the mode altered since we last checked
		if ( _iCurrentChatFriendMode != friendModeShouldBe)
		{
			// These views are only looked up when the mode changes; otherwise the block is
			// skipped.
			Button upgradeFriendsButton = (Button)_activity.findViewById(R.id.chatUpgradeFriendsButton);
			Button getStars = (Button)_activity.findViewById(R.id.chatGetStarsButton);

			switch (friendModeShouldBe)
			{				
			case CHAT_FRIEND_MODE_CLICKABLE:
				// Set the visibility of stuff
				addFriendsSpinner.setVisibility(View.VISIBLE);

				upgradeFriendsButton.setVisibility(View.INVISIBLE);	
				getStars.setVisibility(View.INVISIBLE);
				break;
			case CHAT_FRIEND_MODE_UPGRADE:

				addFriendsSpinner.setVisibility(View.INVISIBLE);

				upgradeFriendsButton.setText("Upgrade friend list size!");
				upgradeFriendsButton.setVisibility(View.VISIBLE);
				upgradeFriendsButton.setEnabled(true);

				getStars.setVisibility(View.INVISIBLE);					
				break;
			case CHAT_FRIEND_MODE_GETSTARS:
				addFriendsSpinner.setVisibility(View.INVISIBLE);

				upgradeFriendsButton.setVisibility(View.INVISIBLE);	

				// For example, with a cost of 500 and 300 stars, the text reads "Get 200 more
				// stars to upgrade". At the 200 cap the text is generic because no upgrade is
				// available.
				long lStarsNeededForUpgrade = getFriendsListCost( _game.maxFriends + 5) - _game._starsAvailable;

				if (_game.maxFriends < 200)
				{
					getStars.setText("Get " + lStarsNeededForUpgrade + " more stars to upgrade");	
				}
				else
				{
					getStars.setText("Get STARS");
				}
				
				getStars.setVisibility(View.VISIBLE);					
				break;
			}
			// Remembering the mode is what limits the visibility changes above to mode changes.
			_iCurrentChatFriendMode = friendModeShouldBe;
		}

		// While the chatter reports an upgrade in progress, the button is disabled on every tick,
		// even without a mode change.
		if ( _game._chatter._bUpgradeFriends)
		{
			Button upgradeFriendsButton = (Button)_activity.findViewById(R.id.chatUpgradeFriendsButton);
			upgradeFriendsButton.setEnabled(false);
		}

		// Remember the friend counts last seen
		if ( _iCurrentChatFriendMode == CHAT_FRIEND_MODE_CLICKABLE)
		{
			// The counts are only cached here; no view is updated from them in this method.
			if (_iMaxFriends != _game.maxFriends || _iUsedFriends != _game.usedFriends)
			{
				_iMaxFriends = _game.maxFriends;
				_iUsedFriends = _game.usedFriends;
			}
		}
		else if (_iCurrentChatFriendMode == CHAT_FRIEND_MODE_GETSTARS)
		{
			// In GETSTARS mode the button text depends on the balance, so it is rebuilt whenever
			// the balance changes even if the mode stays the same.
			if ( _lStarsShown != _game._starsAvailable)
			{
				_lStarsShown = _game._starsAvailable;
				Button getStars = (Button)_activity.findViewById(R.id.chatGetStarsButton);	
				long lStarsNeededForUpgrade = getFriendsListCost( _game.maxFriends + 5) - _game._starsAvailable;
				if (_game.maxFriends < 200)
				{
					getStars.setText("Get " + lStarsNeededForUpgrade + " more stars to upgrade");
				}
				else
				{
					getStars.setText("Get STARS");		
				}
			}
		}
		// Enable or disable posting when the blocked state changes
		if ( _bWasBlocked != _game._chatter._bIsBlocked)
		{
			// The stored state is updated first so the if below tests the new value; becoming
			// blocked also empties the entry box.
			_bWasBlocked = _game._chatter._bIsBlocked;
			EditText postBox = (EditText)_activity.findViewById(R.id.chatEntry);
			Button chatButton = (Button)_activity.findViewById(R.id.chatDoneButton);
			chatButton.setEnabled(!_game._chatter._bIsBlocked);
			postBox.setEnabled(!_game._chatter._bIsBlocked);
			if (_bWasBlocked)
			{
				postBox.setText("");
			}
		}
	}

	/**
	 * The price is 20 stars per slot of the new total size, not of the increase. For example,
	 * going to 25 slots costs 500.
	 */
	public static int getFriendsListCost( int iMax)
	{
		return (iMax * 20);
	}

	/**
	 * Rebuilds the flag picker only when the number of flags changed; otherwise it just clears the
	 * row selection left by the previous pick.
	 */
	public void fillFlagImageTable()
	{		
		TableLayout table = (TableLayout)_activity.findViewById(R.id.flagTable);

		int newFlagCount = _game.getNumFlagCodes();

		// Same number of flags as last time: only clear the selection
		if  (   newFlagCount == _lastTimeFlagCount
				)
		{
			// The existing rows are kept; only their highlight from the last click is removed.
			for ( int i=0; i<table.getChildCount(); i++)
			{
				TableRow row = (TableRow)table.getChildAt( i);
				row.setSelected( false);
			}
			return;
		}
		else
		{
			// makeNameDisplayInvisible sets this to 0 after emptying the table, so the next open
			// rebuilds it unless there are zero flags.
			_lastTimeFlagCount = newFlagCount;
			table.removeAllViews();
		}

		TableRow.LayoutParams rowLayout = new TableRow.LayoutParams( TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		TableRow row = null;

		int max = _game.getNumFlagCodes();

		int columns = 1;

		for (int c = 0; c < columns; c++)
		{
			table.setColumnStretchable(c, true);
		}

		// Create a TableRow for each flag
		for ( int i=0; i<max; i++)
		{
			// Since columns is 1, every index starts a new row, and the row id flagIdStart + i is
			// what onClick decodes.
			int flagId = flagIdStart+i;

			int rowNum = i/columns;
			int column = i % columns;
			// Skip making new rows if we arent on a multiple.
			if ( i%columns == 0)
			{
				row = new TableRow( _context);
				row.setLayoutParams(rowLayout);
				table.addView( row, rowNum);
				row.setPadding( 5, 10, 5, 10);
				// Each row is clickable, and onClick's final else branch treats any unmatched id
				// as a flag row.
				row.setId( flagId);
				row.setOnClickListener(this);
			}

			// The country label is added before the image. The image is then inserted at position
			// column, which is 0, so it ends up to the left of the label.
			String sCode = _game.getFlagCodeForAlphabeticalIndex( i);
			TextView countryText = new TextView(_context);
			countryText.setText( _game.getCountryForFlagCode( sCode));


			row.addView(countryText);

			ImageView newImg = new ImageView( _context);
			newImg.setImageBitmap( _game.getFlagImage( sCode));
			row.addView(newImg, column);	
		}
	} // fillFlagImageTable

	/**
	 * Fills the name box with the current screen name, shows the chosen flag and the flag table,
	 * and pauses the game thread before revealing the layout.
	 */
	public void makeNameDisplayVisible()
	{ 		
		View nameLayoutView = _activity.findViewById(R.id.nameLayout);

		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.flagScroll);
		scrollView.setVerticalScrollBarEnabled( true);

		EditText nameEdit = (EditText)_activity.findViewById(R.id.nameEntry);
		nameEdit.setText( _game.getScreenName());
		nameEdit.setLines( 1);

		bNameVisible = true;

		ImageView flagImageView = (ImageView)_activity.findViewById(R.id.flagImageView);
		String sCode = _game.getChosenFlagCode();
		flagImageView.setImageBitmap( _game.getFlagImage(sCode));
		// bNameVisible is set before this call and before newStop, so the game thread already sees
		// an overlay and idles.
		fillFlagImageTable();

		// Stops the game thread while the name overlay is open.
		newStop();
		nameLayoutView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands the entry text to the chatter, then queues a message whose chatEntry branch clears the
	 * box. The visibility value sent is ignored by that branch.
	 */
	public void sendChat()
	{
		EditText chatEntry = (EditText)_activity.findViewById(R.id.chatEntry);

		String sChatMessage = chatEntry.getText().toString();
		_game._chatter.chatThis(sChatMessage);
		// The clear is queued rather than done inline, so it runs after the current UI callback
		// has finished.
		sendMessageToUI( R.id.chatEntry, INVISIBLE_INT);
	}

	/**
	 * Opens chat. The steps are ordered: the flag is set before fillChatTable, which does nothing
	 * without it, and the friend-mode reset comes before fixChatFriendsStuff. The chatter is
	 * started last.
	 */
	public void makeChatDisplayVisible()
	{ 		
		View chatLayoutView = _activity.findViewById(R.id.chatLayout);

		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.chatScroll);
		scrollView.setVerticalScrollBarEnabled( true);

		// A banner delivered by getDisplayAdResponse is attached once and then dropped from the
		// field, so reopening chat does not add it again.
		if ( _tapjoyBannerView != null && !_game.hasDisabledAds())
		{
			synchronized (chatLayoutView)
			{
				// Checked again inside the lock because the field is written by the ad callback.
				if ( _tapjoyBannerView != null)
				{
					RelativeLayout tapjoyAdContainer = (RelativeLayout) chatLayoutView;

					// Remove last banner if there was one
					if ( _lastTapjoyBannerViewAdded != null)
					{
						tapjoyAdContainer.removeView( _lastTapjoyBannerViewAdded);
					}

					// A fixed 320 by 53 slot pinned to the top of the chat layout.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(320, 53);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);     					
					tapjoyAdContainer.addView( _tapjoyBannerView, params);

					_tapjoyBannerView = null;
				}
			}
		}

		EditText chatEdit = (EditText)_activity.findViewById(R.id.chatEntry);
		chatEdit.setLines( 1);
		chatEdit.setText( "Hello!");

		// fillChatTable, called below, returns early unless this is already true.
		bChatVisible = true;
		_iScrolledAllTheWayCountRemaining = 10;

		chatEdit.setOnEditorActionListener( new TextView.OnEditorActionListener ()
		{
			@Override
			public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) 
			{ 
				// Only IME_NULL, the action sent for a plain enter key, posts the message.
				// Returning true consumes every editor action, including ones that do not post.
				if (actionId == EditorInfo.IME_NULL)
				{ 
					Game._screen.sendChat();
				} 
				return true;
			} 
		} ); 
		chatEdit.setEnabled(true);
		chatEdit.setVisibility(View.VISIBLE);
		// Adds any pending posts before the view is scrolled to the bottom.
		fillChatTable();

		scrollView.fullScroll(View.FOCUS_DOWN);

		// Stops the game thread while chat is open.
		newStop();
		chatLayoutView.setVisibility(View.VISIBLE);

		scrollView.setOnTouchListener(this);
		_bAutoScroll = true;

		Spinner addFriendsSpinner = (Spinner)_activity.findViewById(R.id.chatClickableNameSpinner);
		addFriendsSpinner.setSelection(_game._chatter._iCurrentAddFriendMode);
		addFriendsSpinner.setOnItemSelectedListener(this);

		Spinner menuSpinner = (Spinner)_activity.findViewById(R.id.chatMenuSpinner);
		if ( menuSpinner.getSelectedItemPosition() < 0)
		{
			menuSpinner.setSelection(0);
		}
		// _bAddedModShortcuts keeps "Report" from being appended again on later opens. It becomes
		// spinner position 11, CHAT_MENU_REPORT_ABUSE.
		if (Game._bIsMod && (_bAddedModShortcuts == false))
		{
			try
			{
				ArrayAdapter adap = (ArrayAdapter)menuSpinner.getAdapter();
				// This assumes the spinner's adapter is a mutable ArrayAdapter; any exception is
				// printed and the shortcut is skipped.
				adap.add("Report");
				_bAddedModShortcuts = true;
			}
			catch (Exception eWhaever)
			{
				System.out.println(eWhaever.toString());
				eWhaever.printStackTrace();
			}
		}
		menuSpinner.setOnItemSelectedListener(this);

		Button chatButton = (Button)_activity.findViewById(R.id.chatDoneButton);
		chatButton.setOnClickListener(this);

		Button upgradeFriendsButton = (Button)_activity.findViewById(R.id.chatUpgradeFriendsButton);
		upgradeFriendsButton.setOnClickListener(this);

		Button getStarsButton = (Button)_activity.findViewById(R.id.chatGetStarsButton);
		getStarsButton.setOnClickListener(this);

		// -1 matches no mode, so the next call applies visibility from scratch.
		_iCurrentChatFriendMode = -1;

		fixChatFriendsStuff();

		// The chatter is started only after the views are wired up, and makeChatDisplayInvisible
		// stops it first.
		_game._chatter.start();
	}

	/**
	 * Closes the name overlay. It saves the edited name, empties the flag table so it is rebuilt
	 * on the next open, asks the game to refresh, and restarts the game thread before hiding the
	 * layout.
	 */
	public void makeNameDisplayInvisible()
	{ 		
		View nameLayoutView = _activity.findViewById(R.id.nameLayout);

		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.flagScroll);
		scrollView.setVerticalScrollBarEnabled( true);

		EditText nameEdit = (EditText)_activity.findViewById(R.id.nameEntry);

		bNameVisible = false;

		TableLayout table = (TableLayout)_activity.findViewById(R.id.flagTable);
		table.removeAllViews();

		// Paired with removeAllViews above: the next fillFlagImageTable sees a count change and
		// rebuilds.
		_lastTimeFlagCount = 0;

		_game.requestRefresh();

		// The screen name is taken from the box on every close, including the closes triggered by
		// a flag click or by opening a web overlay.
		_game.setScreenName( nameEdit.getText().toString());
		newResume();
		nameLayoutView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Closes chat; the chatter stops before the flag clears and the thread resumes.
	 */
	public void makeChatDisplayInvisible()
	{
		// Stopped first so it produces no new posts once the chat flag is cleared.
		_game._chatter.stop();

		View chatLayoutView = _activity.findViewById(R.id.chatLayout);

		ScrollView scrollView = (ScrollView)_activity.findViewById(R.id.chatScroll);
		scrollView.setVerticalScrollBarEnabled( true);

		bChatVisible = false;

		_game.requestRefresh();
		newResume();
		chatLayoutView.setVisibility(View.INVISIBLE);
	}

	// Change the content of a viewgroup to the specified value.
	// content: R.id.nameLayout  desiredState: View.VISIBLE or View.INVISIBLE
	// This function should always be called only from the UI thread
	public void changeContentViewFromCurrentThread(int iViewId, int desiredState)
	{
		// Name view?
		if (iViewId == R.id.nameLayout)
		{
			// Dispatches by view id. For chatEntry and for the progress-bar ids, desiredState is
			// ignored, and only the name and chat branches delegate to the make* helpers.
			if (desiredState == View.VISIBLE)
			{
				makeNameDisplayVisible();
			}
			else
			{
				makeNameDisplayInvisible();
			}
		}
		// Chat display?
		else if ( iViewId == R.id.chatLayout)
		{			
			if ( desiredState == View.VISIBLE)
			{				
				makeChatDisplayVisible();
			}
			else
			{				
				makeChatDisplayInvisible();
			}			
		}
		// Clear the chat entry
		else if ( iViewId == R.id.chatEntry)
		{
			EditText chatEntry = (EditText)_activity.findViewById(R.id.chatEntry);
			chatEntry.getText().clear();			
		}
		// Earn seeds layout
		else if (iViewId == R.id.earnSeedsLayout)
		{
			// Make the focus go away from the name field
			if (desiredState == View.VISIBLE)
			{
				// Opening and closing the name overlay writes the name box back to the game and
				// empties the flag table. makeNameDisplayVisible fills the box from getScreenName
				// first, so the stored name is unchanged. The pair also runs newStop then
				// newResume before this branch's own newStop.
				makeNameDisplayVisible();
				makeNameDisplayInvisible();
			}

			ProgressBar progress = (ProgressBar) _activity.findViewById(R.id.earnProgress);

			// Get our earn seeds view
			WebView earnView = (WebView)_activity.findViewById(R.id.earnSeedsView);
			if (customEarnViewClient == null)
			{
				customEarnViewClient = new CustomWebViewClient( _game, _activity, earnView, this, progress);
			}

			// JavaScript and the shared client are reapplied on every show or hide, and the client
			// keeps the progress bar it was created with.
			earnView.getSettings().setJavaScriptEnabled(true);
			earnView.setWebViewClient(customEarnViewClient);

			// If we are being made visible, then set it up
			if (desiredState == View.VISIBLE)
			{
				// getEarnSeedsURL is called with (false, true); the page address comes from the
				// game.
				String sEarnUrl = _game.getEarnSeedsURL( false, true);
				earnView.loadUrl(sEarnUrl);
				// If the page where we want to go is already on the screen,
				// then without this you could never go to its url or reload it
				if ( sEarnUrl.equals(earnView.getUrl()))
				{
					 earnView.reload();
				}				
				// The flag is set before newStop, so the game thread idles instead of drawing.
				bEarnVisible = true;
				newStop();
			}
			// if we are switching back to invisible then give it back to the (invisible) view
			else
			{
				// When hidden, the game is asked to refresh and the thread resumes before the
				// layout is hidden.
				_game.requestRefresh();
				bEarnVisible = false;
				newResume();				
			}

			// Set the visibility	
			View earnLayoutView = _activity.findViewById(R.id.earnSeedsLayout);
			earnLayoutView.setVisibility(desiredState);
		}
		else if (iViewId == R.id.earnProgress)
		{
			WebView earnView = (WebView)_activity.findViewById(R.id.earnSeedsView);						
			ProgressBar earnProgress = (ProgressBar) _activity.findViewById(R.id.earnProgress);
			earnProgress.setIndeterminate(false);
			earnProgress.setSecondaryProgress(earnView.getProgress());
			earnProgress.setMax(100);
			earnProgress.setProgress( earnView.getProgress());						
		}		
		else if (iViewId == R.id.spendSeedsLayout)
		{
			// Make the name stop editing
			if (desiredState == View.VISIBLE)
			{
				makeNameDisplayVisible();
				makeNameDisplayInvisible();
			}
			WebView spendView = (WebView)_activity.findViewById(R.id.spendSeedsView);

			ProgressBar progress = (ProgressBar) _activity.findViewById(R.id.spendProgress);

			if (customSpendViewClient == null)
			{
				customSpendViewClient = new CustomWebViewClient( _game, _activity, spendView, this, progress);
			}

			spendView.getSettings().setJavaScriptEnabled( true);
			// Unlike earn, the spend view drops history and the whole cache each time it is shown
			// or hidden, so pages are always fetched fresh.
			spendView.clearHistory();
			spendView.clearCache(true);
			spendView.setWebViewClient( customSpendViewClient);

			// If we are being made visible, then set it up
			if (desiredState == View.VISIBLE)
			{
				String sURL = _game.getSpendSeedsURL();
				spendView.loadUrl( sURL);
				// If the page where we want to go is already on the screen,
				// then without this you could never go to its url or reload it
				if ( sURL.equals(spendView.getUrl()))
				{
					 spendView.reload();
				}				
				bSpendVisible = true;
				newStop();
			}
			// if we are switching back to invisible then give it back to the (invisible) view
			else
			{
				_game.requestRefresh();
				bSpendVisible = false;
				newResume();
			}

			// Set the visibility	
			View spendLayoutView = _activity.findViewById(R.id.spendSeedsLayout);

			spendLayoutView.setVisibility(desiredState);

		}
		else if (iViewId == R.id.spendProgress)
		{
			WebView spendView = (WebView)_activity.findViewById(R.id.spendSeedsView);						
			ProgressBar spendProgress = (ProgressBar) _activity.findViewById(R.id.spendProgress);
			spendProgress.setIndeterminate(false);
			spendProgress.setSecondaryProgress(spendView.getProgress());
			spendProgress.setMax(100);
			spendProgress.setProgress( spendView.getProgress());						
		}
		else if (iViewId == R.id.helpLayout)
		{
			// Make the name stop editing
			if (desiredState == View.VISIBLE)
			{
				makeNameDisplayVisible();
				makeNameDisplayInvisible();
			}
			WebView helpView = (WebView)_activity.findViewById(R.id.helpView);
			ProgressBar progress = (ProgressBar) _activity.findViewById(R.id.helpProgress);
			if (customHelpViewClient == null)
			{
				customHelpViewClient = new CustomWebViewClient( _game, _activity, helpView, this, progress);
			}
			helpView.getSettings().setJavaScriptEnabled(true);
			helpView.clearHistory();
			helpView.setWebViewClient(customHelpViewClient);

			// If we are being made visible, then set it up
			if (desiredState == View.VISIBLE)
			{
				String sURL = _game.getHelpURL();
				helpView.loadUrl(sURL);
				bHelpVisible = true;
				newStop();
			}
			// if we are switching back to invisible then give it back to the (invisible) view
			else
			{
				_game.requestRefresh();
				bHelpVisible = false;
				newResume();
			}

			// Set the visibility	
			View helpLayoutView = _activity.findViewById(R.id.helpLayout);

			helpLayoutView.setVisibility(desiredState);

		} // help view
		else if (iViewId == R.id.helpProgress)
		{
			WebView helpView = (WebView)_activity.findViewById(R.id.helpView);						
			ProgressBar helpProgress = (ProgressBar) _activity.findViewById(R.id.helpProgress);
			helpProgress.setIndeterminate(false);
			helpProgress.setSecondaryProgress(helpView.getProgress());
			helpProgress.setMax(100);
			helpProgress.setProgress( helpView.getProgress());						
		}
		// message
		else if (iViewId == R.id.messageLayout)
		{

			// Get our message container
			View messageLayout = _activity.findViewById(R.id.messageLayout);
			messageLayout.setPadding(5,5,5,5);

			messageLayout.setVerticalScrollBarEnabled(true);
			// intialize the text view
			if ( desiredState == View.VISIBLE)
			{
				// A message that is already showing is not replaced. Only a hide followed by a
				// show, as queued by onClick's done button, fetches the next one.
				if (!bMessageVisible)
				{
					TextView messageText = (TextView)_activity.findViewById(R.id.messageText);
					TextView messageHeadingText = (TextView)_activity.findViewById(R.id.messageHeadingText);

					// Retrieve a new message from the game
					String[] sMessage = _game.getAndRemoveCurrentMessage();

					// display the message if we got one
					if (sMessage != null)
					{
						// The current message has already been removed, so 1 is added back. For
						// example, with 2 messages left the heading shows "Inbox(3)".
						messageHeadingText.setText("Inbox(" + (_game.getMessageCount() + 1)+ ") From: " + sMessage[0] );
						
						// Text with an href is rendered as HTML with tappable links; other text
						// gets plain web-address auto-linking.
						if (sMessage[1].contains("href="))
						{
							messageText.setText(Html.fromHtml( sMessage[1])); 
							messageText.setMovementMethod(LinkMovementMethod.getInstance());
						}
						else
						{
							messageText.setAutoLinkMask( Linkify.WEB_URLS);
							messageText.setLinksClickable( true);
							messageText.setText( sMessage[1]);
						}
						messageLayout.setVisibility( View.VISIBLE);
						bMessageVisible = true;
					}
				}
			}
			else
			{
				messageLayout.setVisibility(View.INVISIBLE);
				bMessageVisible = false;
			}
		}
		else if (iViewId == R.id.passingLayout)
		{
			View theView = _activity.findViewById(iViewId);
			theView.setVisibility( desiredState);
			if ( desiredState == View.VISIBLE)
			{
				bPassingVisible = true;
			}
			else
			{
				bPassingVisible = false;
			}
		}		
		else if (iViewId == R.id.passingProgress)
		{
			ProgressBar passingProgress = (ProgressBar) _activity.findViewById(R.id.passingProgress);
			passingProgress.setIndeterminate(false);
			// For example, a total of 7,200,000 ms with 3,600,000 ms elapsed gives 3600 seconds
			// remaining of 7200, so progress is 1000 - 500 = 500 on a 0 to 1000 scale.
			long lSecondsRemaining = (_game.getTimePassingTotal() - _game.getTimePassingCurrent())/1000;
			long lTotalSeconds = _game.getTimePassingTotal()/1000;
			passingProgress.setMax(1000);
			passingProgress.setProgress( 1000 -  (int)((lSecondsRemaining * 1000) / lTotalSeconds));	

			// Hours are truncated to thousandths. For example, 3600 seconds gives 1000, so dHours
			// is 1.000, which falls into the minutes branch and shows 60.
			double dHoursX1000 = ((lSecondsRemaining * 1000) / 3600.0);
			long lHoursX1000 = (long)(dHoursX1000);
			double dHours = lHoursX1000 / 1000.0;

			// The unit is chosen by size: above 48 hours the time is shown in days (100 hours
			// shows about 4.17), above 2 hours in hours, above one minute in minutes, and
			// otherwise in seconds.
			if ( dHours > (48))
			{
				dHours = dHours / 24.00;
				String sRemainingTime = Game.FORMATTER.format(dHours);
				TextView txtView = (TextView)_activity.findViewById(R.id.passingText);
				txtView.setText("Time passing: " + sRemainingTime + "days remaining...");

			}
			else if (dHours > (2))
			{
				String sRemainingTime = Game.FORMATTER.format(dHours);
				TextView txtView = (TextView)_activity.findViewById(R.id.passingText);
				txtView.setText("Time passing: " + sRemainingTime + "hr remaining...");

			}
			else if (dHours > (1.0 / 60.0))
			{
				dHours = dHours * 60.0;
				String sRemainingTime = Game.FORMATTER.format(dHours);
				TextView txtView = (TextView)_activity.findViewById(R.id.passingText);
				txtView.setText("Time passing: " + sRemainingTime + "min remaining...");

			}
			else
			{
				dHours = dHours * 3600.0;
				String sRemainingTime = Game.FORMATTER.format(dHours);
				TextView txtView = (TextView)_activity.findViewById(R.id.passingText);
				txtView.setText("Time passing: " + sRemainingTime + "sec remaining...");
			}				

		}
		// Progress
		else if (iViewId == R.id.progressLayout)
		{
			View theView = _activity.findViewById(iViewId);
			theView.setVisibility( desiredState);

			// The layout is made clickable with this as listener, and onClick's progressLayout
			// branch is empty, so taps on the indicator are consumed and do not reach the views
			// below.
			theView.setClickable(true);
			theView.setOnClickListener(this);

			if ( desiredState == View.VISIBLE)
			{
				bProgressVisible = true;
			}
			else
			{
				bProgressVisible = false;
			}
		}
		// Mmad
		else if (iViewId == R.id.mmadProgress)
		{
			WebView mmadView = (WebView)_activity.findViewById(R.id.mmadView);						
			ProgressBar mmadProgress = (ProgressBar) _activity.findViewById(R.id.mmadProgress);
			mmadProgress.setIndeterminate(false);
			mmadProgress.setSecondaryProgress(mmadView.getProgress());
			mmadProgress.setMax(100);
			mmadProgress.setProgress( mmadView.getProgress());						
		}
	}

	// Called when the user touches the button
	public void onClick(View v) 
	{
		// Buttons and flag rows share this listener, and ids are matched in order. Anything not
		// matched falls to the last branch and is treated as a flag row.
		int id = v.getId();
		if (id == R.id.nameDoneButton)
		{
			sendMessageToUI( R.id.nameLayout, INVISIBLE_INT);
		}
		else if ( id == R.id.chatUpgradeFriendsButton)
		{
			_game._chatter.upgradeFriends();
		}
		else if ( id == R.id.chatGetStarsButton)
		{
			// Both messages are queued, so chat closes before the offer wall opens.
			sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
			sendMessageToUI( TAPJOY_OFFERWALL, null);
		}
		// If its the close button for chat, then send chat
		else if ( id == R.id.chatDoneButton)
		{
			sendChat();
		}
		// If its the done button for chat, done
		else if (id == R.id.chatDoneButton)
		{
			sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
		}
		else if (id == R.id.helpDoneButton)
		{
			sendMessageToUI( R.id.helpLayout, INVISIBLE_INT);
		}
		else if (id == R.id.mmadDoneButton)
		{
			sendMessageToUI( R.id.mmadLayout, INVISIBLE_INT);
		}
		else if (id == R.id.messageDoneButton)
		{
			// The hide runs first and clears bMessageVisible, so the queued show can pull the next
			// message when any remain.
			sendMessageToUI( R.id.messageLayout, INVISIBLE_INT);

			// Show the next message if there is one
			if (_game._iNumRecentMessages > 0)
			{
				// Skipped when _iNumRecentMessages is 0, so the inbox closes after the last
				// message.
				sendMessageToUI( R.id.messageLayout, VISIBLE_INT);
			}
		}
		else if (id == R.id.messageSkipButton)
		{
			// Every remaining message is removed permanently before the overlay is hidden.
			while (_game.getMessageCount() > 0)
			{
				// Mark it as read
				_game.removeCurrentMessagePermanently();		
			}
			sendMessageToUI( R.id.messageLayout, INVISIBLE_INT);
		}
		else if (id == R.id.progressLayout)
		{
		}
		else // if you actually clicked on one of the flags
		{
			// For example, row id 10000003 gives index 3, which selects the fourth flag in
			// alphabetical order.
			int flagIndex = v.getId() - flagIdStart;

			TableRow row = (TableRow)v;        		
			row.setSelected(true);


			// the ID will be flagIdStart + position
			String sCode = _game.getFlagCodeForAlphabeticalIndex( flagIndex);
			_game.setChosenFlagCode( sCode);

			sendMessageToUI( R.id.nameLayout, INVISIBLE_INT);
		}
	}

	// Get the thread that will be ticking for you
	public Thread getThread() 
	{
		return _gameThread;
	}

	// Surface has changed- restore the overlay views
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height) 
	{
		// Re-shows any overlays that disappeared, then rebinds the game to this screen, context
		// and activity.
		fixViewsAfterFocusChange();
		_game.setScreen( this, _context, _activity);
		
		// A width change such as a rotation closes chat. _lastWidth starts at 0, so the first
		// surfaceChanged also closes chat if it is already marked visible.
		if ( bChatVisible && _lastWidth != width)
		{
			changeContentViewFromCurrentThread( R.id.chatLayout, View.INVISIBLE);
		} 
		_lastWidth = width;
	}

	// Surface is created- resume game thread
	public void surfaceCreated( SurfaceHolder holder) 
	{
		newResume();
	}

	// Stop the game thread.
	public void stopRunThread_old() 
	{
		// Clearing _gameThread is what ends run(); the _bKeepThreadRunning flag is not read by
		// run().
		_gameThread = null;
		_bKeepThreadRunning = false;
	}

	// Start the game thread.
	public void resumeRunThread_old() 
	{
		// Uses this object's monitor, not TICKER_SYNCHRONIZER, which newResume and newStop use.
		synchronized ( this) 
		{
			if ( _gameThread == null) 
			{
				_gameThread = new Thread(this);
				_bKeepThreadRunning = true;
				_gameThread.start();
			}
		}
	}

	public void surfaceDestroyed( SurfaceHolder holder) 
	{
		// The thread is stopped, the game paused, and the game marked not ready, so tick returns
		// early until the game is ready again.
		newStop();
		_game.pause( false);
		_game.setNotReadyToRun();
	}	

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) 
	{

		// Focus drives the thread: gaining focus resumes it and losing focus stops it and pauses
		// the game.
		if ( hasWindowFocus)
		{
			newResume();
		}
		else
		{
			newStop();
		}	
	}

	/**
	 * Starts a game thread unless one is registered or the game is killed permanently, and always
	 * queues INIT_BILLING.
	 */
	public void newResume()
	{		
		synchronized ( TICKER_SYNCHRONIZER)
		{
			// If thread doesnt exist, create a new one
			if ( _bKILL_GAME_PERMANENTLY == false && _gameThread == null)
			{
				// Only the thread stored in _gameThread keeps looping, so a thread left over from
				// before a newStop exits on its next check.
				_gameThread = new Thread( this);
				_gameThread.start();
			}
		}		

		// Queued even when a thread is already running, so billing setup is repeated on every
		// resume.
		sendMessageToUI( INIT_BILLING, null);
	}
	
	/**
	 * Unregisters the thread and pauses the game; the loop sees it is no longer current and
	 * returns on its next check.
	 */
	public void newStop()
	{					
		synchronized ( TICKER_SYNCHRONIZER)
		{
			// This waits for TICKER_SYNCHRONIZER, which the running loop holds during its waits
			// and during tick, so a stop blocks until that section ends.
			_gameThread = null;
			if ( _game != null)
			{
				_game.pause( true);
			}
		}		
	}

	// A forever loop for all the work this game will do.
	public void newRun()
	{				
		// Ticks with no canvas about every 30 ms until another thread replaces it in _gameThread.
		while ( true)
		{

			tick( null);
			
			synchronized ( TICKER_SYNCHRONIZER) 
			{
				// Checked under the same lock newStop uses, so a stop cannot slip in between this
				// check and the wait.
				if ( _gameThread != Thread.currentThread()) 
				{
					return;
				}

				try 
				{
					TICKER_SYNCHRONIZER.wait( 30L);
				} 
				catch ( Exception e) 
				{ 
					// Not handled
				}
			}	
		}
	}

	// A forever loop for all the work this game will do.
	public void run() 
	{		
		// Each pass either idles for an overlay or draws one frame. The loop returns once the game
		// is killed or this thread is no longer _gameThread.
		while ( true)
		{

			// Get outta here
			if ( _bKILL_GAME_PERMANENTLY || _gameThread != Thread.currentThread()) 
			{
				return;
			}

			if (_game == null)
			{
				continue;
			}


			// This set omits bMMADVisible, while isMainVisible includes it, so with only the mmad
			// view open the loop still locks the canvas and calls tick, which then takes its idle
			// branch.
			if  ( 
					bSpendVisible ||
					bNameVisible  ||
					bEarnVisible ||
					bHelpVisible ||
					bChatVisible ||
					(_game == null)
					)
			{
				// With no open connections the busy indicator is hidden; otherwise it is shown,
				// except while help is open.
				if ( _game != null && _game.iNumConnections == 0)
				{
					hideProgressDialog();
				}
				else if (bHelpVisible == false)
				{
					showProgressDialog();
				}

				if (this.bEarnVisible)
				{
					sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
				}
				else if (this.bSpendVisible)
				{
					sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
				}
				else if (this.bHelpVisible)
				{
					sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
				}
				else if (this.bMMADVisible)
				{
					sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
				}

				// The thread idles for 1.5 seconds between checks while an overlay is up; wait
				// releases the lock, so newStop is not blocked for the whole period.
				synchronized ( TICKER_SYNCHRONIZER) 
				{

					if ( _gameThread == Thread.currentThread()) 
					{

						try 
						{
							TICKER_SYNCHRONIZER.wait( 1500);

						} 
						catch ( Exception e) 
						{ 

						}
					}
					else
					{
						break;
					}
				}

				continue;
			} 

			// Else if the main loop is visible
			else
			{
				Canvas canvas = null;
				try
				{
					// The canvas is locked before the pacing wait, so the surface stays locked for
					// the whole frame.
					canvas = _surfaceHolder.lockCanvas(null);

					if ( _game != null && _game.iNumConnections == 0)
					{
						hideProgressDialog();
					}
					else if (bHelpVisible == false)
					{
						showProgressDialog();
					}


					// The 30 ms wait before each tick caps the rate at about 33 frames per second.
					// tick runs while this lock is held, so newStop waits for the frame to finish.
					synchronized ( TICKER_SYNCHRONIZER) 
					{
						if ( _gameThread == Thread.currentThread()) 
						{
							try 
							{
								// Make sure we dont do more than 30 fps
								TICKER_SYNCHRONIZER.wait( 30L);

								tick( canvas);
							} 
							catch ( Exception e) 
							{ 
								// Not handled
							}
						}
						else
						{
							break;
						}
					}
				}
				catch ( Exception e)
				{
				}
				finally
				{
					// The canvas is posted even when tick threw, because a locked canvas must
					// always be released.
					if ( canvas != null)
					{
						_surfaceHolder.unlockCanvasAndPost( canvas);
					}	
				}
			} // else game visible
		}

	}


	// Initialize the game's data.
	public void initWithState( Bundle state, GameActivity activity) 
	{
		// Creates a new Game rather than restoring from the Bundle; the state argument is not
		// read.
		_activity = activity;

		_lTickCount = 0;

		_game = new Game();

		// Cleared last, so tick does nothing until the activity and game are both set.
		_bWaitingForInit = false;
	}

	public void initWithGame( Game game, GameActivity activity)
	{
		// Same as initWithState, but it adopts an existing Game.
		_lTickCount = 0;

		_activity = activity;
		_bWaitingForInit = false;
		_game = game;
	}

	// Save the game's state
	protected void saveState( Bundle outState) 
	{
		// The Bundle is not written; the game saves its data through saveData.
		_game.saveData();
	}

	// Advance the game's state
	protected void tick( Canvas canvas) 
	{
		// tick is a no-op until a game exists, reports ready, and initialisation is done.
		if (_game == null || _game.isReadyToRun() == false || _bWaitingForInit == true)
		{
			return;
		}
		_lTickCount++;


		// While a web overlay is up, every tick also queues a progress refresh, on top of the ones
		// run() queues while idling.
		if (this.bEarnVisible)
		{
			sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (this.bSpendVisible)
		{
			sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (this.bHelpVisible)
		{
			sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (this.bMMADVisible)
		{
			sendMessageToUI( UPDATE_WEBVIEW_PROGRESS, null);
		}
		else if (this.bPassingVisible)
		{
			// This uses the same formula as the passingProgress branch; a message is queued only
			// when the 0 to 1000 value changes, so the UI thread is not flooded.
			long lSecondsRemaining = (_game.getTimePassingTotal() - _game.getTimePassingCurrent())/1000;
			long lTotalSeconds = _game.getTimePassingTotal()/1000;
			int iNewProgress = 1000 -  (int)((lSecondsRemaining * 1000) / lTotalSeconds);
			// Sends the boxed 0, which the passingProgress branch ignores since it recomputes the
			// value itself.
			if ( iNewProgress != this._passingProgress)
			{
				sendMessageToUI( R.id.passingProgress, 0);
			}
			this._passingProgress = iNewProgress;
		}
		// Main view: input is polled under the game lock, then the game is updated and drawn, and
		// the two-frame counter for the idle branch is re-armed.
		if (isMainVisible())
		{
			_refreshFrames = 2;
			synchronized ( _game)
			{
				_game.checkButtons();
			}			
			_game.update(_lTickCount);
			_game.draw( canvas, false);

			_game.refreshPapayas(false);	

		}
		else
		{
			synchronized ( this) 
			{
				try 
				{
					// After an overlay opens, up to two more frames are drawn with the flag set to
					// true, then drawing stops.
					if ( _refreshFrames > 0)
					{
						_refreshFrames--;
						_game.draw( canvas, true);
					}

					synchronized ( _game)
					{
						_game.checkButtons();
					}

					// Waits on this object's monitor for 250 ms. When called from run(),
					// TICKER_SYNCHRONIZER stays held for the whole wait, because wait releases
					// only this monitor.
					this.wait( 250L);
				} 

				catch ( InterruptedException iKnow) 
				{ 
					// Not handled
				}  
			}
		}
	}


	// Callback invoked when a key is pressed.

	public boolean onKeyDown( int keyCode, KeyEvent msg) 
	{
		// Key handling is done under the game lock so input flags do not change while checkButtons
		// runs on the game thread.
		boolean handled = true;

		synchronized ( _game)
		{
			_game.setPressedAnything();

			switch ( keyCode)
			{
			// Back closes the topmost overlay, checked in a fixed order. Each branch breaks, so
			// back never falls through to the direction keys.
			case KeyEvent.KEYCODE_BACK:
				if ( GameScreen.bMMADVisible)
				{
					WebView mmadView = (WebView)_activity.findViewById(R.id.mmadView);
					mmadView.clearHistory();		                
					sendMessageToUI( R.id.mmadLayout, GameScreen.INVISIBLE_INT);
					break;
				}
				else if ( GameScreen.bEarnVisible)
				{
					sendMessageToUI( R.id.earnSeedsLayout, GameScreen.INVISIBLE_INT);
					break;
				}
				else if ( GameScreen.bSpendVisible)
				{
					WebView spendView = (WebView)_activity.findViewById(R.id.spendSeedsView);
					spendView.clearHistory();
					spendView.clearCache(false);
					sendMessageToUI( R.id.spendSeedsLayout, GameScreen.INVISIBLE_INT);
					break;
				}
				else if ( GameScreen.bHelpVisible)
				{
					WebView helpView = (WebView)_activity.findViewById(R.id.helpView);
					helpView.clearHistory();
					sendMessageToUI( R.id.helpLayout, GameScreen.INVISIBLE_INT);
					break;
				}
				else if ( GameScreen.bMessageVisible)
				{
					sendMessageToUI( R.id.messageLayout, GameScreen.INVISIBLE_INT);
					break;
				}
				else if ( GameScreen.bNameVisible)
				{
					sendMessageToUI( R.id.nameLayout, GameScreen.INVISIBLE_INT);
					break;
				}
				else if ( GameScreen.bChatVisible)
				{
					sendMessageToUI( R.id.chatLayout, GameScreen.INVISIBLE_INT);
					break;
				}
				else
				{
					// With no overlay open, back schedules the return-reminder alarm and frees the
					// bitmaps before handing the key on.
					if ( _game.NOTICES_ENABLED)
					{
						try
						{
							Calendar cal = Calendar.getInstance();
							// The first alarm fires 5 minutes from now and then repeats every 15
							// minutes, waking the device. handleMessage cancels it using the same
							// request code.
							cal.add(Calendar.MINUTE, 5);
							Intent intent = new Intent(_activity, AlarmReceiver.class);
							intent.putExtra("flowertype", "Orchid");
							intent.putExtra("floweruid", _game._sPlayerUID);
							intent.putExtra("serveraddress", "http://flowers.example");
							// The same receiver, extras and request code as the cancel in
							// handleMessage, so both refer to one alarm.
							PendingIntent sender = PendingIntent.getBroadcast(_activity, 111222335, intent, PendingIntent.FLAG_UPDATE_CURRENT );
							AlarmManager am = (AlarmManager)_activity.getSystemService(Context.ALARM_SERVICE);
							am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, sender);
						}
						catch (Exception eStartingAlarm)
						{
							eStartingAlarm.printStackTrace();
						}
					}

					// Returning false leaves the back key unhandled, so the activity's default
					// back behaviour runs.
					_game.recycleAllBitmaps();
					return false; 
				}
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_W:
				_game.setIsPushingUp(true);    
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_S:
				_game.setIsPushingDown(true);    
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_A:
				_game.setIsPushingLeft(true);    
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_D:
				_game.setIsPushingRight(true);    
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
				_game.setIsPushingFire(true);    
				break;
			// Menu opens the spend overlay only when the game is idle, connected and in state 1,
			// and none of the listed overlays are open; otherwise the key is still reported
			// handled.
			case KeyEvent.KEYCODE_MENU:
				// Check ugly if statement to see if we can spend seeds								
				if ( _game != null &&
						_game._bTimePassing == false &&
						_game._gameState == 1 &&
						_game.iNumConnections == 0 &&
						_game._bRefreshRequested == false &&
						_game._bShowHelpFirstTime == false &&
						_game.previousFlower != null &&						
						!GameScreen.bPassingVisible &&
						!GameScreen.bEarnVisible &&
						!GameScreen.bMessageVisible										
						)
				{
					// The overlay is queued rather than shown inline, so it opens after this key
					// callback returns.
					sendMessageToUI( R.id.spendSeedsLayout, GameScreen.VISIBLE_INT);
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		return handled;
	}

	public boolean onKeyUp( int keyCode, KeyEvent msg) 
	{
		// Mirrors onKeyDown for the movement and fire keys, clearing each pushing flag on release.
		boolean handled = true;

		synchronized ( _game)
		{
			switch ( keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_W:
				_game.setIsPushingUp(false);    
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_S:
				_game.setIsPushingDown(false);    
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_A:
				_game.setIsPushingLeft(false);    
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_D:
				_game.setIsPushingRight(false);    
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
				_game.setIsPushingFire(false);    
				break;
			default:
				handled = false;
				break;
			}
		}
		return handled;
	}

	public boolean onTrackballEvent( MotionEvent event) 
	{
		// Press and release toggle fire, and move passes the trackball offsets on; other actions
		// are left unhandled.
		boolean handled = false;

		synchronized ( _game)
		{
			float moveX, moveY;

			// The returns leave the method while still inside the synchronized block, which
			// releases the game lock.
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				_game.setPressedAnything();
				_game.setIsPushingFire(true);    
				return true;
			case MotionEvent.ACTION_UP:
				_game.setIsPushingFire(false);    
				return true;
			case MotionEvent.ACTION_MOVE:
				moveX = event.getX();
				moveY = event.getY();
				_game.setMovedTrackball( moveX, moveY);
				_game.setPressedAnything();
				return true;
			default:
				break;
			}
		}

		return handled;
	}

	public boolean onTouchEvent( MotionEvent event) 
	{
		// Tells the system if this function handled the event or not
		boolean handled = true;

		// A touch restarts the game thread unless a web or name overlay is open. Chat and message
		// are not in the list, so touches under them also resume it.
		if  ( bEarnVisible == false &&
				bHelpVisible == false &&
				bNameVisible == false &&				
				bSpendVisible == false				
				&& _game != null
				)
		{
			newResume();
		}
		// The finger position is recorded under the game lock; once the game is killed the event
		// is still reported handled but ignored.
		synchronized ( _game)
		{
			if ( _bKILL_GAME_PERMANENTLY == false)
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					_game.setPressedAnything();
					_game.setIsPushingFinger( true, (int)event.getX(), (int)event.getY());    
					break;
				case MotionEvent.ACTION_UP:
					_game.setPressedAnything();
					_game.setIsPushingFinger( false, (int)event.getX(), (int)event.getY());    
					break;
				case MotionEvent.ACTION_MOVE:
					_game.setPressedAnything();
					_game.setMovingFinger( (int)event.getX(), (int)event.getY());
					break;
				default:
					handled = false;
					break;
				}
			}
		}
		return handled;
	}

	/**
	 * Gaining focus turns off chat auto-scroll.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if ( hasFocus)
		{
			_bAutoScroll = false;
		}
	}

	/**
	 * Registered on the chat scroll view; any touch there stops auto-scroll. Returning false lets
	 * the scroll view still handle the gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		stopScrolling();
		return false;
	}
	/**
	 * Serves both chat spinners, telling them apart by comparing parent with each looked-up view.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) 
	{
		Spinner addFriendsSpinner = (Spinner)_activity.findViewById(R.id.chatClickableNameSpinner);
		Spinner menuSpinner = (Spinner)_activity.findViewById(R.id.chatMenuSpinner);

		// Name menu stuff
		if ( parent == addFriendsSpinner)
		{
			// Positions 1 and 2 select those add-friend modes, and any other position resets the
			// mode to 0.
			switch (position)
			{
			case 1:
				_game._chatter._iCurrentAddFriendMode = 1;
				break;
			case 2:
				_game._chatter._iCurrentAddFriendMode = 2;
				break;
			default:
				_game._chatter._iCurrentAddFriendMode = 0;
				break;
			}
		}

		else if ( parent == menuSpinner)
		{
			// Each menu choice closes chat, points the spend overlay at the matching SHOW_ page,
			// and opens it.
			switch (position)
			{
			case GameScreen.CHAT_MENU_HELP:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				// The page address carries the player uid, the SHOW_ code and a menu=false flag;
				// report-abuse adds a reportabuse flag as well.
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_HELP + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
			case GameScreen.CHAT_MENU_ITEMS:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_ITEMS + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
			case GameScreen.CHAT_MENU_HEAP:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_COMPOST + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
			case GameScreen.CHAT_MENU_INBOX:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_INBOX + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
			case GameScreen.CHAT_MENU_SCORES:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_SCORES + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;

			case GameScreen.CHAT_MENU_SEEDDRAW:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_5050 + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
			case GameScreen.CHAT_MENU_STAREXCHANGE:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_EXCHANGE + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
			case GameScreen.CHAT_MENU_CHAT:
				break;
				
			case GameScreen.CHAT_MENU_FRIENDS:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_FRIENDS + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
				
			case GameScreen.CHAT_MENU_STARDRAW:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_5050_stars + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
				
			case GameScreen.CHAT_MENU_TRANSFERS:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_TRANSFER + "&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
				
			// This position exists only after makeChatDisplayVisible has appended "Report" for
			// moderators.
			case GameScreen.CHAT_MENU_REPORT_ABUSE:
				sendMessageToUI( R.id.chatLayout, INVISIBLE_INT);
				_game.setSpendSeedsURL("http://flowers.example/iphoneflower.jsp?uid=" + _game._sPlayerUID + "&gid=Orchid&device=android&show=" + SHOW_TESTCHAT + "&reportabuse=true&menu=false");
				sendMessageToUI( R.id.spendSeedsLayout, VISIBLE_INT);
				break;
			}
			// Resetting to 0 lets the same choice fire again later. The resulting callback with
			// position 0 lands on CHAT_MENU_CHAT, which does nothing.
			menuSpinner.setSelection(0);
		}
	}
	/**
	 * An empty selection on either spinner resets the add-friend mode to 0.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		_game._chatter._iCurrentAddFriendMode = 0;		
	}
	/**
	 * Marks the featured-app response as received and queues a toast; the full-screen ad itself is
	 * shown later through TAPJOY_FULLSCREEN_FEATURE.
	 */
	@Override
	public void getFeaturedAppResponse(
			TapjoyFeaturedAppObject featuredAppObject) 
	{
		_game._bTapjoyFeaturedAppResponseReceived = true;
		sendMessageToUI(GameScreen.TOAST_MESSAGE_FLAG, "Tapjoy Featured App ready!");
	}
	@Override
	public void getFeaturedAppResponseFailed(String error) {
	}
	/**
	 * Only stores the banner. makeChatDisplayVisible attaches it the next time chat opens and then
	 * clears this field.
	 */
	@Override
	public void getDisplayAdResponse(View adView) 
	{
		_game._bTapjoyBannerResponseReceived = true;
		_tapjoyBannerView = adView;
	}
	@Override
	public void getDisplayAdResponseFailed(String error) {
	}
	
} // GameScreen
