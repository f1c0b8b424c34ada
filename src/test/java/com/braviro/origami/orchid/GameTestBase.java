package com.braviro.origami.orchid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import flowers.FlowerServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the server stand-in and the game as a device would: activity, then the surface. */
public abstract class GameTestBase {
	static final String UID = "tester";
	FlowerServer server;
	ActivityController<GameActivity> controller;
	GameActivity activity;
	GameScreen screen;
	Game game;

	@Before
	public void startServer() throws Exception {
		server = FlowerServer.start(80);
		// These flags are static, so without this reset an overlay left open by one test would
		// still count as visible in the next.
		GameScreen.bEarnVisible = GameScreen.bSpendVisible = GameScreen.bHelpVisible = GameScreen.bMessageVisible = false;
		GameScreen.bPassingVisible = GameScreen.bNameVisible = GameScreen.bProgressVisible = GameScreen.bMMADVisible = false;
		GameScreen.bChatVisible = false;
		Game._bIsMod = false;
	}

	@After
	public void stopAll() {
		// Null when the test failed or ended before launching.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** Launches with a saved player, so the stand-in can be set up for that uid first. */
	void launch() {
		// commit writes synchronously, so the values are stored before the activity reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences(Game.PREFS, Context.MODE_PRIVATE).edit()
				.putString("uid", UID).putString("name", "Ann").putString("flag", "de").commit();
		launchAsIs();
		// The tests treat _gameState 1 as started.
		waitFor(() -> game._gameState == 1);
	}

	void launchAsIs() {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		screen = activity.findViewById(R.id.gameScreen);
		game = screen._game;
		// The surface is reported by hand, size 320x480 first and then surfaceCreated, so the game
		// has dimensions and a surface to draw on.
		shadowOf(screen).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 480);
		screen.surfaceCreated(screen.getHolder());
	}

	void waitFor(BooleanSupplier condition) {
		// Polls for up to 5 s. Each round runs pending main-looper tasks and sleeps 20 ms so
		// background threads can progress, and a timeout fails the test.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			sleep(20);
		}
		// One last idle so that tasks posted just as the condition became true also run.
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** Taps a button of the main screen's row, as a finger would, and waits for its overlay. */
	void tap(int button) {
		// Aims at the middle of one of six equal slots along the bottom, one sixteenth of the
		// height up. For 320x480 and button 2, x = 106 + 26 = 132 and y = 450.
		int w = screen.getWidth(), h = screen.getHeight(), x = button * w / 6 + w / 12, y = h - h / 16;
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// BUTTON_VIEWS maps a button index to the view id of the overlay it opens.
		waitFor(() -> shown(Game.BUTTON_VIEWS[button]));
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
