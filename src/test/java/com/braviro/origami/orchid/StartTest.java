/*
 * Checks a normal start: player data comes from FlowerServer and the saved name goes to it. The
 * main screen then draws the name, seed and star counts and a row of six labels that stay within
 * their button slots at two screen sizes.
 */
package com.braviro.origami.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestBase {
	@Test
	public void startFillsThePlayerFromTheServerAndDrawsTheMainScreen() {
		// Created first so it takes lid 1 and the tester gets lid 2, which shows the game uses the
		// lid from the server.
		server.player("someone else");
		server.player(UID).stars = 42;
		launch();
		assertTrue(game.isReadyToRun());
		assertEquals(2, Game._lPlayerLid);
		assertEquals(42, game._starsAvailable);
		// The name from preferences was sent to the server at start.
		assertEquals("Ann", server.player(UID).name);

		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		game.draw(canvas, false);
		String drawn = "";
		// Joins every drawn string with "|" so the order of the labels can be matched.
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			drawn += shadowOf(canvas).getDrawnTextEvent(i).text + "|";
		}
		assertTrue(drawn, drawn.contains("Ann|Seeds: 0  Stars: 42|Name|") && drawn.contains("|Inbox|"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyLabelOfTheRowStaysInsideItsButton() {
		launch();
		for (int[] size : new int[][] { { 480, 800 }, { 1080, 2160 } }) {
			int w = size[0], h = size[1];
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			game.draw(new Canvas(bitmap), false);
			// The bottom-left corner is taken as the background colour.
			int background = bitmap.getPixel(0, h - 1);
			for (int i = 1; i <= 6; i++) {
				// Strips 4 px wide around each slot edge i*w/6, in the bottom eighth, must be
				// plain background. At width 480 the edges are 80, 160, ..., 480; the first strip
				// spans x 78 to 81, and the last is cut to 478 and 479 by the screen edge.
				for (int x = i * w / 6 - 2; x < Math.min(w, i * w / 6 + 2); x++) {
					for (int y = h - h / 8; y < h; y++) {
						assertEquals(w + "x" + h + " gap " + i, background, bitmap.getPixel(x, y));
					}
				}
			}
		}
	}
}
