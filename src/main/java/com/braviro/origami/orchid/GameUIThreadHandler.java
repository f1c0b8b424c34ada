/*
 * Delivers every message on the main thread to the screen's handleMessage, whatever thread sent
 * it.
 */
package com.braviro.origami.orchid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main thread and hands each message to the screen.
 */
public class GameUIThreadHandler extends Handler
{
	private final GameScreen _screen;

	public GameUIThreadHandler(GameScreen screen)
	{
		// The main looper is given explicitly, so this handler can be built on any thread and
		// still run its work on the UI.
		super(Looper.getMainLooper());
		_screen = screen;
	}

	@Override
	public void handleMessage(Message msg)
	{
		_screen.handleMessage(msg);
	}
}
