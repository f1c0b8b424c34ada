/*
 * Checks input on the main screen. Keys, WASD and the trackball move the selection among six
 * canvas buttons with wrap-around, and DPAD_CENTER presses the selected button. A touch selects a
 * button and opens its overlay. BACK first closes an open overlay, and only then schedules the
 * repeating alarm and finishes the activity.
 */
package com.braviro.origami.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends GameTestBase {
	@Test
	public void dpadWasdAndTrackballMoveTheSelectionAndFirePressesIt() {
		launch();
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		// The selection starts at 0, so LEFT wraps to 5.
		assertEquals("wraps to the last button", 5, game._iSelectedButton);
		key(KeyEvent.KEYCODE_D);
		key(KeyEvent.KEYCODE_S);
		// D and S each step forward with wrap-around: 5, then 0, then 1.
		assertEquals(1, game._iSelectedButton);
		activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 0f, 0));
		key(KeyEvent.KEYCODE_W);
		// The rightward trackball move and W cancel out, leaving the selection at 1.
		assertEquals(1, game._iSelectedButton);
		// Pressing the selected button 1 opens chat.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> GameScreen.bChatVisible);
		assertTrue(shown(R.id.chatLayout));
	}

	@Test
	public void aTapOnACanvasButtonOpensItsOverlay() {
		launch();
		tap(4);
		assertTrue(GameScreen.bHelpVisible);
		// A touch also moves the keyboard selection to the touched button.
		assertEquals(4, game._iSelectedButton);
	}

	@Test
	public void backClosesTheOverlayFirstThenSchedulesTheAlarmAndFinishes() {
		launch();
		tap(0);
		key(KeyEvent.KEYCODE_BACK);
		// The first BACK only closes the name overlay.
		assertFalse(shown(R.id.nameLayout));
		assertFalse(activity.isFinishing());

		key(KeyEvent.KEYCODE_BACK);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// 900000 ms is a 15-minute repeat.
		assertEquals(900000L, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertTrue(activity.isFinishing());
	}
}
