/*
 * Builds the main layout, binds the GameScreen to either a kept or a new Game, connects the
 * overlay buttons and the chat menu, and starts the offer-wall connection. The Game object is
 * handed back across configuration changes, so the player state outlives the activity being
 * rebuilt. Key and trackball events go to the screen first, and the activity's own handling runs
 * only if the screen declines them.
 */
package com.braviro.origami.orchid;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: the game's surface under its overlays.
 */
public class GameActivity extends Activity
{
	public BillingService mBillingService;
	private GameScreen _screen;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_screen = (GameScreen) findViewById(R.id.gameScreen);
		// Non-null only when the activity is rebuilt after a configuration change, with the Game
		// returned by onRetainNonConfigurationInstance.
		Game kept = (Game) getLastNonConfigurationInstance();
		if (kept == null)
		{
			_screen.initWithState(savedInstanceState, this);
		}
		else
		{
			_screen.initWithGame(kept, this);
		}
		// Runs on both paths, so the screen always refers to this activity instance.
		_screen.setActivity(this);

		int[] buttons = { R.id.nameDoneButton, R.id.helpDoneButton, R.id.mmadDoneButton, R.id.messageDoneButton,
			R.id.messageSkipButton };
		for (int id : buttons)
		{
			// The screen is the click listener for every overlay's done and skip buttons.
			findViewById(id).setOnClickListener(_screen);
		}
		Spinner menu = (Spinner) findViewById(R.id.chatMenuSpinner);
		ArrayAdapter<String> choices = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
			new ArrayList<String>(Arrays.asList(GameScreen.CHAT_MENU_CHOICES)));
		choices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		menu.setAdapter(choices);

		// Connects first, because the ad and featured-app requests that follow use the shared
		// instance, reporting to the screen.
		TapjoyConnect.requestTapjoyConnect(getApplicationContext(), Game.GAME_ID, Game.GAME_ID);
		TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(_screen);
		TapjoyConnect.getTapjoyConnectInstance().getFeaturedApp(_screen);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return _screen._game;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The billing service is created only once per activity and kept across resumes.
		setupBillingStuff();
	}

	public void setupBillingStuff()
	{
		if (mBillingService == null)
		{
			mBillingService = new BillingService(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// State is saved on every pause, not only when the system asks for it.
		_screen.saveState(null);
	}

	@Override
	protected void onDestroy()
	{
		// Set before super so the chat loop and other watchers of this flag can stop.
		_screen._bKILL_GAME_PERMANENTLY = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returns true when either the screen or the activity handled the key.
		return _screen.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return _screen.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event)
	{
		return _screen.onTrackballEvent(event) || super.onTrackballEvent(event);
	}
}
