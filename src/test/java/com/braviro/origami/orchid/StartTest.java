package com.braviro.origami.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestBase {
	@Test
	public void startFillsThePlayerFromTheServerAndDrawsTheMainScreen() {
		server.player("someone else");
		server.player(UID).stars = 42;
		launch();
		assertTrue(game.isReadyToRun());
		assertEquals(2, Game._lPlayerLid);
		assertEquals(42, game._starsAvailable);
		assertEquals("Ann", server.player(UID).name);

		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		game.draw(canvas, false);
		String drawn = "";
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			drawn += shadowOf(canvas).getDrawnTextEvent(i).text + "|";
		}
		assertTrue(drawn, drawn.contains("Ann|Seeds: 0  Stars: 42|Name|") && drawn.contains("|Inbox|"));
	}
}
